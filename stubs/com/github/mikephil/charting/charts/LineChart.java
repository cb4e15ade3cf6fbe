/*
 * Stand-in for MPAndroidChart's LineChart (com.github.mikephil.charting, not served): a plain
 * View that keeps the data and the axis settings it is given and draws the line, its fill, its
 * circles and the x labels inside the view-port offsets. No touch, zoom or animation: the
 * data is drawn at once.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

/**
 * Draws its data at once onto a plain View, whereas MPAndroidChart's LineChart handles gestures
 * and draws a legend, both y axes and their labels. Here the touch, pinch-zoom and double-tap
 * flags are stored but never read. The legend and the right axis are never drawn, and the left
 * axis gets only its line.
 */
public class LineChart extends View {
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final Legend legend = new Legend();
    private Description description = new Description();
    private String noDataText = "No chart data available.";
    private LineData data;
    private final RectF offsets = new RectF();
    private boolean touchEnabled = true;
    private boolean pinchZoom = false;
    private boolean doubleTapToZoom = true;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public Legend getLegend() {
        return legend;
    }

    public void setDescription(Description description) {
        this.description = description;
    }

    public void setNoDataText(String text) {
        noDataText = text;
    }

    public void setViewPortOffsets(float left, float top, float right, float bottom) {
        offsets.set(left, top, right, bottom);
        invalidate();
    }

    public void setTouchEnabled(boolean enabled) {
        touchEnabled = enabled;
    }

    public void setPinchZoom(boolean enabled) {
        pinchZoom = enabled;
    }

    public void setDoubleTapToZoomEnabled(boolean enabled) {
        doubleTapToZoom = enabled;
    }

    public void setData(LineData data) {
        this.data = data;
        invalidate();
    }

    public LineData getData() {
        return data;
    }

    /**
     * Only redraws and ignores the duration and the easing, where the library animates the y
     * values in over durationMillis.
     */
    public void animateY(int durationMillis, Easing.EasingOption easing) {
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        paint.setStyle(Paint.Style.FILL);
        paint.setTypeface(xAxis.getTypeface());
        if (data == null || data.getEntryCount() == 0) {
            paint.setColor(xAxis.getTextColor());
            paint.setTextSize(dp(xAxis.getTextSize()));
            canvas.drawText(noDataText, offsets.left, getHeight() / 2f, paint);
            return;
        }
        RectF area = new RectF(offsets.left, offsets.top, getWidth() - offsets.right, getHeight() - offsets.bottom);
        float[] xRange = range(xAxis, true);
        float[] yRange = range(axisLeft, false);

        if (axisLeft.isEnabled() && axisLeft.isDrawAxisLineEnabled()) {
            paint.setColor(axisLeft.getAxisLineColor());
            canvas.drawLine(area.left, area.top, area.left, area.bottom, paint);
        }
        if (xAxis.isEnabled()) {
            drawXAxis(canvas, area, xRange);
        }
        for (ILineDataSet set : data.getDataSets()) {
            drawSet(canvas, set, area, xRange, yRange);
        }
        if (description.isEnabled() && !description.getText().isEmpty()) {
            paint.setColor(xAxis.getTextColor());
            paint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(description.getText(), area.right, area.top, paint);
            paint.setTextAlign(Paint.Align.LEFT);
        }
    }

    private void drawXAxis(Canvas canvas, RectF area, float[] xRange) {
        paint.setColor(xAxis.getAxisLineColor());
        if (xAxis.isDrawAxisLineEnabled()) {
            canvas.drawLine(area.left, area.bottom, area.right, area.bottom, paint);
        }
        // Takes the larger of the granularity and ceil(span / (labelCount - 1)); for example, x
        // from 0 to 30 with 6 labels gives a step of 6, so labels fall at 0, 6, 12 and so on up to
        // 30. The library instead picks rounded intervals of its own.
        float step = Math.max(xAxis.getGranularity(),
                (float) Math.ceil((xRange[1] - xRange[0]) / Math.max(1, xAxis.getLabelCount() - 1)));
        paint.setTextSize(dp(xAxis.getTextSize()));
        for (float x = xRange[0]; x <= xRange[1]; x += step) {
            float px = toPx(x, xRange, area.left, area.right);
            if (xAxis.isDrawGridLinesEnabled()) {
                paint.setColor(xAxis.getAxisLineColor());
                canvas.drawLine(px, area.top, px, area.bottom, paint);
            }
            if (xAxis.isDrawLabelsEnabled()) {
                String label = String.valueOf(Math.round(x));
                float width = paint.measureText(label);
                float left = px - width / 2;
                if (xAxis.isAvoidFirstLastClippingEnabled()) {
                    left = Math.max(0, Math.min(left, getWidth() - width));
                }
                paint.setColor(xAxis.getTextColor());
                canvas.drawText(label, left, area.bottom + paint.getTextSize(), paint);
            }
        }
    }

    private void drawSet(Canvas canvas, ILineDataSet set, RectF area, float[] xRange, float[] yRange) {
        Path line = new Path();
        for (int i = 0; i < set.getEntryCount(); i++) {
            Entry entry = set.getEntries().get(i);
            float px = toPx(entry.getX(), xRange, area.left, area.right);
            float py = toPx(entry.getY(), yRange, area.bottom, area.top);
            if (i == 0) {
                line.moveTo(px, py);
            } else {
                line.lineTo(px, py);
            }
        }
        if (set.isDrawFilledEnabled()) {
            Path fill = new Path(line);
            fill.lineTo(toPx(set.getEntries().get(set.getEntryCount() - 1).getX(), xRange, area.left, area.right), area.bottom);
            fill.lineTo(toPx(set.getEntries().get(0).getX(), xRange, area.left, area.right), area.bottom);
            fill.close();
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(set.getFillColor());
            paint.setAlpha(set.getFillAlpha());
            canvas.drawPath(fill, paint);
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(set.getLineWidth()));
        paint.setColor(set.getColor());
        canvas.drawPath(line, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(0);
        if (set.isDrawCirclesEnabled()) {
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry entry = set.getEntries().get(i);
                paint.setColor(set.getCircleColor(i));
                canvas.drawCircle(toPx(entry.getX(), xRange, area.left, area.right),
                        toPx(entry.getY(), yRange, area.bottom, area.top), dp(set.getCircleRadius()), paint);
            }
        }
    }

    /**
     * The axis's own minimum and maximum, or the data's bound where the axis has none.
     */
    private float[] range(AxisBase axis, boolean isX) {
        float min = Float.MAX_VALUE;
        float max = -Float.MAX_VALUE;
        for (ILineDataSet set : data.getDataSets()) {
            for (Entry entry : set.getEntries()) {
                float value = isX ? entry.getX() : entry.getY();
                min = Math.min(min, value);
                max = Math.max(max, value);
            }
        }
        // Adds no space beyond the data's bounds, whereas the library's y axis by default leaves
        // extra space above and below the data.
        return new float[]{Float.isNaN(axis.getAxisMinimum()) ? min : axis.getAxisMinimum(),
                Float.isNaN(axis.getAxisMaximum()) ? max : axis.getAxisMaximum()};
    }

    private static float toPx(float value, float[] range, float from, float to) {
        float span = range[1] - range[0];
        return span == 0 ? (from + to) / 2 : from + (value - range[0]) / span * (to - from);
    }

    private float dp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }
}
