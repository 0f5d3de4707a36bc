// Stand-in for AndroidX AppCompatDelegate (not served as a jar): the app-wide night mode, handed to the platform's
// UiModeManager.setApplicationNightMode where the platform has it (API 31+), else only kept.
package androidx.appcompat.app;

import android.app.UiModeManager;
import android.content.Context;
import android.os.Build;

public class AppCompatDelegate {
    public static final int MODE_NIGHT_FOLLOW_SYSTEM = -1;
    public static final int MODE_NIGHT_NO = 1;
    public static final int MODE_NIGHT_YES = 2;
    public static final int MODE_NIGHT_UNSPECIFIED = -100;

    private static int defaultNightMode = MODE_NIGHT_UNSPECIFIED;
    private static Context appContext;

    public static int getDefaultNightMode() {
        return defaultNightMode;
    }

    public static void setDefaultNightMode(int mode) {
        defaultNightMode = mode;
        apply();
    }

    // AppCompatActivity.onCreate: the application context, and a mode set before any activity existed
    static void attach(Context context) {
        if (appContext == context.getApplicationContext()) return;
        appContext = context.getApplicationContext();
        if (defaultNightMode != MODE_NIGHT_UNSPECIFIED) apply();
    }

    private static void apply() {
        if (appContext == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return;
        UiModeManager uiModeManager = appContext.getSystemService(UiModeManager.class);
        if (uiModeManager != null)
            uiModeManager.setApplicationNightMode(defaultNightMode == MODE_NIGHT_YES || defaultNightMode == MODE_NIGHT_NO
                    ? defaultNightMode : UiModeManager.MODE_NIGHT_AUTO);
    }
}
