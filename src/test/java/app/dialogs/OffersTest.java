package app.dialogs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static sam.technology.dtuserapp.AppHarness.*;

import android.view.*;
import android.widget.TextView;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;

import sam.technology.dtuserapp.LaunchActivity;
import sam.technology.dtuserapp.MobileRechargeActivity;
import sam.technology.mytcomuserapp.R;

/** Job 10: offers. UserRecord.fromMap needs an enum name and a number under the one key "": no offer parses. */
@RunWith(RobolectricTestRunner.class)
public class OffersTest extends SignedIn {
    static String label(View view) {
        return ((TextView) view.findViewById(R.id.selectedOperatorLabel)).getText().toString();
    }

    @Test
    public void rechargeScreenOffersReportAnOfferThatFailsToParse() throws Exception {
        entries("{\"-1\":{\"\":\"c\"}}");
        resetAppState();
        LaunchActivity.prefs = RuntimeEnvironment.getApplication().getSharedPreferences("", 0);
        MobileRechargeActivity recharge = Robolectric.buildActivity(MobileRechargeActivity.class).setup().get();
        recharge.operatorSpinner.setSelection(6);
        ShadowToast.reset();
        recharge.findViewById(R.id.check_offers_linear).performClick();
        View view = shownDialog(recharge, OfferDialogFragment.class).getView();
        assertTrue(waitFor(() -> ShadowToast.shownToastCount() > 0, 5000));
        assertEquals("java.lang.NumberFormatException: For input string: \"c\"", ShadowToast.getTextOfLatestToast());
        assertEquals("=a", lastQuery()); // no tabs: the fourth tab's offers
        assertEquals(View.GONE, view.findViewById(R.id.tabLayout).getVisibility());
        assertEquals("c", label(view)); // the recharge screen's seventh operator is offered as the first, c
        assertEquals(0, shown(view, R.id.recyclerView));
    }

    @Test
    public void menuOffersHaveTabsAndAnOperatorFilter() throws Exception {
        entries("{}");
        View view = open(home(""), new OfferDialogFragment()).getView(); // only the key "" counts
        ViewGroup tabs = view.findViewById(R.id.tabLayout);
        View progress = view.findViewById(R.id.progressBar); // shown from each fetch until its offers are in
        assertEquals(4, tabs.getChildCount());
        assertTrue(waitFor(() -> "=b".equals(lastQuery()) && progress.getVisibility() == View.GONE, 3000));
        tabs.getChildAt(2).performClick();
        assertTrue(waitFor(() -> "=d".equals(lastQuery()) && progress.getVisibility() == View.GONE, 3000));
        // the operator list opens by itself; each item map keeps its last value, the operator
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        ShadowLooper.idleMainLooper();
        assertEquals("g", label(view));
        assertEquals(0, shown(view, R.id.recyclerView));
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    // Each tab's fetch waits here until let go: the first tab's answer, let go after the third tab was chosen, is dropped.
    @Test
    public void aLateAnswerForAnEarlierTabIsDropped() throws Exception {
        entries("{}");
        OkHttpClient client = LaunchActivity.httpClient;
        CountDownLatch firstTab = new CountDownLatch(1), thirdTab = new CountDownLatch(1);
        LaunchActivity.httpClient = client.newBuilder().dispatcher(new Dispatcher()).addInterceptor(chain -> {
            try {
                ("=b".equals(chain.request().url().query()) ? firstTab : thirdTab).await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            return chain.proceed(chain.request());
        }).build();
        try {
            View view = open(home(""), new OfferDialogFragment()).getView();
            View progress = view.findViewById(R.id.progressBar);
            ((ViewGroup) view.findViewById(R.id.tabLayout)).getChildAt(2).performClick();
            firstTab.countDown();
            assertTrue(waitFor(() -> LaunchActivity.httpClient.dispatcher().runningCallsCount() == 1, 3000));
            ShadowLooper.idleMainLooper();
            assertEquals(View.VISIBLE, progress.getVisibility()); // the third tab's offers are not in yet
            thirdTab.countDown();
            assertTrue(waitFor(() -> progress.getVisibility() == View.GONE, 3000));
            assertEquals("=d", lastQuery());
        } finally {
            LaunchActivity.httpClient = client;
        }
    }
}
