/*
 * Robolectric tests of the transaction history dialog opened from the home screen's history
 * button. Each test first sets the server's entries; history() then opens the dialog and waits
 * until loading ends or a toast appears. The tests check the query sent, the title and the hidden
 * totals, the type filter, the toast for an entry that fails to parse, and that the date-range tab
 * fetches nothing until a range is chosen.
 */
package app.dialogs;

import static org.junit.Assert.*;
import static sam.technology.dtuserapp.AppHarness.*;

import android.app.*;
import android.content.DialogInterface;
import android.view.*;
import android.widget.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.time.*;

import sam.technology.mytcomuserapp.R;

/** Job 13: statements and history. Bill.fromMap needs a Boolean and a number under the one key "": no record parses. */
@RunWith(RobolectricTestRunner.class)
public class StatementsTest extends SignedIn {
    /**
     * Waits up to five seconds for either the progress bar to hide or any toast to appear, so a
     * failed load returns too.
     */
    static TransactionsDialogFragment history(String json) throws Exception {
        entries(json);
        Activity home = home("");
        home.findViewById(R.id.historyNavButton).performClick();
        TransactionsDialogFragment dialog = shownDialog(home, TransactionsDialogFragment.class);
        assertTrue(waitFor(() -> dialog.getView().findViewById(R.id.progressBar).getVisibility() == View.GONE
                || ShadowToast.shownToastCount() > 0, 5000));
        return dialog;
    }

    @Test
    public void historyButtonFetchesTodaysHistory() throws Exception {
        // The expected query is computed before and after the fetch, so a run that crosses
        // midnight still passes.
        String before = todaysQuery();
        View view = history("{}").getView();
        String after = todaysQuery(), query = lastQuery(); // after: past midnight
        assertTrue(query, before.equals(query) || after.equals(query));
        // the arguments always hold the key "": history mode, without totals
        assertEquals("Balance history", ((TextView) view.findViewById(R.id.transactionListTitle)).getText().toString());
        assertEquals(View.GONE, view.findViewById(R.id.totalListCalc).getVisibility());
        assertEquals(0, shown(view, R.id.trxListview));
        // The filter button opens an alert dialog that holds the type spinner.
        view.findViewById(R.id.filerFabIcon).performClick();
        Spinner types = ShadowAlertDialog.getLatestDialog().findViewById(R.id.typeFilter);
        assertEquals(11, types.getCount());
        assertEquals("Entry R", types.getItemAtPosition(10));
        assertEquals(0, ShadowToast.shownToastCount());
    }

    /** The history query for today: from its start, for ME, in history mode. */
    static String todaysQuery() {
        // Start of today in the device time zone, as epoch milliseconds, which is the form the
        // history request carries.
        return "=&=" + LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli() + "&=" + ME + "&=true";
    }

    @Test
    public void anEntryFailsToParseAndIsReported() throws Exception {
        View view = history("{\"-1\":{\"\":false}}").getView();
        // The failure is reported by a toast of the exception's toString, and no row is added.
        assertTrue(waitFor(() -> ShadowToast.shownToastCount() > 0, 3000));
        assertEquals("java.lang.NumberFormatException: For input string: \"false\"", ShadowToast.getTextOfLatestToast());
        assertEquals(0, shown(view, R.id.trxListview));
    }

    @Test
    public void dateRangeNeedsBothDates() throws Exception {
        TransactionsDialogFragment dialog = history("{}");
        View view = dialog.getView();
        // Baseline count of GET requests the server recorded on that port, to show that the later
        // steps add none.
        long before = count("GET", 8766);
        ((ViewGroup) view.findViewById(R.id.tabLayout)).getChildAt(1).performClick();
        // Choosing the second tab shows the date row without fetching.
        assertEquals(View.VISIBLE, view.findViewById(R.id.date_li).getVisibility());
        ShadowLooper.idleMainLooper();
        assertEquals(before, count("GET", 8766)); // no range chosen: nothing fetched
        view.findViewById(R.id.toChoose).performClick();
        DatePickerDialog picker = (DatePickerDialog) shownDialog(dialog.getActivity(), TransactionsDialogFragment.DatePickerFragment.class).getDialog();
        // DatePicker months are zero-based, so month 0 is January, which matches the expected
        // button text.
        picker.updateDate(2024, 0, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // both pickers are named "": the date chosen for "to" is kept as the "from" date
        assertEquals("2024-01-05", ((Button) view.findViewById(R.id.fromChoose)).getText().toString());
        ShadowToast.reset();
        view.findViewById(R.id.syncDate).performClick();
        ShadowLooper.idleMainLooper();
        // Sync then shows a toast with empty text and still sends no request.
        assertEquals("", ShadowToast.getTextOfLatestToast());
        assertEquals(before, count("GET", 8766));
    }
}
