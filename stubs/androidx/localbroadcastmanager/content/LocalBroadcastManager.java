// Stand-in for AndroidX LocalBroadcastManager (not served as a jar): broadcasts inside this process, delivered to the
// receivers whose IntentFilter matches, on the main looper.
package androidx.localbroadcastmanager.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;

import java.util.ArrayList;

public class LocalBroadcastManager {
    private static LocalBroadcastManager instance;
    private final Context appContext;
    private final ArrayList<Pair<BroadcastReceiver, IntentFilter>> registrations = new ArrayList<>();

    private LocalBroadcastManager(Context appContext) {
        this.appContext = appContext;
    }

    // one manager per application
    public static synchronized LocalBroadcastManager getInstance(Context context) {
        // Unlike AndroidX, which keeps its first instance for the life of the process, this stub
        // builds a new manager, with no registrations, whenever it is called from another
        // application context.
        if (instance == null || instance.appContext != context.getApplicationContext())
            instance = new LocalBroadcastManager(context.getApplicationContext());
        return instance;
    }

    public synchronized void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        registrations.add(Pair.create(receiver, filter));
    }

    public synchronized void unregisterReceiver(BroadcastReceiver receiver) {
        registrations.removeIf(registration -> registration.first == receiver);
    }

    private synchronized boolean isRegistered(BroadcastReceiver receiver) {
        for (Pair<BroadcastReceiver, IntentFilter> registration : registrations)
            if (registration.first == receiver) return true;
        return false;
    }

    public boolean sendBroadcast(Intent intent) {
        final ArrayList<BroadcastReceiver> targets = new ArrayList<>();
        synchronized (this) {
            for (Pair<BroadcastReceiver, IntentFilter> registration : registrations)
                if (!targets.contains(registration.first)
                        && registration.second.match(appContext.getContentResolver(), intent, false, "LocalBroadcastManager") >= 0)
                    targets.add(registration.first);
        }
        if (targets.isEmpty()) return false;
        new Handler(Looper.getMainLooper()).post(() -> {
            for (BroadcastReceiver receiver : targets)
                if (isRegistered(receiver)) receiver.onReceive(appContext, intent);
        });
        return true;
    }
}
