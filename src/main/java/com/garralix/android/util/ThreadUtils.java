/*
 * Tells whether the current thread is the main thread, and sleeps only when it is not.
 */
package com.garralix.android.util;

import android.os.Looper;

public class ThreadUtils {

    public static boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * Returns at once on the main thread. If the sleep is interrupted, the interrupt flag is set
     * again before the exception is logged.
     */
    public static void sleepOffMainThread(long millis) {
        if (!isMainThread()) {
            try {
                Thread.sleep(millis);
            } catch (Exception ex) {
                if (ex instanceof InterruptedException) {
                    Thread.currentThread().interrupt();
                }
                CrashReporter.logException(ex);
            }
        }
    }

}
