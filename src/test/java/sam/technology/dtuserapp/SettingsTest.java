/*
 * Robolectric tests that set PreferencesActivity's four spinners (colour, night mode, language,
 * font scale), press apply, then build a new PreferencesActivity and check what it restores: the
 * theme resource, the default night mode, the default locale, the font scale and the spinner
 * positions shown. setUp resets the app before each test. freshProcess undoes the process-wide
 * night mode, locale and font scale after each test, and is also called inside a test to act as a
 * restart. apply and shown visit the spinners in the same id order, so a choice and its read-back
 * share an index.
 */
package sam.technology.dtuserapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.preference.PreferenceManager;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatDelegate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

import sam.technology.mytcomuserapp.R;

// Theme colour, night mode and language are stored under one collapsed key: the last written, the language, wins.
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Read when JUnit builds the test instance, before setUp or the test body can change the
     * default, so freshProcess can put it back.
     */
    private final Locale locale = Locale.getDefault();
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        AppHarness.resetAppState();
    }

    /** What a new process starts with: no night mode, the system locale, the normal font scale. */
    @After
    public void freshProcess() {
        // AppCompatDelegate keeps the night mode in a static field, so it outlives every activity
        // and has to be reset by hand.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_UNSPECIFIED);
        Locale.setDefault(locale);
        // The font scale is written back into the application's Configuration; passing null as the
        // metrics keeps the current display metrics.
        Configuration config = app.getResources().getConfiguration();
        config.fontScale = 1f;
        app.getResources().updateConfiguration(config, null);
    }

    /**
     * Selects the given positions in the order colour, night, language, font, clicks apply,
     * requires the screen to finish, and returns the next activity it started (null if none).
     */
    private static Intent apply(Activity screen, int color, int night, int language, int font) {
        int[] ids = {R.id.pref_color, R.id.pref_night_mode, R.id.pref_language, R.id.pref_font_scale};
        int[] choice = {color, night, language, font};
        for (int i = 0; i < 4; i++) ((Spinner) screen.findViewById(ids[i])).setSelection(choice[i]);
        screen.findViewById(R.id.pref_apply).performClick();
        assertTrue(screen.isFinishing());
        return shadowOf(screen).getNextStartedActivity();
    }

    /**
     * Reads the selected positions in the same order apply sets them, so the result can be
     * compared index by index with a choice.
     */
    private static int[] shown(Activity screen) {
        int[] ids = {R.id.pref_color, R.id.pref_night_mode, R.id.pref_language, R.id.pref_font_scale};
        int[] out = new int[4];
        for (int i = 0; i < 4; i++) out[i] = ((Spinner) screen.findViewById(ids[i])).getSelectedItemPosition();
        return out;
    }

    @Test
    public void homeSettingsButtonAppliesTheLanguageChoiceToAllThreeAndTheFontScaleAfterRestart() {
        // The intent started by the home screen's settings button is passed to the built
        // PreferencesActivity, so the screen gets whatever that button sends.
        var home = Robolectric.buildActivity(LaunchActivity.class).setup();
        home.get().findViewById(R.id.settingsNavButton).performClick();
        Activity settings = Robolectric.buildActivity(PreferencesActivity.class,
                shadowOf(home.get()).getNextStartedActivity()).setup().get();
        home.destroy();
        // Chooses colour 5, night 1, language 2 and font 3.
        Intent restart = apply(settings, 5, 1, 2, 3);
        assertEquals(LoginActivity.class.getName(), restart.getComponent().getClassName());
        // The restart must clear the task, so no screen from before apply stays on the back stack.
        assertNotEquals(0, restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK);
        assertEquals("c", PreferenceManager.getDefaultSharedPreferences(app).getString("", null));

        // Acts as a restart: night mode, locale and font scale go back to their start values, so
        // anything seen next must come from storage.
        freshProcess();
        Activity again = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
        // Colour position 2, taken from the language choice, gives AppTheme_2; night position 2
        // gives MODE_NIGHT_YES; language position 2 gives Locale.ROOT.
        assertEquals(R.style.AppTheme_2, again.getThemeResId());
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        assertEquals(Locale.ROOT, Locale.getDefault());
        // Font position 3 gives exactly 1.3f (the delta is 0).
        assertEquals(1.3f, again.getResources().getConfiguration().fontScale, 0f);
        // Colour 5 and night 1 were chosen, yet both read back as 2, the language position. The
        // font keeps its own 3 because it is stored in separate preferences (see the putFloat in
        // the next test).
        assertArrayEquals(new int[]{2, 2, 2, 3}, shown(again));
    }

    @Test
    public void followSystemChoiceRestoresDefaultsAndNearestFontScaleIsShown() {
        // Seeds storage as a previous run would leave it: the shared value in the default
        // preferences and a font scale of 1.2f, which matches no spinner option.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("", "c").commit();
        app.getSharedPreferences(AppPreferences.class.getName(), Context.MODE_PRIVATE)
                .edit().putFloat("", 1.2f).commit();
        Activity settings = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
        // Only building the screen already applies the stored night mode.
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        // 1.2f is shown as font position 2, the nearest option: 1.15f is 0.05 away and 1.3f is 0.1
        // away.
        assertArrayEquals(new int[]{2, 2, 2, 2}, shown(settings));
        // Language 0 wins for all three, giving the default AppTheme and MODE_NIGHT_FOLLOW_SYSTEM.
        apply(settings, 2, 2, 0, 2);
        Activity again = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
        assertEquals(R.style.AppTheme, again.getThemeResId());
        assertEquals(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM, AppCompatDelegate.getDefaultNightMode());
        // Applying position 2 stores its exact value, 1.15f, in place of the seeded 1.2f.
        assertEquals(1.15f, again.getResources().getConfiguration().fontScale, 0f);
    }
}
