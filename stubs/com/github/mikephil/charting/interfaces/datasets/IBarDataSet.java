// Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart, not served): part of a small bar chart
// view, with the members the app calls.
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.BarEntry;

/**
 * A series of bars drawn in one colour.
 */
public interface IBarDataSet {
    int getEntryCount();

    BarEntry getEntryForIndex(int index);

    int getColor();

    String getLabel();
}
