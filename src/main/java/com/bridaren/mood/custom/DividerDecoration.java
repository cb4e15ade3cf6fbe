/*
 * Renders horizontal divider lines for a RecyclerView in the onDrawOver pass, after the item views
 * have been drawn. The left and right edges are computed once per pass from the inset and, when
 * the list clips to its padding, from the padding too. Then each visible child that
 * shouldDrawDivider accepts gets the line_divider drawable placed against the bottom of its
 * decorated bounds.
 */
package com.bridaren.mood.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.bridaren.mood.R;

/**
 * Draws a divider at the bottom of each item, over the item views,
 * inset horizontally by a fixed amount on each side.
 */
public class DividerDecoration extends RecyclerView.ItemDecoration {

    private Drawable divider;
    private final Rect bounds = new Rect();
    private int inset = 0;

    public DividerDecoration(Context context, int inset) {
        divider = ContextCompat.getDrawable(context, R.drawable.line_divider);
        this.inset = inset;
    }

    protected boolean shouldDrawDivider(View view, RecyclerView parent) {
        return true;
    }

    @Override
    public void onDrawOver(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        if (parent.getLayoutManager() == null) return;
        drawDividers(canvas, parent);
    }

    private void drawDividers(Canvas canvas, RecyclerView parent) {
        // Saved so that restore at the end undoes the padding clip and later drawing is not
        // affected.
        canvas.save();
        final int left;
        final int right;

        if (parent.getClipToPadding()) {
            // Example: width 400, inset 16 and side paddings 24 give left 24 and right 376, so the
            // line never enters the padding.
            left = Math.max(inset, parent.getPaddingLeft());
            right = Math.min(parent.getWidth() - inset,
                    parent.getWidth() - parent.getPaddingRight());
            canvas.clipRect(left, parent.getPaddingTop(), right,
                    parent.getHeight() - parent.getPaddingBottom());
        } else {
            left = inset;
            right = parent.getWidth() - inset;
        }


        final int childCount = parent.getChildCount();

        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            if (shouldDrawDivider(child, parent)) {
                parent.getDecoratedBoundsWithMargins(child, bounds);
                // Adding translationY keeps the line attached to items that are moving during
                // animations.
                final int bottom = bounds.bottom + Math.round(ViewCompat.getTranslationY(child));
                // The line ends at the item's bottom edge, so it is drawn inside the item.
                final int top = bottom - divider.getIntrinsicHeight();
                divider.setBounds(left, top, right, bottom);
                divider.draw(canvas);
            }
        }
        canvas.restore();
    }
}
