package com.garralix.android.common.i18n;

/**
 * Reported when a language tag from the server has no CraftLocale.
 */
public class CraftLocaleNotFoundException extends Exception {

    public CraftLocaleNotFoundException(String message, Throwable cause) {
        super(message, cause);
    }
}
