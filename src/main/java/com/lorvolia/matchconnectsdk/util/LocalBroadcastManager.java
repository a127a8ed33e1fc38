/*
 * Process-local publish and subscribe between the SDK and its Activity. There is one shared
 * instance per application Context. Receivers are kept in a map with their filters, and
 * sendBroadcast posts each delivery to the main looper, where it matches the intent's action
 * against a copy of that map.
 */
package com.lorvolia.matchconnectsdk.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Broadcasts between the SDK and MatchConnectActivity inside this process, delivered on the main thread.
 */
public class LocalBroadcastManager {

    private static LocalBroadcastManager instance;

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Insertion order gives delivery order. Registering the same receiver again keeps only its
     * latest filter.
     */
    private final Map<BroadcastReceiver, IntentFilter> receivers = new LinkedHashMap<BroadcastReceiver, IntentFilter>();

    private LocalBroadcastManager(Context context) {
        this.context = context;
    }

    /** @return the application's manager; a new application gets a new one. */
    public static synchronized LocalBroadcastManager getInstance(Context context) {
        Context application = context.getApplicationContext();
        // When the application Context differs, a new manager replaces the old one, and receivers
        // registered with the old one no longer get broadcasts.
        if (instance == null || instance.context != application) {
            instance = new LocalBroadcastManager(application);
        }
        return instance;
    }

    public synchronized void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        receivers.put(receiver, filter);
    }

    public synchronized void unregisterReceiver(BroadcastReceiver receiver) {
        receivers.remove(receiver);
    }

    /** Hands the intent, on the main thread, to the receivers registered for its action then. */
    public void sendBroadcast(final Intent intent) {
        // Delivery is always posted, even from the main thread, so the sender returns before any
        // receiver runs.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Map<BroadcastReceiver, IntentFilter> registered;
                // Copying under the lock lets receivers register or unregister during delivery
                // without breaking the loop. A receiver added after the copy misses this intent.
                synchronized (LocalBroadcastManager.this) {
                    registered = new LinkedHashMap<BroadcastReceiver, IntentFilter>(receivers);
                }
                for (Map.Entry<BroadcastReceiver, IntentFilter> entry : registered.entrySet()) {
                    // Only the action is matched; data and categories are not checked.
                    if (entry.getValue().matchAction(intent.getAction())) {
                        entry.getKey().onReceive(context, intent);
                    }
                }
            }
        });
    }
}
