// Stand-in for Material Components' TabLayout: a row of text tabs, one selected at a time and marked by an underline.
// As in Material, the first tab added is selected (the listeners already added are told) and a tap on a tab selects it.
package com.google.android.material.tabs;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * This stub is a LinearLayout and cannot scroll, unlike Material's TabLayout, which extends
 * HorizontalScrollView and scrolls in scrollable mode.
 */
public class TabLayout extends LinearLayout {
    public interface OnTabSelectedListener {
        void onTabSelected(Tab tab);

        void onTabUnselected(Tab tab);

        void onTabReselected(Tab tab);
    }

    public class Tab {
        private final TextView view = new TextView(getContext());
        private int position = -1;

        public Tab setText(CharSequence text) {
            view.setText(text);
            return this;
        }

        public int getPosition() {
            return position;
        }

        public void select() {
            selectTab(this);
        }
    }

    private final List<Tab> tabs = new ArrayList<>();
    private final List<OnTabSelectedListener> listeners = new ArrayList<>();
    private Tab selected;

    public TabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public Tab newTab() {
        Tab tab = new Tab();
        int padding = dp(12);
        tab.view.setGravity(Gravity.CENTER);
        tab.view.setPadding(padding, padding, padding, padding);
        tab.view.setMinHeight(dp(48));
        tab.view.setOnClickListener(v -> tab.select());
        return tab;
    }

    public void addTab(Tab tab) {
        tab.position = tabs.size();
        tabs.add(tab);
        addView(tab.view, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
        if (selected == null)
            selectTab(tab);
        else
            mark(tab);
    }

    public void addOnTabSelectedListener(OnTabSelectedListener listener) {
        if (!listeners.contains(listener))
            listeners.add(listener);
    }

    private void selectTab(Tab tab) {
        Tab old = selected;
        List<OnTabSelectedListener> told = new ArrayList<>(listeners);
        if (tab == old) {
            for (OnTabSelectedListener listener : told)
                listener.onTabReselected(tab);
            return;
        }
        selected = tab;
        for (Tab each : tabs)
            mark(each);
        if (old != null)
            for (OnTabSelectedListener listener : told)
                listener.onTabUnselected(old);
        for (OnTabSelectedListener listener : told)
            listener.onTabSelected(tab);
    }

    private void mark(Tab tab) {
        boolean on = tab == selected;
        tab.view.setSelected(on);
        tab.view.setAlpha(on ? 1f : 0.6f);
        Drawable underline = null;
        if (on) {
            // The selected tab shows a fixed bar in the accent colour that jumps from tab to tab.
            // Material's indicator slides between tabs.
            LayerDrawable layer = new LayerDrawable(new Drawable[]{new ColorDrawable(accentColor())});
            layer.setLayerGravity(0, Gravity.BOTTOM | Gravity.FILL_HORIZONTAL);
            layer.setLayerHeight(0, dp(3));
            underline = layer;
        }
        tab.view.setBackground(underline);
    }

    private int accentColor() {
        TypedValue value = new TypedValue();
        return getContext().getTheme().resolveAttribute(android.R.attr.colorAccent, value, true)
                ? value.data : Color.rgb(0x3F, 0x51, 0xB5);
    }

    private int dp(int dp) {
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }
}
