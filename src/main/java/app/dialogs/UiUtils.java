/*
 * Shared UI helpers for toasts, permissions, dialog windows and restarting the app. The toast
 * helpers cope with calls from other threads by posting to the main looper, and
 * showRequestResultOnUi builds its green or red result toast through showStyledToast.
 * setupDialogWindow and styleDialog give dialog fragments a window without a title and with a
 * rounded, inset background in the theme colour.
 */
package app.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import sam.technology.mytcomuserapp.R;

public class UiUtils {
    /** Typeface styles of the styled toast text. */
    public static final int defaultToastStyle = Typeface.NORMAL;
    /**
     * errorType makes failure toasts bold, while defaultToastStyle leaves successful ones in the
     * normal style.
     */
    public static final int errorType = Typeface.BOLD;

    public static void showToast(Context context, String text) {
        // Off the main thread the toast is handed to showToastOnUi; on the main thread it is shown
        // at once.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            showToastOnUi(context, text);
            return;
        }
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    public static void showToastOnUi(Context context, String text) {
        // Always posts, even from the main thread, so the toast appears only after the current
        // message has finished.
        new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, text, Toast.LENGTH_SHORT).show());
    }

    public static void showStyledToast(Context context, String text, int backgroundColor, int textSize,
                                       int textColor, int cornerRadius, int style) {
        showStyledToast(context, text, backgroundColor, textSize, textColor, cornerRadius, style, 0);
    }

    /** A toast in the given colours, text size (sp), corner radius (dp) and typeface style, with an icon unless it is 0. */
    public static void showStyledToast(Context context, String text, int backgroundColor, int textSize,
                                       int textColor, int cornerRadius, int style, int icon) {
        float density = context.getResources().getDisplayMetrics().density;
        // 12dp is the base unit: 12dp horizontal padding, 6dp vertical padding, and a 24dp icon
        // with a 6dp gap before the text.
        int padding = (int) (12 * density);
        LinearLayout layout = new LinearLayout(context);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.setPadding(padding, padding / 2, padding, padding / 2);
        GradientDrawable background = new GradientDrawable();
        background.setColor(backgroundColor);
        // cornerRadius is given in dp and scaled by density here; for example, 10 becomes 20px at
        // density 2.
        background.setCornerRadius(cornerRadius * density);
        layout.setBackground(background);
        if (icon != 0) {
            ImageView iconView = new ImageView(context);
            iconView.setImageResource(icon);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(2 * padding, 2 * padding);
            params.setMarginEnd(padding / 2);
            layout.addView(iconView, params);
        }
        TextView textView = new TextView(context);
        textView.setText(text);
        textView.setTextColor(textColor);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        // A null typeface with a style applies that style to the default font.
        textView.setTypeface(null, style);
        layout.addView(textView);
        // A toast with a custom view, shown for the long duration.
        Toast toast = new Toast(context);
        toast.setView(layout);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.show();
    }

    public static boolean hasPermission(Context context, String permission) {
        // Runtime permission check, available from API 23.
        return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        // The result arrives in the activity's onRequestPermissionsResult with the same
        // requestCode.
        activity.requestPermissions(permissions, requestCode);
    }

    /** Rounded corners in the theme's background colour. */
    public static void styleDialog(Dialog dialog) {
        TypedValue value = new TypedValue();
        // resolveRefs is true, so a reference to a colour resolves to the colour value in data.
        dialog.getContext().getTheme().resolveAttribute(android.R.attr.colorBackground, value, true);
        float density = dialog.getContext().getResources().getDisplayMetrics().density;
        GradientDrawable background = new GradientDrawable();
        background.setColor(value.data);
        background.setCornerRadius(16 * density);
        // The 16dp inset leaves a margin between the rounded background and the window edges.
        dialog.getWindow().setBackgroundDrawable(new InsetDrawable(background, (int) (16 * density)));
    }

    /** A dialog fragment's window: no title bar and rounded corners; call before its view is set. */
    public static void setupDialogWindow(Dialog dialog) {
        // requestWindowFeature throws once content has been added, which is why this runs from
        // onCreateView.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        styleDialog(dialog);
    }

    public static void showRequestResultOnUi(Activity activity, boolean ok) {
        // Success gets a green background with normal text and failure a red background with bold
        // text; both use 16sp white text and 10dp corners.
        activity.runOnUiThread(() -> showStyledToast(activity,
                activity.getString(ok ? R.string.request_sent : R.string.request_failed),
                ok ? 0xFF43A047 : 0xFFE53935, 16, Color.WHITE, 10, ok ? defaultToastStyle : errorType));
    }

    /** Finishes the activity and starts the app again from its launcher screen, so that new settings apply everywhere. */
    public static void finishAndRestart(Activity activity) {
        Intent launch = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
        // makeRestartActivityTask clears the task and starts the launcher activity as its new
        // root; finish then closes this activity.
        activity.startActivity(Intent.makeRestartActivityTask(launch.getComponent()));
        activity.finish();
    }
}
