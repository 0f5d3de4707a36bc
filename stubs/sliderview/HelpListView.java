// Stand-in for the banner slider view (sliderview.HelpListView): shows its items one at a time, filling the view,
// and turns to the next every four seconds while it is on screen (a platform ViewFlipper).
package sliderview;

import android.content.Context;
import android.widget.ViewFlipper;

import slides.HelpItem;

public class HelpListView extends ViewFlipper {
    public HelpListView(Context context) {
        super(context);
        setFlipInterval(4000);
        setAutoStart(true);
    }

    public void addItem(HelpItem item) {
        addView(item.getView(), new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }
}
