/*
 * A LinearLayout whose measured width and height can be capped: onMeasure shrinks the size the
 * parent offers down to the bound before normal measuring, keeping the parent's mode. The bounds
 * come from the two BoundedView attributes in XML or from the setters, each of which requests a
 * new layout; 0 means no cap.
 */
package com.bridaren.mood.custom;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.bridaren.mood.Attrs.Styleables;

public class BoundedLinearLayout extends LinearLayout {
    private int boundedWidth = 0;
    private int boundedHeight = 0;

    public BoundedLinearLayout(Context context) {
        super(context);
    }

    public BoundedLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Index 0 holds the width bound and index 1 the height, with missing attributes reading as
        // 0; recycle returns the array once both are read.
        TypedArray a = getContext().obtainStyledAttributes(attrs, Styleables.BoundedView);
        boundedWidth = a.getDimensionPixelSize(0, 0);
        boundedHeight = a.getDimensionPixelSize(1, 0);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Caps only when a bound is set and is smaller than the offered size, so a bound of 300
        // turns AT_MOST 500 into AT_MOST 300 while an offer of 200 is kept. An offered size of 0
        // is never capped.
        if(boundedWidth > 0 && boundedWidth < width)
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(boundedWidth, MeasureSpec.getMode(widthMeasureSpec));
        int height = MeasureSpec.getSize(heightMeasureSpec);
        if(boundedHeight > 0 && boundedHeight < height)
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(boundedHeight, MeasureSpec.getMode(heightMeasureSpec));
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void setBoundedWidth(int boundedWidth) {
        this.boundedWidth = boundedWidth;
        // A new layout pass applies the new bound.
        requestLayout();
    }

    public void setBoundedHeight(int boundedHeight) {
        this.boundedHeight = boundedHeight;
        requestLayout();
    }

    /**
     * Sets both bounds with a single layout request.
     */
    public void setBounds(int boundedWidth, int boundedHeight) {
        this.boundedWidth = boundedWidth;
        this.boundedHeight = boundedHeight;
        requestLayout();
    }
}
