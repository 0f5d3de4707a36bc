// Stand-in for the android-toggle-switch widget (com.llollox): a row of positions, one checked at a time.
// The positions are the labels of android:entries; a tap checks a position and tells the OnChangeListener,
// setCheckedPosition checks one without telling it.
package com.llollox.androidtoggleswitch.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ToggleSwitch extends LinearLayout {
    public interface OnChangeListener {
        void onToggleSwitchChanged(int position);
    }

    private OnChangeListener onChangeListener;
    private int checkedPosition;

    public ToggleSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        TypedArray array = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.entries});
        CharSequence[] labels = array.getTextArray(0);
        array.recycle();
        if (labels != null)
            for (CharSequence label : labels) {
                TextView position = new TextView(context);
                int padding = Math.round(8 * getResources().getDisplayMetrics().density);
                position.setPadding(padding * 2, padding, padding * 2, padding);
                position.setGravity(Gravity.CENTER);
                position.setText(label);
                addView(position, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
            }
        if (getBackground() == null) {
            GradientDrawable frame = new GradientDrawable();
            frame.setStroke(Math.round(getResources().getDisplayMetrics().density), accentColor());
            setBackground(frame);
        }
        bindPositions();
    }

    public void setCheckedPosition(int position) {
        checkedPosition = position;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            boolean on = i == position;
            child.setSelected(on);
            child.setBackgroundColor(on ? accentColor() : Color.TRANSPARENT);
            if (child instanceof TextView)
                ((TextView) child).setTextColor(on ? Color.WHITE : accentColor());
        }
    }

    public void setOnChangeListener(OnChangeListener listener) {
        onChangeListener = listener;
    }

    private void bindPositions() {
        for (int i = 0; i < getChildCount(); i++) {
            final int position = i;
            getChildAt(i).setOnClickListener(v -> onPositionClick(position));
        }
        setCheckedPosition(checkedPosition);
    }

    private void onPositionClick(int position) {
        if (position == checkedPosition)
            return;
        setCheckedPosition(position);
        if (onChangeListener != null)
            onChangeListener.onToggleSwitchChanged(position);
    }

    private int accentColor() {
        TypedValue value = new TypedValue();
        return getContext().getTheme().resolveAttribute(android.R.attr.colorAccent, value, true)
                ? value.data : Color.rgb(0x3F, 0x51, 0xB5);
    }
}
