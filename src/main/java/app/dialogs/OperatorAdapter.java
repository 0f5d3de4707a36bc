/*
 * Spinner adapter over a list of maps. getView builds every row from scratch as an icon loaded
 * through Glide beside the title. getCode and getTitle read values from the map at a given
 * position as strings, so callers can act on the selected entry. The list is kept by reference,
 * not copied.
 */
package app.dialogs;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.HashMap;

/** Spinner items of an icon and a title, each read from its map; the code is the request keyword. */
public class OperatorAdapter extends BaseAdapter {
    private final Context context;
    private final ArrayList<HashMap<String, Object>> items;

    public OperatorAdapter(Context context, ArrayList<HashMap<String, Object>> items) {
        this.context = context;
        this.items = items;
    }

    public String getCode(int position) {
        // String.valueOf turns a missing key into the text "null" rather than null.
        return String.valueOf(items.get(position).get(StringDecoder.decode("")));
    }

    public String getTitle(int position) {
        return String.valueOf(items.get(position).get(StringDecoder.decode("")));
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are simply positions, so they do not stay stable when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // 32dp icon square, with a quarter of that (8dp) as padding around the row and before the
        // title.
        float density = context.getResources().getDisplayMetrics().density;
        int size = (int) (32 * density);
        // convertView is never reused; each call creates a new row.
        LinearLayout layout = new LinearLayout(context);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.setPadding(size / 4, size / 4, size / 4, size / 4);
        ImageView icon = new ImageView(context);
        // Glide loads whatever the map holds under that key into the icon, asynchronously.
        Glide.with(context).load(items.get(position).get(StringDecoder.decode(""))).into(icon);
        layout.addView(icon, new LinearLayout.LayoutParams(size, size));
        TextView title = new TextView(context);
        title.setText(getTitle(position));
        title.setPadding(size / 4, 0, 0, 0);
        layout.addView(title);
        return layout;
    }
}
