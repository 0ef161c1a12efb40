package com.garralix.android.activities;

import android.content.Intent;

/**
 * What a hosting activity passes on to the fragment that shows its content: the soft keyboard
 * coming up or going down, and connectivity changes. Each has an empty default, so a fragment
 * takes only the ones it needs.
 */
public interface ActivityCallbacks {

    /**
     * The keyboard is about to come up.
     */
    default void onKeyboardShowing() {
    }

    default void onKeyboardShown() {
    }

    default void onKeyboardHidden() {
    }

    default void onConnectivityChanged(Intent intent, boolean isConnected) {
    }
}
