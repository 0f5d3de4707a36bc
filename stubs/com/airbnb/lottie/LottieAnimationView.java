// Stand-in for Lottie's LottieAnimationView: plays no animation, it is a plain ImageView (shows its android:src if it has one).
package com.airbnb.lottie;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class LottieAnimationView extends ImageView {
    public LottieAnimationView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
