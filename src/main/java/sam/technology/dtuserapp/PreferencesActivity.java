/*
 * Settings screen with four spinners: colour, night mode, language and font scale. onCreate
 * applies the stored settings and then preselects each spinner from them. The apply button writes
 * the chosen positions back through AppPreferences and restarts the app through UiUtils. Spinner
 * positions are tied to enum ordinals and to FONT_SCALES, so each label array must list its
 * entries in the same order.
 */
package sam.technology.dtuserapp;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;

import app.dialogs.UiUtils;

import sam.technology.mytcomuserapp.R;

public class PreferencesActivity extends AppCompatActivity {
    /**
     * The font-scale choices; the font-scale label array is indexed the same way.
     */
    private static final float[] FONT_SCALES = {0.85f, 1f, 1.15f, 1.3f};

    private Spinner colorSpinner, nightModeSpinner, languageSpinner, fontScaleSpinner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Each stored value is passed back to its setter before super.onCreate, so the settings
        // are in force before the layout is inflated.
        AppPreferences.setTheme(this, AppPreferences.getTheme(this));
        AppPreferences.setNightMode(this, AppPreferences.getNightMode(this));
        AppPreferences.setLocale(this, AppPreferences.getLocale(this));
        AppPreferences.setFontScale(this, AppPreferences.getFontScale(this));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preferences);

        colorSpinner = bindSpinner(R.id.pref_color, R.array.pref_colors, AppPreferences.getTheme(this).ordinal());
        nightModeSpinner = bindSpinner(R.id.pref_night_mode, R.array.pref_night_modes, AppPreferences.getNightMode(this).ordinal());
        languageSpinner = bindSpinner(R.id.pref_language, R.array.pref_languages, AppPreferences.getLocale(this).ordinal());
        // A stored scale that is not one of the four choices selects the nearest one.
        fontScaleSpinner = bindSpinner(R.id.pref_font_scale, R.array.pref_font_scales, fontScaleIndex(AppPreferences.getFontScale(this)));
        findViewById(R.id.pref_apply).setOnClickListener(this::onApplyClick);
    }

    private Spinner bindSpinner(int id, int labels, int selection) {
        Spinner spinner = findViewById(id);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, labels, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        spinner.setSelection(selection);
        return spinner;
    }

    /**
     * Picks the nearest choice by absolute difference: 1.2 gives differences of 0.35, 0.2, 0.05
     * and 0.1, so index 2 (1.15). Ties keep the lower index because the comparison is strict.
     */
    private static int fontScaleIndex(float scale) {
        int nearest = 0;
        for (int i = 1; i < FONT_SCALES.length; i++)
            if (Math.abs(FONT_SCALES[i] - scale) < Math.abs(FONT_SCALES[nearest] - scale)) nearest = i;
        return nearest;
    }

    private void onApplyClick(View view) {
        // Maps each position back to the constant with that ordinal, the inverse of the
        // preselection in onCreate.
        AppPreferences.setTheme(this, AppColor.values()[colorSpinner.getSelectedItemPosition()]);
        AppPreferences.setNightMode(this, AppTheme.values()[nightModeSpinner.getSelectedItemPosition()]);
        AppPreferences.setLocale(this, Language.values()[languageSpinner.getSelectedItemPosition()]);
        AppPreferences.setFontScale(this, FONT_SCALES[fontScaleSpinner.getSelectedItemPosition()]);
        // Restarts so that the new settings take effect in a fresh task.
        UiUtils.finishAndRestart(this);
    }
}
