// Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart, not served): part of a small bar chart
// view, with the members the app calls.
package com.github.mikephil.charting.data;

/**
 * The value of one bar.
 */
public class BarEntry extends Entry {

    public BarEntry(float x, float y, Object data) {
        super(x, y, data);
    }
}
