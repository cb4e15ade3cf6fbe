/*
 * Stand-in for MPAndroidChart's legend (com.github.mikephil.charting, not served): the stand-in
 * chart draws no legend; it keeps only whether one is wanted.
 */
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase {
}
