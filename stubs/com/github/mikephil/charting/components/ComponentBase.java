/*
 * Stand-in for MPAndroidChart's chart components (com.github.mikephil.charting, not served):
 * the enabled flag that every part of the chart keeps.
 */
package com.github.mikephil.charting.components;

public abstract class ComponentBase {
    protected boolean enabled = true;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
