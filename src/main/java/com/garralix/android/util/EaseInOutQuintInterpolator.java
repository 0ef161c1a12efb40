package com.garralix.android.util;

import android.view.animation.Interpolator;

public class EaseInOutQuintInterpolator implements Interpolator {

    @Override
    public float getInterpolation(float x) {
        // Runs reversed: 0 gives 1, 0.5 gives 0.5, and 1 gives 0.
        x = Math.abs(1 - x) * 2;
        return x >= 1 ? 0.5f * (x -= 2) * x * x * x * x + 1 : 0.5f * x * x * x * x * x;
    }

}
