/*
 * Relays logout and login broadcasts to one listener while registered. start registers the
 * anonymous receiver through BroadcastManagerHelper, each callback forwards to whatever listener
 * is set at that moment, and stop unregisters the receiver from the same activity. The listener
 * can be swapped or cleared at any time, because it is read again on each broadcast.
 */
package com.garralix.android.util;

import android.app.Activity;
import android.content.Intent;

/**
 * Tells a screen when the signed-in session ends (logout) and when one starts again (login),
 * from the app's own user broadcasts, between start and stop.
 */
public class SessionWatcher {

    public interface SessionWatcherListener {
        void onSessionExpired();

        void onSessionResumed();
    }

    private final Activity activity;
    private SessionWatcherListener listener;

    private final BroadcastManagerHelper.ActionReceiver receiver = new BroadcastManagerHelper.ActionReceiver(
            "com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_USER_LOGOUT",
            "com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_USER_AUTHENTICATED") {
        @Override
        public void onUserLogout(Intent intent) {
            // A broadcast that arrives before setListener, or after the listener is cleared with
            // null, is dropped without any effect.
            if (listener != null) {
                listener.onSessionExpired();
            }
        }

        @Override
        public void onUserAuthenticated(Intent intent) {
            if (listener != null) {
                listener.onSessionResumed();
            }
        }
    };

    public SessionWatcher(Activity activity) {
        this.activity = activity;
    }

    public void setListener(SessionWatcherListener listener) {
        this.listener = listener;
    }

    public void start() {
        BroadcastManagerHelper.registerReceiver(activity, receiver, receiver.getActions());
    }

    public void stop() {
        BroadcastManagerHelper.unregisterReceiver(activity, receiver);
    }
}
