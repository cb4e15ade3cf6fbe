/*
 * A NumberPicker that restyles each TextView added through its three addView overloads, giving it
 * the medium text appearance and the app's medium typeface. Each override adds the child first and
 * then styles it; children of any other type pass through unchanged.
 */
package com.bridaren.mood.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.bridaren.mood.util.FontManager;

public class CustomizableNumberPicker extends NumberPicker {
    public CustomizableNumberPicker(Context context) {
        super(context);
    }

    public CustomizableNumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomizableNumberPicker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CustomizableNumberPicker(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void addView(View child) {
        super.addView(child);
        styleText(child);
    }

    @Override
    public void addView(View child, int index, android.view.ViewGroup.LayoutParams params) {
        super.addView(child, index, params);
        styleText(child);
    }

    @Override
    public void addView(View child, android.view.ViewGroup.LayoutParams params) {
        super.addView(child, params);
        styleText(child);
    }

    private void styleText(View child) {
        // The typeface is set after the text appearance, so any font settings in the appearance do
        // not replace it.
        if (child instanceof TextView) {
            ((TextView) child)
                    .setTextAppearance(child.getContext(), android.R.style.TextAppearance_Medium);
            ((TextView) child)
                    .setTypeface(FontManager.getMediumTypeface(getContext().getAssets()));
        }
    }
}
