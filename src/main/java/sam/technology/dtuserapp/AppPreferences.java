/*
 * Saves and applies the user's colour theme, language, night mode and font scale. Theme, language
 * and night mode are stored as enum constant names in the default shared preferences. The font
 * scale is stored as a float in a private file named after this class. The getters read values
 * back with defaults of AppColor.a, Language.b, AppTheme.a and 1f. Each setter saves its value
 * first and then applies it at once to the activity, its resources or AppCompatDelegate.
 */
package sam.technology.dtuserapp;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AppCompatDelegate;

import app.dialogs.StringDecoder;

import java.util.Locale;

import sam.technology.mytcomuserapp.R;

public class AppPreferences {
    private static final String nightModeKey = StringDecoder.decode("");
    private static final String localeKey = StringDecoder.decode("");
    private static final String themeKey = StringDecoder.decode("");
    private static final String fontScaleKey = StringDecoder.decode("");

    /**
     * valueOf throws IllegalArgumentException if the stored name no longer matches a constant of
     * the enum. The same holds for getLocale and getNightMode.
     */
    public static AppColor getTheme(Activity activity) {
        return AppColor.valueOf(PreferenceManager.getDefaultSharedPreferences(activity)
                .getString(themeKey, AppColor.a.name()));
    }

    public static Language getLocale(Context context) {
        return Language.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString(localeKey, Language.b.name()));
    }

    public static AppTheme getNightMode(Context context) {
        return AppTheme.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString(nightModeKey, AppTheme.a.name()));
    }

    /* The keys above are one hidden key: a float stored beside those names would clash, so the scale has a file of its own. */
    public static float getFontScale(Context context) {
        // The default of 1f leaves text at the normal system size.
        return context.getSharedPreferences(AppPreferences.class.getName(), Context.MODE_PRIVATE)
                .getFloat(fontScaleKey, 1f);
    }

    public static void setTheme(Activity activity, AppColor color) {
        PreferenceManager.getDefaultSharedPreferences(activity)
                .edit()
                .putString(themeKey, color.name()).apply();

        // Activity.setTheme only affects views inflated afterwards, so this must run before
        // setContentView. A constant without its own case, such as a, gets the base AppTheme
        // style.
        switch (color) {

            case b -> activity.setTheme(R.style.AppTheme_1);
            case c -> activity.setTheme(R.style.AppTheme_2);
            case d -> activity.setTheme(R.style.AppTheme_3);
            case f -> activity.setTheme(R.style.AppTheme_4);
            case g -> activity.setTheme(R.style.AppTheme_5);
            case h -> activity.setTheme(R.style.AppTheme_6);
            case i -> activity.setTheme(R.style.AppTheme_7);
            case j -> activity.setTheme(R.style.AppTheme_8);
            default -> activity.setTheme(R.style.AppTheme);
        }

    }

    /* -------- Locale -------- */

    public static void setLocale(Activity activity, Language language) {
        PreferenceManager.getDefaultSharedPreferences(activity)
                .edit()
                .putString(localeKey, language.name())
                .apply();

        Locale locale;
        // Only b and c change the locale, and only when the current default differs. Any other
        // language, or an already matching default, returns after saving the choice and leaves the
        // configuration untouched.
        switch (language) {

            case b -> {
                if (!Locale.getDefault().equals(Locale.ENGLISH))
                    locale = new Locale(StringDecoder.decode(""));
                else return;
            }

            case c -> {
                if (!Locale.getDefault().equals(Locale.forLanguageTag(StringDecoder.decode(""))))
                    locale = new Locale(StringDecoder.decode(""));
                else return;
            }

            default -> {
                return;
            }
        }
        // The JVM default is set as well, so later comparisons in this method see the new locale.
        Locale.setDefault(locale);

        Resources resources = activity.getResources();
        Configuration config = resources.getConfiguration();

        config.setLocale(locale);
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }

    public static void setNightMode(Activity activity, AppTheme appTheme) {
        PreferenceManager.getDefaultSharedPreferences(activity)
                .edit().putString(nightModeKey, appTheme.name())
                .apply();

        // b forces light mode, c forces dark mode, and a follows the system unless the mode is
        // already following the system or unspecified. Each branch calls setDefaultNightMode only
        // when the mode actually changes, since that call reapplies the mode to running AppCompat
        // activities.
        switch (appTheme) {
            case b -> {
                if (AppCompatDelegate.getDefaultNightMode() != AppCompatDelegate.MODE_NIGHT_NO)
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
            }

            case c -> {
                if (AppCompatDelegate.getDefaultNightMode() != AppCompatDelegate.MODE_NIGHT_YES)
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
            }

            case a -> {
                if (AppCompatDelegate.getDefaultNightMode() == AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM ||
                        AppCompatDelegate.getDefaultNightMode() == AppCompatDelegate.MODE_NIGHT_UNSPECIFIED)
                    return;
                else
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
            }
        }
    }

    public static void setFontScale(Activity activity, float scale) {
        activity.getSharedPreferences(AppPreferences.class.getName(), Context.MODE_PRIVATE)
                .edit().putFloat(fontScaleKey, scale)
                .apply();

        Resources resources = activity.getResources();
        Configuration config = resources.getConfiguration();

        // For example, a scale of 1.15 makes sp-sized text 15% larger in this activity's
        // resources.
        config.fontScale = scale;
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }
}
