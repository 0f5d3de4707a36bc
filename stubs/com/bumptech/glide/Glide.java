// Stand-in for Glide's entry point (com.bumptech.glide.Glide): hands out a RequestManager for a Context, View or Fragment.
package com.bumptech.glide;

import android.app.Fragment;
import android.content.Context;
import android.view.View;

public final class Glide {
    private Glide() {
    }

    public static RequestManager with(Context context) {
        return new RequestManager(context);
    }

    public static RequestManager with(View view) {
        return new RequestManager(view.getContext());
    }

    public static RequestManager with(Fragment fragment) {
        return new RequestManager(fragment.getActivity());
    }
}
