/*
 * Checked exception that only wraps a detail message and a cause.
 */
package com.garralix.android.util.media;

public class MediaSourceLoadException extends Exception {
    public MediaSourceLoadException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }
}
