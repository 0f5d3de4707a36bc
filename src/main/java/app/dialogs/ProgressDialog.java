/*
 * Shows an indeterminate progress spinner in a dialog that uses the RoundedCornersDialog style,
 * with the spinner tinted in the theme's accent colour. onCreate sets the style before the dialog
 * window is built, onCreateView inflates the layout, and onViewCreated tints the bar once its view
 * exists.
 */
package app.dialogs;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.fragment.app.DialogFragment;

import sam.technology.mytcomuserapp.R;

public class ProgressDialog extends DialogFragment {
    /**
     * Looks up colorAccent in the current theme, following references because of the true flag,
     * and returns the resolved data, which for a colour attribute is the ARGB int.
     */
    private static int resolveAccentColor(Context context) {
        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = context.getTheme();
        theme.resolveAttribute(android.R.attr.colorAccent, typedValue, true);
        return typedValue.data;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_progress_dialog, group, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ProgressBar progressBar = view.findViewById(R.id.progressBar);
        Drawable progressDrawable = progressBar.getIndeterminateDrawable();
        // SRC_IN keeps the drawable's shape and alpha but replaces its colour with the accent.
        progressDrawable.setColorFilter(resolveAccentColor(requireContext()), PorterDuff.Mode.SRC_IN);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, R.style.RoundedCornersDialog);
    }
}
