/*
 * Keeps one process-wide instance: a(Context) stores it on the first call and returns the stored
 * one after that, a() returns null until then, and the other methods do nothing or return an empty
 * set.
 */
package com.google.firebase.internal;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

public final class c {
    private static final AtomicReference<c> a = new AtomicReference<>();

    private c(Context context) {
    }

    @Nullable
    public static c a() {
        return a.get();
    }

    public static c a(Context context) {
        // The swap only succeeds while the reference is empty, so concurrent first callers end up
        // sharing one instance.
        a.compareAndSet(null, new c(context));
        return a.get();
    }

    public static void a(@NonNull com.google.firebase.FirebaseApp app) {
    }

    public static Set<String> b() {
        return Collections.emptySet();
    }
}
