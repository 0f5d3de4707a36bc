// Stand-in for the banner slider's slide base class (slides.HelpItem): an image URL, image options, a click listener
// (told of a tap while the item is enabled) and a bundle of extras; a subclass makes the view that shows it.
package slides;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import options.ImageOptions;

public abstract class HelpItem {
    public interface OnItemClickListener {
        void onItemClick(HelpItem item);
    }

    protected final Context context;
    protected String imageUrl;
    protected ImageOptions imageOptions = new ImageOptions();
    protected boolean enabled = true;
    protected OnItemClickListener onItemClickListener;
    private Bundle bundle;

    protected HelpItem(Context context) {
        this.context = context;
    }

    public HelpItem setImageUrl(String url) {
        imageUrl = url;
        return this;
    }

    public HelpItem setImageOptions(ImageOptions options) {
        imageOptions = options;
        return this;
    }

    public HelpItem setEnabled(boolean enabled) {
        this.enabled = enabled;
        return this;
    }

    public HelpItem setOnItemClickListener(OnItemClickListener listener) {
        onItemClickListener = listener;
        return this;
    }

    public void setBundle(Bundle bundle) {
        this.bundle = bundle;
    }

    public Bundle getBundle() {
        return bundle;
    }

    public abstract View getView();
}
