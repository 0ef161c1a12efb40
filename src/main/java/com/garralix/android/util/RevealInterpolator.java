package com.garralix.android.util;

import android.view.animation.Interpolator;

/**
 * Timing of the circular reveals: a quick start that settles gently at the full radius
 * (a cubic ease-out).
 */
public class RevealInterpolator implements Interpolator {

    @Override
    public float getInterpolation(float input) {
        float remaining = 1f - input;
        return 1f - remaining * remaining * remaining;
    }
}
