// Stand-in for the banner slider's default slide (slides.DefaultHelpItem): an ImageView showing the image URL through
// the Glide stand-in, scaled as its ImageOptions say; a tap tells the item's listener.
package slides;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

public class DefaultHelpItem extends HelpItem {
    public DefaultHelpItem(Context context) {
        super(context);
    }

    @Override
    public View getView() {
        ImageView view = new ImageView(context);
        view.setScaleType(imageOptions.getScaleType());
        view.setOnClickListener(v -> {
            if (enabled && onItemClickListener != null)
                onItemClickListener.onItemClick(this);
        });
        Glide.with(context).load(imageUrl).into(view);
        return view;
    }
}
