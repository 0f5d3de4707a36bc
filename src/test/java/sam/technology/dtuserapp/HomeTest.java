/*
 * Drives the home screen under Robolectric against one BackendServer that runs for the whole class
 * and is seeded with a small JSON tree. Before each test the app state is cleared. open then
 * writes the single stored preference value and builds the activity, and its controller is kept in
 * a field so close can destroy it. count filters the server's request log so a test can compare
 * totals before and after an action. emitUntil keeps pushing an event until its effect shows, and
 * sms with pdu hand a raw SMS-DELIVER PDU to the app's broadcast receivers.
 */
package sam.technology.dtuserapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static sam.technology.dtuserapp.AppHarness.*;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import sam.technology.mytcomuserapp.R;
import server.BackendServer;
import sliderview.HelpListView;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    /**
     * Serves three roles: the value the server returns, the value stored before opening, and,
     * through its 11 characters, the expected number of carousel items.
     */
    private static final String PHONE = "01700000000";
    private static BackendServer server;
    private ActivityController<LaunchActivity> home;

    @BeforeClass
    public static void up() throws Exception {
        // The tree's top-level value "Hello" is what remoteConfigIsFetchedStoredAndShown expects
        // to find stored after a fetch, and PHONE sits under userapp/-1.
        server = startServer("{\"\":\"Hello\",\"userapp\":{\"-1\":{\"\":\"" + PHONE + "\"}}}");
    }

    @AfterClass
    public static void down() {
        server.stop();
    }

    @Before
    public void reset() {
        resetAppState();
    }

    @After
    public void close() {
        // home stays null if a test fails before open runs, so the guard keeps close from throwing
        // and hiding the real failure.
        if (home != null) home.destroy();
    }

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("", 0);
    }

    /** Opens the home screen with the one (collapsed) stored value. */
    private LaunchActivity open(String stored) throws Exception {
        // commit writes synchronously, so the value is in place before the activity reads
        // preferences during setup.
        prefs().edit().putString("", stored).commit();
        home = Robolectric.buildActivity(LaunchActivity.class).setup();
        // Runs work the activity posted during setup, such as the dialog that
        // homeShowsStoredNameNoticeMenuAndBanners reads.
        ShadowLooper.idleMainLooper();
        return home.get();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static long count(String method, int port, String path, String query) {
        // A null query matches any query string. Callers take a count first and compare a later
        // count against it, so requests from earlier tests don't matter.
        return server.requests().stream().filter(r -> r.method().equals(method) && r.port() == port
                && r.path().equals(path) && (query == null || query.equals(r.query()))).count();
    }

    /** Emits the event until the condition holds (the app's push socket connects in the background). */
    private static boolean emitUntil(String event, String data, BooleanSupplier condition) throws Exception {
        // Up to 20 rounds of emit plus a 500 ms wait, so about ten seconds before giving up.
        for (int i = 0; i < 20; i++) {
            server.emit(event, data);
            if (waitFor(condition, 500)) return true;
        }
        return false;
    }

    @Test
    public void homeShowsStoredNameNoticeMenuAndBanners() throws Exception {
        LaunchActivity activity = open(PHONE);
        assertFalse(activity.isFinishing());
        assertEquals(PHONE, text(activity.getWindow().getDecorView(), R.id.userName));
        assertEquals(PHONE, text(activity.getWindow().getDecorView(), R.id.levelNoticeMarquee));
        assertEquals(View.GONE, activity.findViewById(R.id.userLevel).getVisibility());
        assertEquals(PHONE, text(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), R.id.content));
        GridView grid = activity.findViewById(R.id.buttonsGrid);
        // Eight menu entries. The first is labelled with the recharge activity's class name and
        // the last with "true".
        assertEquals(8, grid.getAdapter().getCount());
        assertEquals(MobileRechargeActivity.class.getName(), text(grid.getAdapter().getView(0, null, grid), R.id.name));
        assertEquals("true", text(grid.getAdapter().getView(7, null, grid), R.id.name));
        ViewGroup banner = activity.findViewById(R.id.slidingBannerLinear);
        assertEquals(View.VISIBLE, banner.getVisibility());
        // The carousel is the banner's last child, and it holds one item per character of the
        // stored value: 11 for PHONE.
        HelpListView carousel = (HelpListView) banner.getChildAt(banner.getChildCount() - 1);
        assertEquals(PHONE.length(), carousel.getChildCount());
        carousel.getChildAt(1).performClick();
        // The neutral button of the dialog opened by the tapped banner starts a view intent whose
        // data is the URI "1".
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(Uri.parse("1"), shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void remoteConfigIsFetchedStoredAndShown() throws Exception {
        LaunchActivity activity = open(PHONE);
        ViewGroup banner = activity.findViewById(R.id.slidingBannerLinear);
        long configGets = count("GET", BackendServer.DATABASE_PORT, "/", null);
        LaunchActivity.fetchConfigAsync(activity, false, 0);
        assertTrue(waitFor(() -> banner.getChildCount() == 2 && "Hello".equals(prefs().getString("", null)), 5000));
        // At least two more root GETs on the database port: one for the explicit fetch, plus at
        // least one more before the banner settles.
        assertTrue(count("GET", BackendServer.DATABASE_PORT, "/", null) >= configGets + 2);
    }

    @Test
    public void pushEventsReachTheirListeners() throws Exception {
        ViewGroup banner = open(PHONE).findViewById(R.id.slidingBannerLinear);
        long configGets = count("GET", BackendServer.DATABASE_PORT, "/", null);
        // A "userapp" push event makes the app fetch the config again, which is shown by the
        // banner growing and the GET count rising.
        assertTrue(emitUntil("userapp", "", () -> banner.getChildCount() > 1));
        assertTrue(count("GET", BackendServer.DATABASE_PORT, "/", null) > configGets);
        // An empty event name triggers a GET on the request port whose query is "=" followed by
        // the stored number.
        assertTrue(emitUntil("", "", () -> count("GET", BackendServer.REQUEST_PORT, "/userapp/", "=" + PHONE) > 0));
        // A payload that isn't JSON reaches the per-number listener and surfaces as a toast
        // carrying the parse error.
        assertTrue(emitUntil("userapp" + PHONE, "not json", () -> ShadowToast.getTextOfLatestToast() != null
                && ShadowToast.getTextOfLatestToast().contains("JSONObject")));
        // A JSON object on the same event makes the app send a DELETE to the request port.
        assertTrue(emitUntil("userapp" + PHONE, "{\"\":\"\"}", () -> count("DELETE", BackendServer.REQUEST_PORT, "/userapp/", null) > 0));
    }

    @Test
    public void homeWithoutAccountClosesButTakesSmsReplies() throws Exception {
        // With an empty stored value the activity finishes, and its name view falls back to "User
        // App".
        LaunchActivity activity = open("");
        assertTrue(activity.isFinishing());
        assertEquals("User App", text(activity.getWindow().getDecorView(), R.id.userName));
        // The receiver reads preferences when a message arrives, so storing PHONE now makes it the
        // only sender that counts.
        prefs().edit().putString("", PHONE).commit();
        sms("01811111111", "Other");
        assertEquals(1, ShadowToast.shownToastCount()); // the closing toast only
        sms(PHONE, "Balance Tk 50");
        assertEquals(2, ShadowToast.shownToastCount());
        assertNotNull(viewWithText(ShadowToast.getLatestToast().getView(), "Balance Tk 50"));
    }

    private static void sms(String from, String body) throws Exception {
        Bundle extras = new Bundle();
        // The PDU array goes under the empty key as a serializable Object[], and the broadcast
        // action is also empty.
        extras.putSerializable("", new Object[]{pdu(from, body)});
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("").putExtras(extras));
        // Idling the main looper delivers the broadcast before the toast count is checked.
        ShadowLooper.idleMainLooper();
    }

    /** A GSM SMS-DELIVER PDU: no SMSC, national number, UCS-2 text. */
    private static byte[] pdu(String from, String body) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // SMSC length 0 and first octet 4 (SMS-DELIVER). Then comes the sender's digit count: 11
        // for "01700000000".
        out.write(0);
        out.write(4);
        out.write(from.length());
        out.write(0x81);
        // An odd number of digits is padded with F, and each pair is written swapped as one hex
        // byte, so "01700000000" becomes "01700000000F" and yields 0x10, 0x07, 0x00, 0x00, 0x00,
        // 0xF0.
        String digits = from.length() % 2 == 1 ? from + "F" : from;
        for (int i = 0; i < digits.length(); i += 2)
            out.write(Integer.parseInt("" + digits.charAt(i + 1) + digits.charAt(i), 16));
        // Protocol id 0, data coding 8 (UCS-2), then a seven-byte timestamp.
        out.writeBytes(new byte[]{0, 8, 0x52, 0x21, 0x11, 0, 0, 0, 0});
        byte[] text = body.getBytes(StandardCharsets.UTF_16BE);
        // UCS-2 user data length counts octets, so "Balance Tk 50" (13 characters) gives 26.
        out.write(text.length);
        out.writeBytes(text);
        return out.toByteArray();
    }
}
