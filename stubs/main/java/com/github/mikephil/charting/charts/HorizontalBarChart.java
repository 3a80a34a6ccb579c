// Stand-in for MPAndroidChart 3.0.x: a bar chart with horizontal bars; x runs bottom to top, y left to right.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.utils.MPPointF;

public class HorizontalBarChart extends Chart<BarData> {
    /**
     * The bar width is fixed here, while the library takes it from BarData's bar width, whose
     * default is also 0.85.
     */
    private static final float BAR_WIDTH = 0.85f;

    /**
     * The axes are kept as settings only; this stub draws no axis lines, labels or grid lines,
     * unlike the library.
     */
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private boolean drawGridBackground = true;
    private boolean drawBarShadow;
    private boolean drawValueAboveBar = true;
    private boolean fitBars;
    private final Paint paint = new Paint();

    public HorizontalBarChart(Context context, AttributeSet attrs) {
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

    // This stand-in has no zoom, drag or tap gestures, so these settings have nothing to change.
    public void setPinchZoom(boolean enabled) {
    }

    public void setDoubleTapToZoomEnabled(boolean enabled) {
    }

    public void setHighlightFullBarEnabled(boolean enabled) {
    }

    public void setHighlightPerDragEnabled(boolean enabled) {
    }

    public void setDrawGridBackground(boolean enabled) {
        drawGridBackground = enabled;
    }

    public void setDrawBarShadow(boolean enabled) {
        drawBarShadow = enabled;
    }

    public void setDrawValueAboveBar(boolean enabled) {
        drawValueAboveBar = enabled;
    }

    /** Widens the x range by half a bar at each end so the outer bars are drawn whole. */
    public void setFitBars(boolean enabled) {
        fitBars = enabled;
    }

    /** {min, max} of the y values on the axis: the axis minimum when set, 10% space above the largest value. */
    private float[] valueRange(YAxis axis) {
        float min = Float.MAX_VALUE, max = -Float.MAX_VALUE;
        for (int i = 0; data != null && i < data.getDataSetCount(); i++) {
            IBarDataSet set = data.getDataSetByIndex(i);
            for (int j = 0; j < set.getEntryCount(); j++) {
                min = Math.min(min, set.getEntryForIndex(j).getY());
                max = Math.max(max, set.getEntryForIndex(j).getY());
            }
        }
        if (min > max) {
            min = max = 0f;
        }
        if (!Float.isNaN(axis.getAxisMinimum())) {
            min = axis.getAxisMinimum();
        }
        max += (max - min) * 0.1f;
        return new float[]{min, max > min ? max : min + 1f};
    }

    private float[] xRange() {
        float min = Float.MAX_VALUE, max = -Float.MAX_VALUE;
        for (int i = 0; data != null && i < data.getDataSetCount(); i++) {
            IBarDataSet set = data.getDataSetByIndex(i);
            for (int j = 0; j < set.getEntryCount(); j++) {
                min = Math.min(min, set.getEntryForIndex(j).getX());
                max = Math.max(max, set.getEntryForIndex(j).getX());
            }
        }
        if (min > max) {
            min = max = 0f;
        }
        if (fitBars) {
            min -= BAR_WIDTH / 2f;
            max += BAR_WIDTH / 2f;
        }
        return new float[]{min, max > min ? max : min + 1f};
    }

    private float valueToPixelX(float value, YAxis axis) {
        float[] range = valueRange(axis);
        float left = getPaddingLeft(), right = getWidth() - getPaddingRight();
        return left + (value - range[0]) / (range[1] - range[0]) * (right - left);
    }

    private float xToPixelY(float x) {
        float[] range = xRange();
        float top = getPaddingTop(), bottom = getHeight() - getPaddingBottom();
        return bottom - (x - range[0]) / (range[1] - range[0]) * (bottom - top);
    }

    /** The pixel of the entry: x at its (summed) y value on the axis, y at its x value. */
    public MPPointF getPosition(Entry e, YAxis.AxisDependency axis) {
        if (e == null) {
            return null;
        }
        return new MPPointF(valueToPixelX(e.getY(), axis == YAxis.AxisDependency.LEFT ? axisLeft : axisRight), xToPixelY(e.getX()));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (drawNoData(canvas)) {
            return;
        }
        if (drawGridBackground) {
            paint.setColor(Color.rgb(240, 240, 240));
            canvas.drawRect(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom(), paint);
        }
        for (int i = 0; i < data.getDataSetCount(); i++) {
            IBarDataSet set = data.getDataSetByIndex(i);
            for (int j = 0; j < set.getEntryCount(); j++) {
                BarEntry e = set.getEntryForIndex(j);
                float top = xToPixelY(e.getX() + BAR_WIDTH / 2f), bottom = xToPixelY(e.getX() - BAR_WIDTH / 2f);
                if (drawBarShadow) {
                    paint.setColor(Color.argb(40, 215, 215, 215));
                    canvas.drawRect(getPaddingLeft(), top, getWidth() - getPaddingRight(), bottom, paint);
                }
                float start = 0f;
                for (int k = 0; k < e.getYVals().length; k++) {
                    float end = start + e.getYVals()[k];
                    paint.setColor(set.getColor(k));
                    // Bars are always scaled on the left axis, whereas the library uses each data
                    // set's axis dependency.
                    canvas.drawRect(valueToPixelX(start * phaseY, axisLeft), top, valueToPixelX(end * phaseY, axisLeft), bottom, paint);
                    start = end;
                }
                if (data.isDrawValuesEnabled()) {
                    String text = valueText(e.getY(), e, i);
                    float x = valueToPixelX(e.getY() * phaseY, axisLeft) + (drawValueAboveBar ? 1 : -1) * (valuePaint.measureText(text) / 2f + dp(4f));
                    canvas.drawText(text, x, (top + bottom + valuePaint.getTextSize()) / 2f, valuePaint);
                }
            }
        }
    }
}
