// Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart, not served): part of a small bar chart
// view, with the members the app calls.
package com.github.mikephil.charting.components;

import android.graphics.Color;

import com.github.mikephil.charting.formatter.IAxisValueFormatter;

/**
 * An axis: its line, grid lines, label count, step, optional fixed minimum and label formatter.
 */
public abstract class AxisBase extends ComponentBase {
    protected boolean drawGridLines = true;
    protected int gridColor = Color.GRAY;
    protected int axisLineColor = Color.GRAY;
    protected float granularity = 1f;
    protected int labelCount = 6;
    protected boolean forceLabels;
    protected float axisMinimum = Float.NaN;
    protected IAxisValueFormatter valueFormatter;

    public void setDrawGridLines(boolean enabled) {
        drawGridLines = enabled;
    }

    public boolean isDrawGridLinesEnabled() {
        return drawGridLines;
    }

    public void setGridColor(int color) {
        gridColor = color;
    }

    public int getGridColor() {
        return gridColor;
    }

    public void setAxisLineColor(int color) {
        axisLineColor = color;
    }

    public int getAxisLineColor() {
        return axisLineColor;
    }

    public void setGranularity(float granularity) {
        this.granularity = granularity;
    }

    public float getGranularity() {
        return granularity;
    }

    public void setLabelCount(int count) {
        setLabelCount(count, false);
    }

    public void setLabelCount(int count, boolean force) {
        labelCount = Math.max(2, count);
        forceLabels = force;
    }

    public int getLabelCount() {
        return labelCount;
    }

    public void setAxisMinimum(float min) {
        axisMinimum = min;
    }

    public boolean hasAxisMinimum() {
        return !Float.isNaN(axisMinimum);
    }

    public float getAxisMinimum() {
        return axisMinimum;
    }

    public void setValueFormatter(IAxisValueFormatter formatter) {
        valueFormatter = formatter;
    }

    public IAxisValueFormatter getValueFormatter() {
        return valueFormatter;
    }

    /**
     * The label for a value: the formatter's text, or the value with up to one decimal.
     */
    public String getFormattedLabel(float value) {
        return valueFormatter != null ? valueFormatter.getFormattedValue(value, this)
                : value == Math.round(value) ? String.valueOf(Math.round(value)) : String.format("%.1f", value);
    }
}
