/*
 * Two smoke tests: the manifest's launch intent for the app package resolves to LoginActivity,
 * which builds with its login button; and LaunchActivity builds without any intent.
 */
package sam.technology.dtuserapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.content.pm.PackageManager;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launcherFromManifestStarts() throws Exception {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        // The application id is the mytcomuserapp one, matching the R class, not this test
        // package.
        Intent launch = pm.getLaunchIntentForPackage("sam.technology.mytcomuserapp");
        assertNotNull(launch);
        assertEquals(LoginActivity.class.getName(), launch.getComponent().getClassName());
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
        // Runs the startup work posted to the main looper, so any exception it throws fails the
        // test.
        ShadowLooper.idleMainLooper();
        assertNotNull(activity.findViewById(sam.technology.mytcomuserapp.R.id.loginButton));
    }

    @Test
    public void homeScreenStarts() {
        LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        assertNotNull(activity.getWindow().getDecorView());
    }
}
