package app.dialogs;

import static sam.technology.dtuserapp.AppHarness.*;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;

import org.junit.*;
import org.robolectric.*;
import org.robolectric.shadows.ShadowLooper;

import okhttp3.*;
import sam.technology.dtuserapp.LaunchActivity;
import server.BackendServer;

/** What the dialog tests share: the stand-in (users of ME at its root) and the signed-in home screen. */
public abstract class SignedIn {
    static final String ME = "01700000000";
    static BackendServer server;

    @BeforeClass
    public static void up() throws Exception {
        server = startServer("{\"01800000000\":{\"\":\"" + ME + "\"},\"01900000000\":{\"\":\"" + ME + "\"},"
                + "\"01600000000\":{\"\":\"01500000000\"}}");
    }

    @AfterClass
    public static void down() {
        server.stop();
    }

    static void store(String value) {
        RuntimeEnvironment.getApplication().getSharedPreferences("", Context.MODE_PRIVATE).edit().putString("", value).commit();
    }

    /** The home screen after a sign-in (number stored), session live. */
    static Activity home(Object session) {
        resetAppState();
        store(ME);
        Activity home = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        LaunchActivity.loggedIn = LaunchActivity.realtimeActive = true;
        LaunchActivity.sessionData.put("", session);
        return home;
    }

    /** Shows the dialog with the arguments LaunchActivity's menu gives it. */
    static <T extends DialogFragment> T open(Activity home, T dialog) throws Exception {
        Bundle args = new Bundle();
        args.putString("", LaunchActivity.userPhone);
        dialog.setArguments(args);
        dialog.show(home.getFragmentManager(), "");
        ShadowLooper.idleMainLooper();
        return dialog;
    }

    static long count(String method, int port) {
        return server.requests().stream().filter(r -> r.method().equals(method) && r.port() == port).count();
    }

    /** Sets /userapp, which the request server lists for statements and offers. */
    static void entries(String json) throws Exception {
        new OkHttpClient().newCall(new Request.Builder().url("http://127.0.0.1:8765/userapp.json")
                .put(RequestBody.create(json, null)).build()).execute().close();
    }

    static int shown(android.view.View view, int list) {
        return ((androidx.recyclerview.widget.RecyclerView) view.findViewById(list)).getAdapter().getItemCount();
    }

    /** The query of the last request, if it went to /userapp/. */
    static String lastQuery() {
        int last = server.requests().size() - 1;
        return last < 0 || !server.requests().get(last).path().equals("/userapp/") ? null : server.requests().get(last).query();
    }
}
