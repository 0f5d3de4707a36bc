/*
 * Runs the app against BackendServer under Robolectric with native graphics. Between steps it runs
 * the main looper in real time so that backend replies can arrive. show dumps each screen as text
 * and a PNG, and the finally block stops the server on every path, including the early return.
 */
package sam.technology.dtuserapp;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Path;

import sam.technology.mytcomuserapp.R;
import server.BackendServer;

/**
 * The start command (README): starts the backend stand-in with the example data, starts the launcher activity
 * under Robolectric, prints the screen's text and writes target/start-login.png; then signs in with the example
 * account (-Dnumber, -Dpassword) and shows the home screen the same way, and emits a push event through the
 * stand-in. Not part of the test run (its name matches no test pattern).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        // The data file comes from the system property data, or the example file if that property
        // is not set.
        BackendServer server = BackendServer.start(Path.of(System.getProperty("data", "stubs/server/example-data.json")));
        try {
            // The manifest's launch intent is passed in so the screen gets the intent a launcher
            // would send; the activity class is fixed as LoginActivity, which StartTest checks is
            // the launcher entry.
            Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
            Activity login = Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
            settle(1500);
            show(login, "start-login.png");

            ((EditText) login.findViewById(R.id.number)).setText(System.getProperty("number", "01700000000"));
            ((EditText) login.findViewById(R.id.password)).setText(System.getProperty("password", "1234"));
            login.findViewById(R.id.loginButton).performClick();
            settle(3000);
            // Null if the click started no activity within the 3 s wait, such as after a failed
            // sign-in. The screen is then saved under its own name and the run ends, and the
            // finally block still stops the server.
            Intent next = Shadows.shadowOf(login).getNextStartedActivity();
            if (next == null) {
                System.out.println("== Sign-in did not open the home screen");
                show(login, "start-login-after.png");
                return;
            }
            Activity home = Robolectric.buildActivity(LaunchActivity.class, next).setup().get();
            settle(3000);
            show(home, "start-home.png");

            System.out.println("== Emitting a push event through the stand-in");
            server.emit("", "{}");
            // Runs the looper again so the app can react to the pushed event.
            settle(3000);
        } finally {
            server.stop();
        }
    }

    /**
     * Until the wall-clock deadline, each pass runs every task queued on the main looper and then
     * sleeps 50 ms, so work posted from background threads is picked up; settle(3000) makes about
     * 60 passes.
     */
    private static void settle(long millis) throws InterruptedException {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(50))
            ShadowLooper.idleMainLooper();
    }

    private static void show(Activity activity, String png) throws Exception {
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + activity.getClass().getSimpleName() + " shows:");
        printText(root);
        // A view that was never laid out has width 0, and createBitmap throws for a zero size, so
        // such a view is measured and laid out at 1080x1920.
        if (root.getWidth() == 0) {
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 1080, 1920);
        }
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Written relative to the working directory; FileOutputStream throws if the target
        // directory does not exist.
        File file = new File("target", png);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== Screenshot: " + file);
    }

    /**
     * Depth-first walk that skips INVISIBLE and GONE views together with their whole subtrees.
     */
    private static void printText(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView text) {
            // An empty field prints its hint, so an empty EditText still shows what it asks for.
            CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
            if (shown != null && shown.length() > 0) System.out.println("  " + shown);
        }
        if (view instanceof ViewGroup group)
            for (int i = 0; i < group.getChildCount(); i++) printText(group.getChildAt(i));
    }
}
