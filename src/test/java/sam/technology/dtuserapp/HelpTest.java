/*
 * Robolectric tests of the help screen: its phone and chat links, the banner strip, and the dialog
 * a banner tap opens. help() writes one value into the default-named preferences and points
 * LaunchActivity.prefs at them before building HelpActivity, which reads that value on setup.
 * setUp clears the app's static state first, so prefs or session data from an earlier test cannot
 * leak in.
 */
package sam.technology.dtuserapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import sam.technology.mytcomuserapp.R;

// The help line, both chat ids and the banner links are one stored value under the collapsed key.
@RunWith(RobolectricTestRunner.class)
public class HelpTest {
    @Before
    public void setUp() {
        AppHarness.resetAppState();
    }

    private static HelpActivity help(String stored) {
        Context app = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so the value is in place before the activity is built.
        app.getSharedPreferences("", Context.MODE_PRIVATE).edit().putString("", stored).commit();
        LaunchActivity.prefs = app.getSharedPreferences("", Context.MODE_PRIVATE);
        return Robolectric.buildActivity(HelpActivity.class).setup().get();
    }

    @Test
    public void homeHelpButtonOpensHelpWhoseLinksCallAndChat() {
        // Setting up the home activity assigns LaunchActivity.prefs, which the reset cleared, so
        // it can be written on the next line.
        var home = Robolectric.buildActivity(LaunchActivity.class).setup();
        LaunchActivity.prefs.edit().putString("", "01711").commit();
        home.get().findViewById(R.id.helpLineButton).performClick();
        // The intent the help button started is replayed into a new HelpActivity once home is
        // destroyed.
        Intent next = shadowOf(home.get()).getNextStartedActivity();
        home.destroy();
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class, next).setup().get();
        assertEquals("01711", ((TextView) help.findViewById(R.id.helpLine_number)).getText().toString());
        // Each of the three links starts an activity whose action and data both come from the one
        // stored value.
        for (int id : new int[]{R.id.helpLine_number, R.id.whatsappChat, R.id.telegramChat}) {
            help.findViewById(id).performClick();
            Intent sent = shadowOf(help).getNextStartedActivity();
            assertEquals("", sent.getAction());
            assertEquals("01711", sent.getDataString());
        }
    }

    @Test
    public void bannersOnePerCharacterOfTheLinksAndATapShowsIt() {
        // "ab" gives two banners, one per character.
        HelpActivity help = help("ab");
        ViewGroup banners = (ViewGroup) ((ViewGroup) help.findViewById(R.id.slidingBannerLinear)).getChildAt(0);
        assertEquals(2, banners.getChildCount());
        banners.getChildAt(1).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ShadowLooper.idleMainLooper();
        // The tapped banner is shown as an ImageView added after the message, as the last child of
        // the message's parent.
        ViewGroup content = (ViewGroup) dialog.findViewById(android.R.id.message).getParent();
        assertTrue(content.getChildAt(content.getChildCount() - 1) instanceof ImageView);
    }

    @Test
    public void noStoredLinksHidesTheBanners() {
        // An empty stored value hides the whole strip.
        assertEquals(android.view.View.GONE, help("").findViewById(R.id.slidingBannerLinear).getVisibility());
    }
}
