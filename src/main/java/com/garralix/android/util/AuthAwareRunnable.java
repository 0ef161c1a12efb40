package com.garralix.android.util;

/**
 * Picks onLoggedIn or onLoggedOut from the session state at the moment run is called.
 */
public class AuthAwareRunnable implements Runnable {

    @Override
    public void run() {
        if (SessionManager.getInstance().isLoggedIn()) {
            onLoggedIn();
        } else {
            onLoggedOut();
        }
    }

    public void onLoggedOut() {
        //to be overriden if needed
    }

    public void onLoggedIn() {
        //to be overriden if needed
    }

}
