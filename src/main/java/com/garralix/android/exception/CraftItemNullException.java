package com.garralix.android.exception;

/**
 * Reported when a screen is opened for a craft item that is neither passed in nor cached.
 */
public class CraftItemNullException extends RuntimeException {

    public CraftItemNullException(String message) {
        super(message);
    }
}
