/*
 * An Executor that runs each command on the main looper by posting it to the shared handler, which
 * other code, such as FollowApi, also posts to directly.
 */
package com.garralix.android.util;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;

import java.util.concurrent.Executor;

public class MainThread implements Executor {
    public static final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public void execute(@NonNull Runnable command) {
        handler.post(command);
    }
}
