/*
 * Stand-in for MPAndroidChart's chart description (com.github.mikephil.charting, not served):
 * the text that the stand-in chart draws in its top corner.
 */
package com.github.mikephil.charting.components;

public class Description extends ComponentBase {
    private String text = "";

    public void setText(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
