/*
 * Applies the same width and height capping to a RelativeLayout: a bound above 0 that is below the
 * size the parent offers replaces that size in the measure spec, keeping the mode, before
 * RelativeLayout measures. The bounds come from BoundedView attributes 0 and 1 or from the two
 * setters, each of which requests a new layout.
 */
package com.bridaren.mood.custom;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.bridaren.mood.Attrs.Styleables;

public class BoundedRelativeLayout extends RelativeLayout {

    private int boundedWidth = 0;
    private int boundedHeight = 0;

    public BoundedRelativeLayout(Context context) {
        super(context);
    }

    public BoundedRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Missing attributes read as 0, which leaves that dimension uncapped.
        TypedArray a = getContext().obtainStyledAttributes(attrs, Styleables.BoundedView);
        boundedWidth = a.getDimensionPixelSize(0, 0);
        boundedHeight = a.getDimensionPixelSize(1, 0);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // A bound of 400 with EXACTLY 600 measures at EXACTLY 400; a bound of 0, or an offer at or
        // below the bound, changes nothing.
        if(boundedWidth > 0 && boundedWidth < width)
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(boundedWidth, MeasureSpec.getMode(widthMeasureSpec));
        int height = MeasureSpec.getSize(heightMeasureSpec);
        if(boundedHeight > 0 && boundedHeight < height)
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(boundedHeight, MeasureSpec.getMode(heightMeasureSpec));
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void setBoundedWidth(int boundedWidth) {
        this.boundedWidth = boundedWidth;
        requestLayout();
    }

    public void setBoundedHeight(int boundedHeight) {
        this.boundedHeight = boundedHeight;
        requestLayout();
    }
}
