/*
 * Maps animation progress onto a quintic ease-in-out curve: a slow start, a fast middle and a slow
 * finish, symmetric about the halfway point.
 */
package com.garralix.android.util;

import android.view.animation.Interpolator;

public class EaseInOutQuintInterpolator implements Interpolator {

    @Override
    public float getInterpolation(float x) {
        // Runs forward: 0 gives 0, 0.5 gives 0.5, and 1 gives 1.
        x = x * 2;
        return x >= 1 ? 0.5f * (x -= 2) * x * x * x * x + 1 : 0.5f * x * x * x * x * x;
    }

}
