// Stand-in for the ironSource mediation SDK (com.ironsource.mediationsdk.IronSource). It serves no ads: every load
// answers "load failed" (no fill) to its listener on the main thread, and showInterstitial answers "show failed".
package com.ironsource.mediationsdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.sdk.InterstitialListener;

public final class IronSource {
    private static final int NO_FILL = 1;
    private static InterstitialListener interstitialListener;

    private IronSource() {
    }

    public static void setMetaData(String key, String value) {
    }

    /**
     * init does nothing here, so the app key is never used. The real SDK starts mediation with it.
     */
    public static void init(Activity activity, String appKey) {
    }

    public static void onResume(Activity activity) {
    }

    public static void onPause(Activity activity) {
    }

    /**
     * The size argument is ignored in this stub.
     */
    public static IronSourceBannerLayout createBanner(Activity activity, ISBannerSize size) {
        return new IronSourceBannerLayout(activity);
    }

    public static void loadBanner(IronSourceBannerLayout banner) {
        onMain(() -> {
            if (banner.bannerListener != null)
                banner.bannerListener.onBannerAdLoadFailed(noFill());
        });
    }

    public static void setInterstitialListener(InterstitialListener listener) {
        interstitialListener = listener;
    }

    public static void loadInterstitial() {
        onMain(() -> {
            InterstitialListener listener = interstitialListener;
            if (listener != null)
                listener.onInterstitialAdLoadFailed(noFill());
        });
    }

    public static void showInterstitial() {
        onMain(() -> {
            InterstitialListener listener = interstitialListener;
            if (listener != null)
                listener.onInterstitialAdShowFailed(noFill());
        });
    }

    private static IronSourceError noFill() {
        return new IronSourceError(NO_FILL, "No fill: the ad stand-in serves no ads");
    }

    private static void onMain(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }
}
