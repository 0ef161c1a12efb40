/*
 * Gives empty implementations of both progress methods, so a subclass overrides only the one it
 * needs.
 */
package com.garralix.android.http;

public abstract class ProgressListenerAdapter implements ProgressListener {

    @Override
    public void onProgress(long progress, long total) {

    }

    @Override
    public void onPercent(int percent) {

    }
}
