/*
 * Receives byte counts and a whole percent as a response body is read.
 */
package com.garralix.android.http;

public interface ProgressCallback {
    void onProgress(long progress, long total);
    void onPercent(int percent);
}
