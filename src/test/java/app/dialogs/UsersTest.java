/*
 * Robolectric tests for the signed-in user list, the balance transfer dialog and the registration
 * dialog. Each test builds a home activity from one stored value and opens dialogs on it. Views
 * are driven by clicks and text changes, and the main looper is run through waitFor or
 * ShadowLooper. Results are checked in the requests the server saw, the latest toast and which
 * dialogs are still shown. users() is the shared entry point: it opens the list and returns only
 * once both rows are drawn.
 */
package app.dialogs;

import static org.junit.Assert.*;
import static sam.technology.dtuserapp.AppHarness.*;

import android.app.Activity;
import android.view.View;
import android.widget.*;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import sam.technology.dtuserapp.LaunchActivity;
import sam.technology.mytcomuserapp.R;

/** Jobs 11, 12, 14. Every key is "": a user record is {"": its owner's number}. */
@RunWith(RobolectricTestRunner.class)
public class UsersTest extends SignedIn {
    /**
     * Opening the dialog starts a fetch, and the rows appear only after its response is handled on
     * the main looper, so this polls for up to five seconds; with more or fewer than two rows the
     * assertion fails.
     */
    static ListView users(Activity home) throws Exception {
        ListView list = open(home, new UserListDialog()).getView().findViewById(R.id.usrlistview);
        assertTrue(waitFor(() -> list.getChildCount() == 2, 5000));
        return list;
    }

    @Test
    public void usersListShowsOwnUsersFiltersAndTotals() throws Exception {
        ListView list = users(home(""));
        // The fetch must have gone to port 8765 with the query "=&=" followed by ME, built from
        // the empty keys and the requester's number.
        assertTrue(server.requests().stream().anyMatch(r -> r.port() == 8765 && ("=&=" + ME).equals(r.query())));
        // getRootView climbs from the list to the dialog's root, where the filter and total views
        // live.
        View row = list.getChildAt(0), dialog = list.getRootView();
        assertEquals(ME, ((TextView) row.findViewById(R.id.name)).getText().toString());
        TextView total = dialog.findViewById(R.id.total_bal_txt);
        assertTrue(waitFor(() -> total.getText().toString().equals("3,400,000,000"), 3000)); // the "" values summed
        EditText filter = dialog.findViewById(R.id.filterEditText);
        // "999" matches no row, and the adapter count drops at once; the total is awaited instead
        // because it is computed on another thread.
        filter.setText("999");
        assertEquals(0, list.getAdapter().getCount());
        assertTrue(waitFor(() -> total.getText().toString().isEmpty(), 3000)); // no total for no users
        // "0170" matches both rows again.
        filter.setText("0170");
        assertEquals(2, list.getAdapter().getCount());
    }

    // The list is closed while a totals thread waits its turn: that thread finds no screen, and stops without a crash.
    @Test
    public void totalsThatFinishAfterTheListClosesAreDropped() throws Exception {
        Activity home = home("");
        View dialog = users(home).getRootView();
        UserListDialog users = shownDialog(home, UserListDialog.class);
        // Uncaught exceptions from threads without their own handler land in this list instead of
        // going unseen; the old handler is restored in finally so later tests keep it.
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            // Threads alive before the filter change, so that the totals thread it starts can be
            // picked out afterwards.
            Set<Thread> running = Thread.getAllStackTraces().keySet();
            synchronized (users) { // the totals are computed under the dialog's lock
                ((EditText) dialog.findViewById(R.id.filterEditText)).setText("0170");
                // The filter change starts the totals thread, which blocks on the dialog's monitor
                // held here, so the close is processed before that thread can run.
                dialog.findViewById(R.id.closeBtn).performClick();
                // Idling inside the block lets the dismissal finish before the lock is released.
                ShadowLooper.idleMainLooper();
            }
            // Each new thread with a default "Thread-" name is joined for up to three seconds, so
            // the totals thread runs to its end against the closed list before the checks.
            for (Thread thread : Thread.getAllStackTraces().keySet())
                if (!running.contains(thread) && thread.getName().startsWith("Thread-")) thread.join(3000);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
        assertNull(shownDialog(home, UserListDialog.class));
        assertEquals(List.of(), crashes);
    }

    @Test
    public void manageTransfersAndTheListRefreshes() throws Exception {
        Activity home = home("");
        ListView list = users(home);
        // Counts before the transfer, so the checks below measure only what the transfer adds.
        long fetches = count("GET", 8765), posts = count("POST", 8766);
        // The second row's manage button opens the transfer dialog above the list.
        list.getChildAt(1).findViewById(R.id.manage_balance).performClick();
        View view = shownDialog(home, BalanceTransferDialog.class).getView();
        // the user's number and the requester's share the key "": the requester's arrives
        assertEquals(ME, ((EditText) view.findViewById(R.id.transfer_number)).getText().toString());
        ((EditText) view.findViewById(R.id.transfer_amount)).setText("50");
        store(""); // the internet mode
        view.findViewById(R.id.transfer_send).performClick();
        // The list dialog underneath stays shown; its progress bar is taken now so the refresh can
        // be watched.
        View progress = shownDialog(home, UserListDialog.class).getView().findViewById(R.id.progressBar);
        // the refresh is fetched and shown: its progress bar goes once the new list is in
        assertTrue(waitFor(() -> shownDialog(home, BalanceTransferDialog.class) == null && count("GET", 8765) > fetches
                && progress.getVisibility() == View.GONE, 5000));
        // Exactly one POST to port 8766 for the one send.
        assertEquals(posts + 1, count("POST", 8766));
        // The toast carries a view, so its visible texts are searched rather than a plain toast
        // text.
        assertTrue(texts(ShadowToast.getLatestToast().getView()).contains("Request sent"));
    }

    @Test
    public void transferRefusesEmptyAmountAndOtherModes() throws Exception {
        Activity home = home("");
        // Opened directly on home, without the user list beneath it.
        View view = open(home, new BalanceTransferDialog()).getView();
        long posts = count("POST", 8766);
        // With the amount empty the send is refused by a plain-text toast once the looper runs.
        view.findViewById(R.id.transfer_send).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Enter the number and the amount", ShadowToast.getTextOfLatestToast());
        ((EditText) view.findViewById(R.id.transfer_amount)).setText("50");
        view.findViewById(R.id.transfer_send).performClick(); // the stored mode is the number: neither internet nor SMS
        // The failure toast carries a view; the null check guards against a latest toast that has
        // none while waitFor polls.
        assertTrue(waitFor(() -> ShadowToast.getLatestToast().getView() != null
                && texts(ShadowToast.getLatestToast().getView()).contains("Request failed"), 3000));
        // The refused send posted nothing, and the dialog stays open for another try.
        assertEquals(posts, count("POST", 8766));
        assertNotNull(shownDialog(home, BalanceTransferDialog.class));
    }

    @Test
    public void registrationIsRefusedAndSendsNothing() throws Exception {
        View view = open(home(""), new RegistrationDialog()).getView();
        assertEquals(0, ((Spinner) view.findViewById(R.id.levelSpinner)).getCount()); // no plan is the stored number
        long posts = count("POST", 8766);
        view.findViewById(R.id.add_new).performClick(); // empty number
        ShadowLooper.idleMainLooper();
        // The refusal toast's text is empty; the reset that follows keeps the next check from
        // seeing this same toast.
        assertEquals("", ShadowToast.getTextOfLatestToast());
        ((EditText) view.findViewById(R.id.number)).setText("01811111111");
        ShadowToast.reset();
        view.findViewById(R.id.add_new).performClick(); // the balance check cannot parse the session's "" value
        ShadowLooper.idleMainLooper();
        assertEquals("", ShadowToast.getTextOfLatestToast());
        // Neither refused attempt reached port 8766.
        assertEquals(posts, count("POST", 8766));
    }

    @Test
    public void registrationChecksTheAccount() throws Exception {
        // With the stored value "disabled", opening registration shows a refusal toast and leaves
        // no dialog shown.
        Activity home = home("disabled");
        open(home, new RegistrationDialog());
        assertEquals("Your account may not register new users", ShadowToast.getTextOfLatestToast());
        assertNull(shownDialog(home, RegistrationDialog.class));
        store(""); // as the sign-in leaves it: five empty levels, and choosing one cannot parse ""
        LaunchActivity.sessionData.put("", "");
        // Here the exception escapes open itself, so a throw is asserted rather than a toast.
        assertThrows(NumberFormatException.class, () -> open(home, new RegistrationDialog()));
    }
}
