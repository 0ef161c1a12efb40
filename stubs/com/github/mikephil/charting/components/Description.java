// Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart, not served): part of a small bar chart
// view, with the members the app calls.
package com.github.mikephil.charting.components;

/**
 * The chart's description text. The app only turns it off, so the stand-in draws none.
 */
public class Description extends ComponentBase {
}
