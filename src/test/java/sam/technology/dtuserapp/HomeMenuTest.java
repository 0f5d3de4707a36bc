/*
 * Robolectric tests of the home screen's balance button, profile picture, history notifications,
 * menu grid and bottom navigation. home() writes one stored value, builds LaunchActivity and idles
 * the main looper, then keeps the controller so tearDown can destroy it; HomeExtrasTest reuses
 * home, stored and tearDown. stored() returns the default-named preferences, which tests read and
 * write directly to set up or inspect state. Several tests assert what a click does not do (no
 * toast, no SMS, no started activity) as well as what it does.
 */
package sam.technology.dtuserapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.telephony.SmsManager;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.TimeUnit;

import app.dialogs.TransactionsDialogFragment;
import sam.technology.mytcomuserapp.R;

/** The home screen's balance button, profile picture, menu grid and bottom buttons (issue 4, jobs 4-6). */
@RunWith(RobolectricTestRunner.class)
public class HomeMenuTest {
    /**
     * Null until home() runs, so tearDown skips the destroy for tests that build no home screen.
     */
    private ActivityController<LaunchActivity> home;

    @Before
    public void setUp() {
        AppHarness.resetAppState();
    }

    @After
    public void tearDown() {
        if (home != null) home.destroy();
    }

    /** Every key the app stores under is "": one value serves as session, mode and picture path alike. */
    static SharedPreferences stored() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("", Activity.MODE_PRIVATE);
    }

    LaunchActivity home(String value) {
        // commit writes synchronously, so the activity sees the value on setup.
        stored().edit().putString("", value).commit();
        home = Robolectric.buildActivity(LaunchActivity.class).setup();
        // Runs the work that setup posted to the main looper before the tests inspect the screen.
        ShadowLooper.idleMainLooper();
        return home.get();
    }

    static String started(Activity activity) {
        // Consumes the next started intent, so successive calls report successive starts in order.
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void balanceTapRefusesWhileRequestingOrWithNothingStored() {
        LaunchActivity activity = home("01700000000");
        TextView balance = activity.findViewById(R.id.balanceButton);
        ShadowToast.reset();
        balance.performClick();
        // The stored value is also the mode; both mode branches compare it with "", so a set value matches neither.
        assertEquals(activity.getString(R.string.tap_for_balance), balance.getText().toString());
        assertEquals(0, ShadowToast.shownToastCount());
        assertNull(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());

        // Any text other than the prompt counts as a request in progress, and a tap then only
        // warns.
        balance.setText("5 Tk");
        balance.performClick();
        assertEquals(activity.getString(R.string.too_fast_warning), ShadowToast.getTextOfLatestToast());

        // With an empty stored value and the prompt restored, the tap shows exactly one toast,
        // whose text is empty.
        stored().edit().putString("", "").commit();
        balance.setText(R.string.tap_for_balance);
        ShadowToast.reset();
        balance.performClick();
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void profilePicturePickedThroughResultThenCleared() {
        LaunchActivity activity = home("01700000000");
        ImageView profile = activity.findViewById(R.id.profilePicture);
        profile.performClick();
        // The tap shows an alert titled with the stored value; its positive button starts a pick
        // for a result.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("01700000000", shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("", pick.intent.getType());

        Intent picked = new Intent().setData(Uri.parse("content://media/external/images/media/7"));
        // A cancelled result leaves the stored value untouched.
        shadowOf(activity).callOnActivityResult(pick.requestCode, Activity.RESULT_CANCELED, picked);
        assertEquals("01700000000", stored().getString("", null));
        // The path resolver knows its schemes by their hidden names (""): a content Uri resolves to no path.
        shadowOf(activity).callOnActivityResult(pick.requestCode, Activity.RESULT_OK, picked);
        assertNull(stored().getString("", null));
        // The profile falls back to the default drawable once the value is removed.
        assertEquals(R.drawable.ic_user_profile, shadowOf(profile.getDrawable()).getCreatedFromResId());

        stored().edit().putString("", "01700000000").commit();
        profile.performClick();
        // The neutral button writes an empty value rather than removing it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("", stored().getString("", null));
    }

    // Each notification adds an entry (its title, under the one key "") to the stored history. Two arrive together:
    // each read of the history waits briefly for the other's, so that both would read before either writes.
    @Test
    public void notificationsArrivingTogetherAreBothKept() throws Exception {
        // Seeds the single stored value with "[]"; titles later written into it are counted below.
        LaunchActivity activity = home("[]");
        // A two-party barrier: each history read waits up to 500 ms for the other, so when both
        // notifications run together, both read before either writes.
        CyclicBarrier together = new CyclicBarrier(2);
        Field history = LaunchActivity.class.getDeclaredField("historyPrefs");
        history.setAccessible(true);
        // historyPrefs is private, so reflection swaps in a proxy that forwards every call to
        // stored().
        history.set(activity, Proxy.newProxyInstance(SharedPreferences.class.getClassLoader(),
                new Class<?>[]{SharedPreferences.class}, (proxy, method, args) -> {
                    // The read happens before the wait, so each caller gets the value as it stood
                    // before meeting the other.
                    Object value = method.invoke(stored(), args);
                    if (method.getName().equals("getString")) try {
                        // A timeout or broken barrier is swallowed, so a lone reader goes on after
                        // at most 500 ms.
                        together.await(500, TimeUnit.MILLISECONDS);
                    } catch (Exception alone) { // the other one is done, or waits its turn
                    }
                    return value;
                }));
        activity.addNotification("Paid 50", "Paid 50", 1);
        activity.addNotification("Paid 70", "Paid 70", 2);
        // split with limit -1 keeps trailing empty pieces, so "Paid" appearing twice gives exactly
        // 3 pieces; only a value holding both titles passes.
        assertTrue(AppHarness.waitFor(() -> stored().getString("", "").split("Paid", -1).length == 3, 3000));
    }

    @Test
    public void menuGridItemsCollapseOntoOneKey() {
        LaunchActivity activity = home("01700000000");
        GridView grid = activity.findViewById(R.id.buttonsGrid);
        // Eight items; item 0's label is MobileRechargeActivity's class name, while item 3's is
        // "true".
        assertEquals(8, grid.getAdapter().getCount());
        assertEquals(MobileRechargeActivity.class.getName(), label(grid, 0));
        assertEquals("true", label(grid, 3));

        // Offers, registration, transfer, statements, users: the class name was overwritten by a flag.
        for (int i = 3; i < 8; i++) {
            ShadowToast.reset();
            // A null view is enough, since only the position is passed on to the click handling.
            grid.performItemClick(null, i, i);
            assertEquals("true", ShadowToast.getTextOfLatestToast());
        }
        // Recharge, banking, bill pay need a session; with one they take the dialog branch and open nothing.
        for (int i = 0; i < 3; i++) {
            ShadowToast.reset();
            grid.performItemClick(null, i, i);
            assertEquals("", ShadowToast.getTextOfLatestToast());
        }
        // Once signed in with a session value, item 0 shows no toast and starts no activity.
        LaunchActivity.loggedIn = true;
        LaunchActivity.sessionData.put("", "01700000000");
        ShadowToast.reset();
        grid.performItemClick(null, 0, 0);
        assertEquals(0, ShadowToast.shownToastCount());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    private static String label(GridView grid, int position) {
        // Builds the cell from the adapter and reads its name label.
        return ((TextView) grid.getAdapter().getView(position, null, grid).findViewById(R.id.name)).getText().toString();
    }

    @Test
    public void bottomButtonsOpenTheirScreensAndDialogs() {
        LaunchActivity activity = home("01700000000");
        // The three navigation buttons start activities, read back in order through started(); the
        // last two buttons show dialogs on the home screen instead.
        activity.findViewById(R.id.inboxNavButton).performClick();
        assertEquals(InboxActivity.class.getName(), started(activity));
        activity.findViewById(R.id.settingsNavButton).performClick();
        assertEquals(PreferencesActivity.class.getName(), started(activity));
        activity.findViewById(R.id.helpLineButton).performClick();
        assertEquals(HelpActivity.class.getName(), started(activity));
        activity.findViewById(R.id.addBalanceButton).performClick();
        assertNotNull(AppHarness.shownDialog(activity, AddBalanceDialog.class));
        activity.findViewById(R.id.historyNavButton).performClick();
        assertNotNull(AppHarness.shownDialog(activity, TransactionsDialogFragment.class));
    }
}
