/*
 * Generic one-method callback that hands back a single result value of type T.
 */
package com.garralix.android.views.callbacks;

public interface ValueCallback<T> {
    void onResult(T t);
}
