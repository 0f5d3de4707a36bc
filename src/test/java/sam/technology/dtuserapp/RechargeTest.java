package sam.technology.dtuserapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.dd.CircularProgressButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import app.dialogs.ContactsFragment;
import app.dialogs.OperatorAdapter;
import app.dialogs.ProgressDialog;
import app.dialogs.StringDecoder;
import sam.technology.mytcomuserapp.R;

/** Mobile recharge (issue 4, job 7) and the contact picker that fills its number (job 19). */
@RunWith(RobolectricTestRunner.class)
public class RechargeTest {
    /** The one stored value (every key is ""): a JSON list, so it also reads as the recent numbers. */
    static final String STORED = "[\"01711111111\"]";

    @Before
    public void setUp() {
        AppHarness.resetAppState();
    }

    /** Stores the one value and opens the home screen, which takes up the shared preferences. */
    static LaunchActivity home(String stored) {
        RuntimeEnvironment.getApplication().getSharedPreferences(StringDecoder.decode(""), 0).edit()
                .putString(StringDecoder.decode(""), stored).commit();
        return Robolectric.buildActivity(LaunchActivity.class).setup().get();
    }

    /**
     * Holds the confirm button until its progress ends (100 done, -1 failed) and the send's progress dialog is gone;
     * returns that end. The main looper runs one message at a time: a tick that the timer queued before its cancel
     * still runs after the end and counts up from 0 again, so the end is taken when it is set.
     */
    static int hold(Activity activity) throws InterruptedException {
        CircularProgressButton confirm = activity.findViewById(R.id.confirm_button);
        confirm.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        int end = 0;
        for (long stop = System.currentTimeMillis() + 8000; System.currentTimeMillis() < stop; ) {
            if (main.isIdle()) {
                Thread.sleep(5);
                continue;
            }
            main.runOneTask();
            if (confirm.getProgress() == 100 || confirm.getProgress() == -1) end = confirm.getProgress();
            if (end != 0 && AppHarness.shownDialog(activity, ProgressDialog.class) == null) return end;
        }
        throw new AssertionError("the hold did not end");
    }

    static String toast() {
        return String.join(" ", AppHarness.texts(ShadowToast.getLatestToast().getView()));
    }

    MobileRechargeActivity recharge(String stored) throws InterruptedException {
        home(stored);
        return recharge();
    }

    /** Opens the recharge screen once its stored lists are loaded (the number field gets its adapter then). */
    static MobileRechargeActivity recharge() throws InterruptedException {
        MobileRechargeActivity activity = Robolectric.buildActivity(MobileRechargeActivity.class).setup().get();
        android.widget.AutoCompleteTextView number = activity.findViewById(R.id.mobile_number);
        assertTrue(AppHarness.waitFor(() -> number.getAdapter() != null, 5000));
        return activity;
    }

    @Test
    public void rechargeChoosesOperatorWarnsOfPowerLoadAndReportsTheSend() throws Exception {
        MobileRechargeActivity activity = recharge(STORED);
        EditText number = activity.findViewById(R.id.mobile_number);
        assertEquals("01711111111", ((android.widget.AutoCompleteTextView) number).getAdapter().getItem(0));
        number.setText("01811111111");
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.mobile_number_warning).getVisibility());
        assertEquals(5, activity.operatorSpinner.getSelectedItemPosition()); // every prefix is "": the first prefix rule takes any number
        assertEquals(OperatorKeys.TELETALK.value(), ((OperatorAdapter) activity.operatorSpinner.getAdapter()).getCode(5));
        activity.moneyAmountInput.setText("7"); // a character of the stored amount list
        assertEquals(View.VISIBLE, activity.findViewById(R.id.powerLoad_alert).getVisibility());
        activity.moneyAmountInput.setText("20");
        assertEquals(View.GONE, activity.findViewById(R.id.powerLoad_alert).getVisibility());
        // the stored value is not the mode's word (""): neither send is taken and the screen says it failed
        assertEquals(-1, hold(activity));
        assertEquals(activity.getString(R.string.request_failed), toast());
        assertNull(AppHarness.shownDialog(activity, ProgressDialog.class));
    }

    @Test
    public void rechargeWithAShortNumberIsRefusedQuietly() throws Exception {
        MobileRechargeActivity activity = recharge(STORED);
        ((EditText) activity.findViewById(R.id.mobile_number)).setText("0171");
        activity.moneyAmountInput.setText("20");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.mobile_number_warning).getVisibility());
        assertEquals(-1, hold(activity));
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void emptyStoredModeAsksForSmsPermissionThenConfirmsWithoutSending() throws Exception {
        MobileRechargeActivity activity = recharge("");
        assertEquals(View.GONE, activity.findViewById(R.id.confirm_button).getVisibility());
        activity.findViewById(R.id.allow_sms_permission).performClick();
        assertEquals(3, shadowOf(activity).getLastRequestedPermission().requestedPermissions.length);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(StringDecoder.decode(""));
        activity = recharge();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.confirm_button).getVisibility());
        ((EditText) activity.findViewById(R.id.mobile_number)).setText("01811111111");
        activity.moneyAmountInput.setText("20");
        int toasts = ShadowToast.shownToastCount();
        assertEquals(100, hold(activity));
        assertEquals(toasts, ShadowToast.shownToastCount());
        assertNull(AppHarness.shownDialog(activity, ProgressDialog.class));
    }

    /** The phone book: one column (its name is the hidden ""), so a row's name is its number. */
    public static class Phones extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor cursor = new MatrixCursor(new String[]{StringDecoder.decode("")});
            cursor.addRow(new Object[]{"8801711111111"});
            cursor.addRow(new Object[]{"8801822222222"});
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void contactPickerSearchesAndFillsTheNumber() throws Exception {
        Robolectric.setupContentProvider(Phones.class, ContactsContract.AUTHORITY);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(StringDecoder.decode(""));
        home(STORED);
        ActivityController<MobileRechargeActivity> screen = Robolectric.buildActivity(MobileRechargeActivity.class).setup();
        screen.get().findViewById(R.id.selectNumberFromContactsIcon).performClick();
        screen.recreate(); // turned while the picker shows: the picker comes back, for the new screen's number field
        MobileRechargeActivity activity = screen.get();
        ContactsFragment picker = AppHarness.shownDialog(activity, ContactsFragment.class);
        View list = picker.getView();
        assertNotNull(AppHarness.viewWithText(list, "01711111111")); // the 2-character country prefix cut
        ((EditText) list.findViewById(R.id.search)).setText("822");
        assertNull(AppHarness.viewWithText(list, "01711111111"));
        list.findViewById(R.id.cardView).performClick();
        assertEquals("01822222222", ((EditText) activity.findViewById(R.id.mobile_number)).getText().toString());
        assertEquals(5, activity.operatorSpinner.getSelectedItemPosition());
        assertNull(AppHarness.shownDialog(activity, ContactsFragment.class));
    }

    @Test
    public void contactPickerWithoutPermissionAsksForIt() throws Exception {
        MobileRechargeActivity activity = recharge(STORED);
        activity.findViewById(R.id.selectNumberFromContactsIcon).performClick();
        assertNull(AppHarness.shownDialog(activity, ContactsFragment.class));
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.permission_required), shadowOf(ask).getTitle().toString());
    }
}
