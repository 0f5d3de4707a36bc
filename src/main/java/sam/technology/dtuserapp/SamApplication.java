/*
 * Keeps the application context in a static field from onCreate on, for code that has no context
 * of its own; getAppContext returns null before then.
 */
package sam.technology.dtuserapp;

import android.app.Application;
import android.content.Context;

import sam.technology.mytcomuserapp.R;

public class SamApplication extends Application {
    private static Context appContext;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
    }

    public static Context getAppContext() {
        return appContext;
    }

    /**
     * Reads the server_url string resource through that context.
     */
    public static String getServerUrl() {
        return getAppContext().getString(R.string.server_url);
    }
}
