package com.garralix.android.exception;

/**
 * Wraps an error from a path that is not expected to fail (drawing, layout, camera and player
 * callbacks), so crash reports tell these apart from ordinary failures.
 */
public class ShouldNeverHappenException extends RuntimeException {

    public ShouldNeverHappenException(String message, Throwable cause) {
        super(message, cause);
    }
}
