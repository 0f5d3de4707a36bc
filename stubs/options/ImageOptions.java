// Stand-in for the banner slider's image options (options.ImageOptions): how a slide fits its picture.
package options;

import android.widget.ImageView;

public class ImageOptions {
    private ImageView.ScaleType scaleType = ImageView.ScaleType.FIT_CENTER;

    public ImageOptions applyDefaults() {
        scaleType = ImageView.ScaleType.CENTER_CROP;
        return this;
    }

    public ImageView.ScaleType getScaleType() {
        return scaleType;
    }
}
