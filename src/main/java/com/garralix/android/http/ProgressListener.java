/*
 * Receives byte counts and a whole percent as a request body is written.
 */
package com.garralix.android.http;

public interface ProgressListener {
    void onProgress(long progress, long total);
    void onPercent(int percent);
}
