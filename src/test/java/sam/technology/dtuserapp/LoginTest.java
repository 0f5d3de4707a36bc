/*
 * Drives the login screen against a BackendServer that holds two account records, each with
 * password "1234". open waits for the input panel to appear. signIn fills both fields and presses
 * either the login or the offline button. received and the request log show which calls reached
 * the server, and toastColor tells one toast from another by its background. Results are read from
 * LaunchActivity's static flags, the next started intent and the stored preferences.
 */
package sam.technology.dtuserapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static sam.technology.dtuserapp.AppHarness.*;

import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import sam.technology.mytcomuserapp.R;
import server.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private static BackendServer server;

    @BeforeClass
    public static void up() throws Exception {
        server = startServer("{\"01700000000\":{\"\":\"1234\"},\"01800000000\":{\"\":\"1234\"}}");
    }

    @AfterClass
    public static void down() {
        server.stop();
    }

    @Before
    public void reset() {
        resetAppState();
    }

    private static LoginActivity open() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The input panel appears only after the screen's startup work, so typing before it is
        // visible could be lost.
        assertTrue(waitFor(() -> login.findViewById(R.id.userInteractionLinear).getVisibility() == View.VISIBLE, 3000));
        return login;
    }

    private static void signIn(LoginActivity login, String number, String password, int button) {
        ((TextView) login.findViewById(R.id.number)).setText(number);
        ((TextView) login.findViewById(R.id.password)).setText(password);
        // The same fields serve both sign-in buttons, so the button id picks the path under test.
        login.findViewById(button).performClick();
    }

    private static boolean received(String method, String path) {
        return server.requests().stream().anyMatch(r -> r.method().equals(method) && r.path().equals(path));
    }

    private static int toastColor() {
        // Each toast kind has its own rounded background, and its colour is the cheapest way to
        // tell them apart.
        return ((GradientDrawable) ShadowToast.getLatestToast().getView().getBackground()).getColor().getDefaultColor();
    }

    @Test
    public void signInChecksPasswordAgainstAccountRecordAndSendsDevice() throws Exception {
        LoginActivity login = open();
        signIn(login, "01700000000", "1234", R.id.loginButton);
        // Sign-in runs off the main thread, so the test polls for the activity to finish instead
        // of idling the looper.
        assertTrue(waitFor(login::isFinishing, 5000));
        assertEquals(LaunchActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertTrue(LaunchActivity.loggedIn);
        // The account record fetched with GET /number is kept as the session data after the
        // password matched.
        assertEquals(Map.of("", "1234"), LaunchActivity.sessionData);
        assertTrue(received("GET", "/01700000000"));
        // After sign-in the app sends a PATCH to the same record with a one-field body holding
        // "robolectric", the device value under this runner.
        assertTrue(waitFor(() -> server.requests().stream().anyMatch(r -> r.method().equals("PATCH")
                && r.path().equals("/01700000000") && r.body().equals("{\"\":\"robolectric\"}")), 5000));
    }

    @Test
    public void wrongPasswordAndUnknownNumberAreRefused() throws Exception {
        LoginActivity login = open();
        signIn(login, "01700000000", "9999", R.id.loginButton);
        assertTrue(waitFor(() -> ShadowToast.shownToastCount() == 1
                && login.findViewById(R.id.loginButton).getVisibility() == View.VISIBLE, 5000));
        // A wrong password gives a toast with opaque colour 0xFFE53935, leaves loggedIn false and
        // shows the button again.
        assertEquals(0xFFE53935, toastColor());
        assertFalse(LaunchActivity.loggedIn);
        assertFalse(login.isFinishing());

        signIn(login, "01999999999", "1234", R.id.loginButton);
        // An unknown number has no record, so parsing the reply fails and the toast shows the
        // exception text.
        assertTrue(waitFor(() -> ShadowToast.shownToastCount() == 2, 5000));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("org.json.JSONException"));
        assertFalse(login.isFinishing());
    }

    @Test
    public void emptyPasswordIsRefusedWithoutRequest() throws Exception {
        LoginActivity login = open();
        long before = server.requests().stream().filter(r -> r.path().equals("/01700000000")).count();
        signIn(login, "01700000000", "", R.id.loginButton);
        ShadowLooper.idleMainLooper();
        // The empty-password toast uses opaque black, unlike the red one for a wrong password.
        assertEquals(0xFF000000, toastColor());
        assertEquals(before, server.requests().stream().filter(r -> r.path().equals("/01700000000")).count());
        assertEquals(View.VISIBLE, login.findViewById(R.id.loginButton).getVisibility());
    }

    @Test
    public void demoOpensHomeAndOfflineLinkSignsIn() throws Exception {
        LoginActivity demo = open();
        demo.findViewById(R.id.goDemo).performClick();
        // Advances the main looper's clock by 100 ms so the demo's delayed step runs.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertTrue(demo.isFinishing());
        assertEquals(LaunchActivity.class.getName(), shadowOf(demo).getNextStartedActivity().getComponent().getClassName());
        // Demo mode stores an empty string under the empty key.
        assertEquals("", demo.getSharedPreferences("", 0).getString("", null));

        LoginActivity offline = open();
        assertEquals(View.VISIBLE, offline.findViewById(R.id.goOffline).getVisibility());
        // The offline button signs in with the second account and sets loggedIn just as the login
        // button does.
        signIn(offline, "01800000000", "1234", R.id.goOffline);
        assertTrue(waitFor(offline::isFinishing, 5000));
        assertTrue(LaunchActivity.loggedIn);
    }

    @Test
    public void languageToggleStoresLanguageAndRestarts() throws Exception {
        LoginActivity login = open();
        // Choosing "English" stores Language.b's name in the default preferences, then restarts
        // the login screen with a cleared task.
        viewWithText(login.findViewById(R.id.languageToggle), "English").performClick();
        assertEquals(Language.b.name(), PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getString("", null));
        assertTrue(login.isFinishing());
        Intent restart = shadowOf(login).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }
}
