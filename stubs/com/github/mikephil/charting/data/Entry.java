// Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart, not served): part of a small bar chart
// view, with the members the app calls.
package com.github.mikephil.charting.data;

/**
 * One value at a position on the x axis, with an optional object of the caller's.
 */
public class Entry {
    private final float x;
    private final float y;
    private final Object data;

    public Entry(float x, float y, Object data) {
        this.x = x;
        this.y = y;
        this.data = data;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public Object getData() {
        return data;
    }
}
