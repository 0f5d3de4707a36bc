// Stand-in for CircularProgressButton (com.dd): a Button whose progress shows in its text and colour.
// 0 idle (its own text and look), 1-99 in progress ("N%"), 100 done (a check mark on green), -1 error (a cross on red).
package com.dd;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.Button;

public class CircularProgressButton extends Button {
    private static final int PROGRESS_COLOR = Color.rgb(0x60, 0x7D, 0x8B);
    private static final int DONE_COLOR = Color.rgb(0x38, 0x8E, 0x3C);
    private static final int ERROR_COLOR = Color.rgb(0xD3, 0x2F, 0x2F);

    private int progress;
    private CharSequence idleText;
    private Drawable idleBackground;
    private ColorStateList idleTextColors;

    public CircularProgressButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        int old = this.progress;
        this.progress = progress;
        if (progress == 0) {
            if (old != 0) {
                setText(idleText);
                setBackground(idleBackground);
                setTextColor(idleTextColors);
            }
            return;
        }
        if (old == 0) {
            idleText = getText();
            idleBackground = getBackground();
            idleTextColors = getTextColors();
        }
        setText(progress < 0 ? "\u2716" : progress >= 100 ? "\u2714" : progress + "%");
        setTextColor(Color.WHITE);
        setBackgroundColor(progress < 0 ? ERROR_COLOR : progress >= 100 ? DONE_COLOR : PROGRESS_COLOR);
    }
}
