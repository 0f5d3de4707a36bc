/*
 * Drives the mobile-banking, bill-pay and add-balance screens and a balance transfer, using the
 * home, hold and toast helpers from RechargeTest. home stores one JSON-list value before each
 * screen opens. hold presses the confirm button and returns 100 or -1, and toast joins the latest
 * toast's texts. The first three tests expect a send to end as failed with the request_failed
 * text. The last swaps the request server for one that always answers 500.
 */
package sam.technology.dtuserapp;

import static org.junit.Assert.*;
import static sam.technology.dtuserapp.RechargeTest.*;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;

import app.dialogs.BalanceTransferDialog;
import app.dialogs.OperatorAdapter;
import app.dialogs.ProgressDialog;
import sam.technology.mytcomuserapp.R;
import server.BackendServer;

/** Mobile banking (issue 4, job 8), bill pay (job 9), adding balance through an agent (job 18), and a refused request. */
@RunWith(RobolectricTestRunner.class)
public class PaymentsTest {
    @Before
    public void setUp() {
        AppHarness.resetAppState();
    }

    @Test
    public void bankingListsTheServicesAndReportsTheSend() throws Exception {
        home(STORED);
        MobileBankingActivity activity = Robolectric.buildActivity(MobileBankingActivity.class).setup().get();
        EditText number = activity.findViewById(R.id.mobile_number);
        // The stored JSON list doubles as the recent numbers, so its one number is the first
        // suggestion.
        assertEquals("01711111111", ((android.widget.AutoCompleteTextView) number).getAdapter().getItem(0));
        Spinner service = activity.findViewById(R.id.operatorSpinner);
        OperatorAdapter services = (OperatorAdapter) service.getAdapter();
        // The service spinner ends with the entry whose code is OperatorCodes.ROCKET.
        assertEquals(OperatorCodes.ROCKET.getCode(), services.getCode(services.getCount() - 1));
        number.setText("01911111111");
        // A full 11-digit number keeps the warning hidden without removing its space.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.mobile_number_warning).getVisibility());
        ((EditText) activity.findViewById(R.id.money_amount)).setText("500");
        assertEquals(-1, hold(activity));
        assertEquals(activity.getString(R.string.request_failed), toast());
    }

    @Test
    public void billPayShowsEachBillersNumberTypesAndReportsTheSend() throws Exception {
        home(STORED);
        BillPayActivity activity = Robolectric.buildActivity(BillPayActivity.class).setup().get();
        Spinner biller = activity.findViewById(R.id.operatorSpinner);
        View types = activity.findViewById(R.id.number_type_radioGroup), prepaid = activity.findViewById(R.id.type_prepaid),
                palli = activity.findViewById(R.id.palliPostLocal), mobile = (View) activity.findViewById(R.id.mobile).getParent();
        String[] shown = new String[4];
        // For each of the four billers, records "prepaid enabled/palli shown/mobile shown", or
        // "none/mobile shown" when the number-type group is hidden. For example, the first biller
        // gives "true/false/true".
        for (int i = 0; i < 4; i++) {
            biller.setSelection(i);
            ShadowLooper.idleMainLooper();
            shown[i] = (types.getVisibility() == View.VISIBLE ? prepaid.isEnabled() + "/" + (palli.getVisibility() == View.VISIBLE)
                    : "none") + "/" + (mobile.getVisibility() == View.VISIBLE);
        }
        assertArrayEquals(new String[]{"true/false/true", "false/true/true", "none/true", "none/false"}, shown);
        ((EditText) activity.findViewById(R.id.money_amount)).setText("300");
        // An empty bill number makes the hold end at -1 without any toast.
        assertEquals(-1, hold(activity)); // no bill number: refused without a word
        assertNull(ShadowToast.getLatestToast());
        ((EditText) activity.findViewById(R.id.bill_number)).setText("12345678");
        assertEquals(-1, hold(activity));
        assertEquals(activity.getString(R.string.request_failed), toast());
    }

    @Test
    public void addBalanceFromHomeShowsAgentsChecksFieldsAndReportsTheSend() throws Exception {
        LaunchActivity home = home(STORED);
        home.findViewById(R.id.addBalanceButton).performClick();
        AddBalanceDialog dialog = AppHarness.shownDialog(home, AddBalanceDialog.class);
        View view = dialog.getView();
        // The agent label is the string resource followed by the stored value as it is.
        assertEquals(home.getString(R.string.bkash_agent) + STORED, ((TextView) view.findViewById(R.id.bk_agent)).getText().toString());
        view.findViewById(R.id.rocket).performClick();
        // This option shows the 12-digit warning, which is why the agent number below has 12
        // digits.
        assertEquals(View.VISIBLE, view.findViewById(R.id.rocket12digitWarning).getVisibility());
        view.findViewById(R.id.send).performClick();
        ShadowLooper.idleMainLooper();
        // Sending with empty fields toasts an empty text and keeps the dialog open.
        assertEquals("", ShadowToast.getTextOfLatestToast()); // an empty field
        ((EditText) view.findViewById(R.id.agentNumber)).setText("018111111111");
        ((EditText) view.findViewById(R.id.amount)).setText("1000");
        ((EditText) view.findViewById(R.id.transactionID)).setText("TX42");
        view.findViewById(R.id.send).performClick();
        // Waits for both the failure toast and the progress dialog to go, since the send finishes
        // asynchronously.
        assertTrue(AppHarness.waitFor(() -> ShadowToast.shownToastCount() == 2 && AppHarness.shownDialog(home, ProgressDialog.class) == null, 5000));
        assertEquals(home.getString(R.string.request_failed), toast());
        // A failed send leaves the add-balance dialog open so the user can try again.
        assertNotNull(AppHarness.shownDialog(home, AddBalanceDialog.class));
    }

    // The request server answers a submitted request (here a balance transfer) with an error status: it failed.
    @Test
    public void aRequestTheServerRefusesIsReportedAsFailed() throws Exception {
        // A plain JDK server bound to the request port answers every path with status 500 and no
        // body (length -1).
        HttpServer refusing = HttpServer.create(new InetSocketAddress("127.0.0.1", BackendServer.REQUEST_PORT), 0);
        refusing.createContext("/", exchange -> {
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        refusing.start();
        try {
            LaunchActivity home = home("01700000000");
            // Both static flags are set directly so the dialog goes on to send without a real
            // sign-in.
            LaunchActivity.loggedIn = LaunchActivity.realtimeActive = true;
            BalanceTransferDialog transfer = new BalanceTransferDialog();
            Bundle args = new Bundle();
            // The dialog's argument under the empty key is the number the transfer goes to.
            args.putString("", "01800000000");
            transfer.setArguments(args);
            transfer.show(home.getFragmentManager(), "");
            ShadowLooper.idleMainLooper();
            ((EditText) transfer.getView().findViewById(R.id.transfer_amount)).setText("50");
            home.getSharedPreferences("", 0).edit().putString("", "").commit(); // the internet mode
            transfer.getView().findViewById(R.id.transfer_send).performClick();
            assertTrue(AppHarness.waitFor(() -> ShadowToast.getLatestToast() != null, 5000));
            assertEquals(home.getString(R.string.request_failed), toast());
        } finally {
            // Stopping in finally frees the request port even when an assertion fails.
            refusing.stop(0);
        }
    }
}
