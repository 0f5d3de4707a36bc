/*
 * Robolectric tests of the home screen's videos list and About link, the settings-driven web-page
 * button, and the ad banner on the banking screen. They borrow a HomeMenuTest instance for its
 * home() helper, which builds LaunchActivity from one stored value, and call that instance's
 * tearDown to destroy the activity after each test. Private LaunchActivity methods are reached by
 * reflection, and web-view errors are fed in through a proxied request.
 */
package sam.technology.dtuserapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ironsource.mediationsdk.IronSourceBannerLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;

import javax.imageio.ImageIO;

import app.dialogs.VideosDialog;
import app.dialogs.WebPageDialog;
import sam.technology.mytcomuserapp.R;

/** The home screen's videos list and About link, the dynamic web-page button, and the ad stand-in (jobs 17, 20, 24). */
@RunWith(RobolectricTestRunner.class)
public class HomeExtrasTest {
    /**
     * Used only as a helper: its home field holds the last controller its home() built, which its
     * tearDown destroys.
     */
    private final HomeMenuTest screens = new HomeMenuTest();

    @Before
    public void setUp() {
        AppHarness.resetAppState();
    }

    @After
    public void tearDown() {
        screens.tearDown();
    }

    @Test
    public void videosListOpensTheTappedLinkAndAboutOpensItsLink() {
        LaunchActivity activity = screens.home("01700000000");
        View videos = activity.findViewById(R.id.videosButton);
        // With no offer items, the videos button shows an empty toast and no dialog.
        ShadowToast.reset();
        videos.performClick();
        assertEquals("", ShadowToast.getTextOfLatestToast());
        assertNull(AppHarness.shownDialog(activity, VideosDialog.class));

        // A single offer item, its link under the empty key, becomes the list's only row.
        HashMap<String, Object> video = new HashMap<>();
        video.put("", "https://videos.example/watch/1");
        LaunchActivity.offerItems.add(video);
        videos.performClick();
        VideosDialog dialog = AppHarness.shownDialog(activity, VideosDialog.class);
        ListView list = dialog.getView().findViewById(R.id.videos_list);
        // Row 0 is built straight from the adapter, so its text can be read without a layout pass.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("https://videos.example/watch/1", ((TextView) row.findViewById(android.R.id.text1)).getText());
        // Tapping the row starts ACTION_VIEW on the link.
        list.performItemClick(row, 0, 0);
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(Uri.parse("https://videos.example/watch/1"), open.getData());

        // About starts an intent whose action is empty and whose data is the empty Uri.
        activity.findViewById(R.id.aboutUsButton).performClick();
        Intent about = shadowOf(activity).getNextStartedActivity();
        assertEquals("", about.getAction());
        assertEquals(Uri.parse(""), about.getData());
    }

    @Test
    public void dynamicButtonFollowsSettingsAndOpensTheWebPage() throws Exception {
        LaunchActivity activity = screens.home("01700000000");
        View button = activity.findViewById(R.id.dynamicButton);
        // The settings fetch asks for the hidden URL "", which OkHttp refuses: the button is never refreshed by it.
        Method fetchSettings = LaunchActivity.class.getDeclaredMethod("fetchSettings", LaunchActivity.class);
        fetchSettings.setAccessible(true);
        // fetchSettings is static, so it is invoked with a null target; reflection wraps the
        // refusal in InvocationTargetException, and its cause must be IllegalArgumentException.
        Throwable refused = assertThrows(InvocationTargetException.class, () -> fetchSettings.invoke(null, activity)).getCause();
        assertTrue(refused instanceof IllegalArgumentException);
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, button.getVisibility());

        // A real 4×4 PNG on disk gives a file Uri that can be loaded, serving as the button's
        // label, its background image and the page to open.
        File icon = File.createTempFile("page", ".png");
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", icon);
        String page = Uri.fromFile(icon).toString();
        // refreshDynamicButton reads the page from settingsMap under the empty key; the button
        // shows only after background work, so waitFor polls for up to five seconds.
        LaunchActivity.settingsMap.put("", page);
        Method refresh = LaunchActivity.class.getDeclaredMethod("refreshDynamicButton");
        refresh.setAccessible(true);
        refresh.invoke(activity);
        assertTrue(AppHarness.waitFor(() -> button.getVisibility() == View.VISIBLE, 5000));
        assertEquals(page, ((TextView) button.findViewById(R.id.name)).getText().toString());
        // The background image from the same file becomes visible too.
        assertTrue(AppHarness.waitFor(() ->
                activity.findViewById(R.id.dynamicBackgroundImage).getVisibility() == View.VISIBLE, 5000));

        // Tapping opens WebPageDialog, titled with the page and loading it.
        button.performClick();
        WebPageDialog dialog = AppHarness.shownDialog(activity, WebPageDialog.class);
        assertEquals(page, ((TextView) dialog.getView().findViewById(R.id.titleFull)).getText().toString());
        WebView web = dialog.getView().findViewById(R.id.contentWebView);
        assertEquals(page, shadowOf(web).getLastLoadedUrl());
        // a picture of the page that fails to load leaves the page open
        WebResourceRequest picture = (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) -> method.getName().equals("isForMainFrame") ? false : null);
        // The proxy reports a sub-resource request (isForMainFrame false) and returns null for any
        // other call; the error argument is null as well.
        shadowOf(web).getWebViewClient().onReceivedError(web, picture, null);
        ShadowLooper.idleMainLooper();
        // The same dialog stays shown and no toast appeared.
        assertEquals(dialog, AppHarness.shownDialog(activity, WebPageDialog.class));
        assertNull(ShadowToast.getLatestToast());

        // An empty setting hides the button again once the looper runs.
        LaunchActivity.settingsMap.put("", "");
        refresh.invoke(activity);
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, button.getVisibility());
    }

    @Test
    public void adsReportNoFillAndTheFormStillWorks() {
        // Cleared first, so the count below sees only this test's log entries.
        ShadowLog.clear();
        // MobileBankingActivity reads LaunchActivity.prefs, which the reset cleared.
        LaunchActivity.prefs = HomeMenuTest.stored();
        ActivityController<MobileBankingActivity> controller = Robolectric.buildActivity(MobileBankingActivity.class).setup();
        MobileBankingActivity banking = controller.get();
        ShadowLooper.idleMainLooper();
        FrameLayout container = banking.findViewById(R.id.bannerContainer);
        // The container's first child is the IronSource banner layout.
        assertTrue(container.getChildAt(0) instanceof IronSourceBannerLayout);
        // The banner and the interstitial listener each log the failed load under the tag "" + error code.
        long failures = ShadowLog.getLogs().stream()
                .filter(log -> log.type == Log.DEBUG && log.tag.equals("1") && log.msg.startsWith("No fill")).count();
        // Exactly two DEBUG entries tagged "1" whose message starts with "No fill".
        assertEquals(2, failures);

        ((EditText) banking.findViewById(R.id.mobile_number)).setText("01700000000");
        // Typing a number leaves the warning invisible, so the form works with no ad filled.
        assertEquals(View.INVISIBLE, banking.findViewById(R.id.mobile_number_warning).getVisibility());
        // Not built through screens, so its tearDown would not destroy it.
        controller.destroy();
    }
}
