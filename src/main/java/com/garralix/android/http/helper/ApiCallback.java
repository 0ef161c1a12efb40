package com.garralix.android.http.helper;

/**
 * submit calls these on the worker thread, and enqueue passes them on through dispatcher.
 */
public interface ApiCallback {
    void onSuccess(ApiResponse response);
    void onError(ApiResponse response);
    void onStart(ApiRequest request);
}
