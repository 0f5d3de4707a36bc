/*
 * Drives the inbox screen in two modes. With an empty stored value it lists entries added to
 * LaunchActivity.historyItems. With a stored value it lists SMS rows served by the Sms provider,
 * whose two static flags let a test change the data and see when a cursor was read. history fills
 * the static list, inbox sets LaunchActivity.prefs and builds the activity, and shown and
 * receiptIcon read the resulting RecyclerView. Each message contributes three texts to the list,
 * so expected lists repeat each text three times.
 */
package sam.technology.dtuserapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.List;

import sam.technology.mytcomuserapp.R;

@RunWith(RobolectricTestRunner.class)
public class InboxTest {
    /** The phone's SMS inbox: id, sender, date, body (the inbox reads them by index). */
    public static class Sms extends ContentProvider {
        /**
         * Static and read on every query, so setUp resets it, because Robolectric keeps static
         * state across tests in a class.
         */
        static boolean newMessage; // a third message, from a known sender, has arrived
        /**
         * volatile because the pull-to-refresh load closes its cursor on a background thread while
         * the test thread polls this count.
         */
        static volatile int closed; // cursors that the inbox has read to the end and closed

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Overriding close turns the end of each load into a count the test can wait on
            // without touching the UI.
            MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "address", "date", "body"}) {
                @Override
                public void close() {
                    super.close();
                    closed++;
                }
            };
            cursor.addRow(new Object[]{1, "BKASH", 0L, "Bill paid"});
            cursor.addRow(new Object[]{2, "SPAM", 0L, "Win now"});
            // Only after newMessage is set does a query return three rows, which is how the
            // refresh test sees new data arrive.
            if (newMessage) cursor.addRow(new Object[]{3, "NAGAD", 0L, "Cash in"});
            return cursor;
        }

        public boolean onCreate() { return true; }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String s, String[] a) { return 0; }
        public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private Context app;

    @Before
    public void setUp() {
        AppHarness.resetAppState();
        // Static flag from a previous test would otherwise leak the third row into this one.
        Sms.newMessage = false;
        app = RuntimeEnvironment.getApplication();
    }

    private static void history(String... texts) {
        for (String text : texts) {
            HashMap<String, Object> entry = new HashMap<>();
            entry.put("", text);
            // Adds straight to the static list that the inbox reads, so entries must be added
            // before the inbox is built.
            LaunchActivity.historyItems.add(entry);
        }
    }

    private InboxActivity inbox() {
        // The inbox is built without the home screen, so the static preferences field it relies on
        // is set here first.
        LaunchActivity.prefs = app.getSharedPreferences("", Context.MODE_PRIVATE);
        return Robolectric.buildActivity(InboxActivity.class).setup().get();
    }

    private static List<String> shown(InboxActivity inbox) {
        return AppHarness.texts(inbox.findViewById(R.id.message_listview));
    }

    private static View receiptIcon(InboxActivity inbox, String text) {
        // The icon lives in the same row as the text, so the search goes up to the text view's
        // parent and then down by id.
        return ((View) AppHarness.viewWithText(inbox.findViewById(R.id.message_listview), text).getParent())
                .findViewById(R.id.billReceiptGenerateIcon);
    }

    // Each history entry holds one text under the collapsed key: sender, date and body all show it.
    @Test
    public void homeInboxButtonListsHistoryNewestFirstMarkingBills() {
        var home = Robolectric.buildActivity(LaunchActivity.class).setup();
        // History is added after home setup and before the click, so the inbox opened by the
        // button sees both entries.
        history("Bill paid 500", "xyz 7");
        home.get().findViewById(R.id.inboxNavButton).performClick();
        Intent next = shadowOf(home.get()).getNextStartedActivity();
        home.destroy();
        InboxActivity inbox = Robolectric.buildActivity(InboxActivity.class, next).setup().get();
        // Newest first: "xyz 7" was added last, so its three texts come before those of "Bill paid
        // 500".
        assertEquals(List.of("xyz 7", "xyz 7", "xyz 7", "Bill paid 500", "Bill paid 500", "Bill paid 500"), shown(inbox));
        // the keywords' letters mark a bill message; "xyz 7" shares none
        assertEquals(View.VISIBLE, receiptIcon(inbox, "Bill paid 500").getVisibility());
        assertEquals(View.GONE, receiptIcon(inbox, "xyz 7").getVisibility());
    }

    @Test
    public void searchFiltersIgnoringCaseAndToastsWhenNothingMatches() throws Exception {
        history("Bill paid 500", "Recharge 20", "Bill paid 90");
        InboxActivity inbox = inbox();
        EditText search = inbox.findViewById(R.id.search_edittext);
        inbox.findViewById(R.id.toolbarSearchIcon).performClick();
        assertEquals(View.VISIBLE, search.getVisibility());
        search.setText("BILL");
        // "BILL" matches two of the three entries regardless of case, giving 2 × 3 = 6 texts.
        assertEquals(List.of("Bill paid 500", "Bill paid 500", "Bill paid 500", "Bill paid 90", "Bill paid 90",
                "Bill paid 90"), shown(inbox));
        search.setText("qq");
        ShadowLooper.idleMainLooper();
        assertEquals(List.of(), shown(inbox));
        // An empty result also shows exactly one toast.
        assertEquals(1, ShadowToast.shownToastCount());
        inbox.findViewById(R.id.toolbarSearchIcon).performClick();
        assertEquals(View.GONE, search.getVisibility());
        // Closing the search clears the filter: 3 entries × 3 texts = 9.
        assertEquals(9, shown(inbox).size());
    }

    @Test
    public void emptyHistoryShowsNoMessagesAndSearchRefuses() throws Exception {
        InboxActivity inbox = inbox();
        // With no history the empty-state view is shown in place of the refresh layout.
        assertEquals(View.VISIBLE, inbox.findViewById(R.id.no_messages).getVisibility());
        assertEquals(View.GONE, inbox.findViewById(R.id.swipeRefreshMessages).getVisibility());
        inbox.findViewById(R.id.toolbarSearchIcon).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, inbox.findViewById(R.id.search_edittext).getVisibility());
        // Opening search with nothing to search is refused with an empty-text toast, and the field
        // stays hidden.
        assertEquals("", ShadowToast.getTextOfLatestToast());
    }

    // A stored value under the collapsed key switches the inbox to the phone's SMS, from senders that value names.
    @Test
    public void smsInboxAsksPermissionThenListsKnownSenders() throws Exception {
        // Registers the provider under the "sms" authority, so the inbox's SMS queries reach the
        // Sms class above.
        Robolectric.setupContentProvider(Sms.class, "sms");
        app.getSharedPreferences("", Context.MODE_PRIVATE).edit().putString("", "BKASH NAGAD").commit();
        InboxActivity inbox = inbox();
        assertEquals(View.VISIBLE, inbox.findViewById(R.id.no_permission).getVisibility());
        inbox.findViewById(R.id.ask_permission_button).performClick();
        assertEquals(10, shadowOf(inbox).getLastRequestedPermission().requestCode);
        // -1 and 0 are Android's PERMISSION_DENIED and PERMISSION_GRANTED. A denial toasts once
        // and leaves the request view up.
        inbox.onRequestPermissionsResult(10, new String[]{""}, new int[]{-1});
        ShadowLooper.idleMainLooper();
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(View.VISIBLE, inbox.findViewById(R.id.no_permission).getVisibility());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("");
        inbox.onRequestPermissionsResult(10, new String[]{""}, new int[]{0});
        assertTrue(AppHarness.waitFor(() -> !shown(inbox).isEmpty(), 3000));
        // Of the two rows, only the first sender appears in the stored value, so a single message
        // (three texts) is listed.
        assertEquals(List.of("BKASH", "BKASH", "BKASH"), shown(inbox));
        assertEquals(View.GONE, inbox.findViewById(R.id.no_permission).getVisibility());

        // pulling down reloads on a thread of its own; the list on screen changes only once the load is handed back
        RecyclerView.Adapter<?> before = ((RecyclerView) inbox.findViewById(R.id.message_listview)).getAdapter();
        Sms.newMessage = true;
        int closed = Sms.closed;
        View pull = inbox.findViewById(R.id.swipeRefreshMessages);
        // A press at y 0, a move to y 400 and a release make the swipe gesture that starts a
        // refresh.
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP})
            pull.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, action == MotionEvent.ACTION_DOWN ? 0 : 400, 0));
        // Waits up to three seconds for the background load to close its cursor, which marks that
        // the new rows were read.
        for (long end = System.currentTimeMillis() + 3000; Sms.closed == closed && System.currentTimeMillis() < end; )
            Thread.sleep(5);
        // The old adapter still holds one message after the load finished, so the loaded rows go
        // into a new adapter rather than changing the shown list in place.
        assertEquals(1, before.getItemCount());
        // Two messages × 3 texts = 6 once the new list is on screen.
        assertTrue(AppHarness.waitFor(() -> shown(inbox).size() == 6, 3000));
        assertEquals(List.of("BKASH", "BKASH", "BKASH", "NAGAD", "NAGAD", "NAGAD"), shown(inbox));
    }
}
