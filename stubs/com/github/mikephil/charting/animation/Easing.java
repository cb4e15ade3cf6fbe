/*
 * Stand-in for MPAndroidChart's easing options (com.github.mikephil.charting, not served): names
 * only; the stand-in chart draws its data at once.
 */
package com.github.mikephil.charting.animation;

public class Easing {

    public enum EasingOption {
        EaseOutSine
    }
}
