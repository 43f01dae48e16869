/*
 * Registers and unregisters receivers on the process-wide LocalBroadcastManager, so these
 * broadcasts never leave the app.
 */
package com.melvodor.libnakamap.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Broadcasts inside the app's process (an invalid token, a refreshed group list...).
 */
public class NakamapBroadcastManager {

    private NakamapBroadcastManager() {}

    public static LocalBroadcastManager getInstance(Context context) {
        return LocalBroadcastManager.getInstance(context);
    }

    public static void registerLocalReceiver(Context context, BroadcastReceiver receiver, String... actions) {
        // One filter carries all the given actions, so a receiver for "a" and "b" gets both
        // through one registration.
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        getInstance(context).registerReceiver(receiver, filter);
    }

    public static void unregisterLocalReceiver(Context context, BroadcastReceiver receiver) {
        // This must get the same receiver object that was registered.
        getInstance(context).unregisterReceiver(receiver);
    }
}
