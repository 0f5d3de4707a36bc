// Stand-in for ironSource's banner sizes (ISBannerSize): the standard banner, the one size the app asks for.
package com.ironsource.mediationsdk;

public final class ISBannerSize {
    public static final ISBannerSize BANNER = new ISBannerSize();

    private ISBannerSize() {
    }
}
