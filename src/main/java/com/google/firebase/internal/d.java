/*
 * Value object around one nullable string: equality and hash depend on that string alone, two null
 * strings count as equal, and toString shows the string under the label token.
 */
package com.google.firebase.internal;

import android.support.annotation.Nullable;

import com.google.android.gms.common.internal.Objects;

import java.util.Arrays;

public final class d {
    private String a;

    public d(@Nullable String a) {
        this.a = a;
    }

    @Override
    public final boolean equals(Object obj) {
        boolean result = false;
        if (!(obj instanceof d)) {
            return false;
        }
        d other = (d) obj;
        if (Objects.equal(this.a, other.a)) {
            result = true;
        }
        return result;
    }

    @Override
    public final int hashCode() {
        // Hashing a one-element array stays consistent with equals and accepts a null string.
        return Arrays.hashCode(new Object[]{this.a});
    }

    @Override
    public final String toString() {
        return Objects.toStringHelper(this).add("token", this.a).toString();
    }
}
