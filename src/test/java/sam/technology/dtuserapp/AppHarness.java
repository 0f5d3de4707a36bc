package sam.technology.dtuserapp;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;

import server.BackendServer;

/** Shared by the tests: the backend stand-in, waiting for background work, and finding what a screen shows. */
public final class AppHarness {
    private AppHarness() {
    }

    /** Starts the stand-in with the given JSON tree; stop it in @After (a stop takes a few seconds). */
    public static BackendServer startServer(String json) throws Exception {
        return BackendServer.start(json);
    }

    /** The app keeps its state in static fields, which outlive a Robolectric test: reset them. */
    public static void resetAppState() {
        LaunchActivity.sessionData = new HashMap<>();
        LaunchActivity.historyItems = new ArrayList<>();
        LaunchActivity.offerItems = new ArrayList<>();
        LaunchActivity.settingsMap = new HashMap<>();
        LaunchActivity.loggedIn = false;
        LaunchActivity.realtimeActive = false;
        LaunchActivity.userPhone = "";
        LaunchActivity.prefs = null;
    }

    /** Runs the main looper until the condition holds or the time is up; returns the condition. */
    public static boolean waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            Thread.sleep(20);
        }
    }

    /** The texts of the visible TextViews (buttons included) under the view, in layout order. */
    public static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView text && text.getText().length() > 0) out.add(text.getText().toString());
        if (view instanceof ViewGroup group)
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
    }

    /** The first visible view under root whose text equals the given text, or null. */
    public static View viewWithText(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) return null;
        if (root instanceof TextView view && text.contentEquals(view.getText())) return root;
        if (root instanceof ViewGroup group)
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = viewWithText(group.getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    /** The dialog fragment of the given class that the activity shows now, or null. */
    @SuppressWarnings({"deprecation", "unchecked"})
    public static <T extends DialogFragment> T shownDialog(Activity activity, Class<T> type) {
        activity.getFragmentManager().executePendingTransactions();
        for (Fragment fragment : activity.getFragmentManager().getFragments())
            if (type.isInstance(fragment) && fragment.isAdded()) return (T) fragment;
        return null;
    }
}
