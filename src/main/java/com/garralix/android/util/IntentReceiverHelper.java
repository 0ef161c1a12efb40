/*
 * Tracks network connectivity for an Activity. It seeds the current state, then registers a
 * receiver for connectivity changes that forwards each change to the callback and records the new
 * state. The owner must call unregister with the same Activity.
 */
package com.garralix.android.util;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.net.ConnectivityManager;

public class IntentReceiverHelper {

    private BroadcastReceiver receiver;

    /**
     * Stays false, and no receiver is registered, when the constructor gets a null Activity.
     */
    private boolean networkConnected = false;

    public IntentReceiverHelper(Activity base, final IntentCallback callback) {
        if (base != null) {
            networkConnected = NetworkUtils.isAnyNetworkConnected(base);
            receiver = new BroadcastManagerHelper.ActionReceiver() {
                @Override
                public void onConnectivityChange(Intent intent, boolean isConnected) {
                    // The callback runs before the flag is updated, so isNetworkConnected still
                    // returns the previous state inside onChange.
                    callback.onChange(intent, isConnected);
                    networkConnected = isConnected;
                }
            };

            BroadcastManagerHelper.registerReceiver(base, receiver,
                    ConnectivityManager.CONNECTIVITY_ACTION);
        }
    }

	public void unregister(Activity base){
        try {
            // Any exception from unregistering is logged rather than thrown.
            BroadcastManagerHelper.unregisterReceiver(base, receiver);
        } catch (Exception e) {
            CrashReporter.logException(e);
        }
	}

    public boolean isNetworkConnected() {
        return networkConnected;
    }

    public interface IntentCallback {
        public void onChange(Intent intent, boolean status);
    }
}
