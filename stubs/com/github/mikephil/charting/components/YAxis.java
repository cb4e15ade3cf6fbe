/*
 * Stand-in for MPAndroidChart's y axis (com.github.mikephil.charting, not served): its range
 * places the line's points; the stand-in chart draws its line on the left.
 */
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {
}
