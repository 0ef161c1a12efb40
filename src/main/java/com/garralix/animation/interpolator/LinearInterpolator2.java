/*
 * An Interpolator2 with no settings of its own, written under type "linear".
 */
package com.garralix.animation.interpolator;

public class LinearInterpolator2 extends Interpolator2 {
    @Override
    public String getType() {
        return "linear";
    }
}
