// Stand-in for MPAndroidChart 3.0.x: a pie chart; slices clockwise from the top, a tap selects a slice.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.highlight.Highlight;

public class PieChart extends Chart<PieData> {
    private static final float ROTATION = 270f;

    private boolean usePercentValues;
    private boolean drawHole = true;
    private int holeColor = Color.WHITE;
    private float holeRadius = 50f;
    private int transparentCircleColor = Color.WHITE;
    private int transparentCircleAlpha = 100;
    private float transparentCircleRadius = 55f;
    private Typeface entryLabelTypeface;
    private int entryLabelColor = Color.WHITE;
    private float entryLabelTextSize = 13f;
    private int highlighted = -1;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setData(PieData data) {
        highlighted = -1;
        super.setData(data);
    }

    /** Values are drawn as their share of the total, in percent. */
    public void setUsePercentValues(boolean enabled) {
        usePercentValues = enabled;
    }

    public void setDrawHoleEnabled(boolean enabled) {
        drawHole = enabled;
    }

    public void setHoleColor(int color) {
        holeColor = color;
    }

    /** In percent of the pie's radius. */
    public void setHoleRadius(float percent) {
        holeRadius = percent;
    }

    public void setTransparentCircleColor(int color) {
        transparentCircleColor = color;
    }

    public void setTransparentCircleAlpha(int alpha) {
        transparentCircleAlpha = alpha;
    }

    /** In percent of the pie's radius. */
    public void setTransparentCircleRadius(float percent) {
        transparentCircleRadius = percent;
    }

    // No centre text is ever set and there is no rotation gesture here, so these have nothing to change.
    public void setDrawCenterText(boolean enabled) {
    }

    public void setRotationEnabled(boolean enabled) {
    }

    public void setEntryLabelTypeface(Typeface typeface) {
        entryLabelTypeface = typeface;
    }

    public void setEntryLabelColor(int color) {
        entryLabelColor = color;
    }

    /** In dp. */
    public void setEntryLabelTextSize(float size) {
        entryLabelTextSize = size;
    }

    private float total(PieDataSet set) {
        float total = 0f;
        for (int i = 0; i < set.getEntryCount(); i++) {
            total += Math.abs(set.getEntryForIndex(i).getY());
        }
        return total;
    }

    private float radius(PieDataSet set) {
        float w = getWidth() - getPaddingLeft() - getPaddingRight(), h = getHeight() - getPaddingTop() - getPaddingBottom();
        return Math.max(0f, Math.min(w, h) / 2f - dp(set.getSelectionShift()));
    }

    private float centerX() {
        return getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
    }

    private float centerY() {
        return getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (drawNoData(canvas)) {
            return;
        }
        PieDataSet set = data.getDataSet();
        float total = total(set), r = radius(set), cx = centerX(), cy = centerY();
        if (total <= 0f || r <= 0f) {
            return;
        }
        float angle = ROTATION;
        float[] starts = new float[set.getEntryCount() + 1];
        paint.setStyle(Paint.Style.FILL);
        for (int i = 0; i < set.getEntryCount(); i++) {
            float sweep = Math.abs(set.getEntryForIndex(i).getY()) / total * 360f * phaseY;
            double mid = Math.toRadians(angle + sweep / 2f);
            float shift = i == highlighted ? dp(set.getSelectionShift()) : 0f;
            float sx = cx + (float) Math.cos(mid) * shift, sy = cy + (float) Math.sin(mid) * shift;
            paint.setColor(set.getColor(i));
            canvas.drawArc(new RectF(sx - r, sy - r, sx + r, sy + r), angle, sweep, true, paint);
            starts[i] = angle;
            angle += sweep;
        }
        // The gaps are painted as lines in the hole colour, running from the centre past the
        // slices' edge. MPAndroidChart instead shrinks each slice, so whatever lies behind the
        // chart shows through.
        if (set.getSliceSpace() > 0f && set.getEntryCount() > 1) {
            paint.setColor(holeColor);
            paint.setStrokeWidth(dp(set.getSliceSpace()));
            for (int i = 0; i < set.getEntryCount(); i++) {
                double a = Math.toRadians(starts[i]);
                canvas.drawLine(cx, cy, cx + (float) Math.cos(a) * (r + dp(set.getSelectionShift())),
                        cy + (float) Math.sin(a) * (r + dp(set.getSelectionShift())), paint);
            }
        }
        if (drawHole) {
            paint.setColor(transparentCircleColor);
            paint.setAlpha(transparentCircleAlpha);
            canvas.drawCircle(cx, cy, r * transparentCircleRadius / 100f, paint);
            paint.setColor(holeColor);
            canvas.drawCircle(cx, cy, r * holeRadius / 100f, paint);
        }
        // Label and value sit in the middle of the ring (of the pie without a hole).
        float textRadius = drawHole ? r * (1f + holeRadius / 100f) / 2f : r * 0.6f;
        for (int i = 0; i < set.getEntryCount(); i++) {
            PieEntry e = set.getEntryForIndex(i);
            float sweep = Math.abs(e.getY()) / total * 360f * phaseY;
            double mid = Math.toRadians(starts[i] + sweep / 2f);
            float x = cx + (float) Math.cos(mid) * textRadius, y = cy + (float) Math.sin(mid) * textRadius;
            if (e.getLabel() != null) {
                paint.setColor(entryLabelColor);
                paint.setTextSize(dp(entryLabelTextSize));
                paint.setTypeface(entryLabelTypeface);
                paint.setTextAlign(Paint.Align.CENTER);
                canvas.drawText(e.getLabel(), x, y, paint);
                y += paint.getTextSize();
            }
            if (data.isDrawValuesEnabled()) {
                float value = usePercentValues ? Math.abs(e.getY()) / total * 100f : e.getY();
                canvas.drawText(valueText(value, e, 0), x, y, valuePaint);
            }
        }
    }

    /** A tap selects the slice under it (or clears the selection when it is outside the pie or on the selected slice). */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!highlightPerTap || data == null) {
            return super.onTouchEvent(event);
        }
        if (event.getAction() == MotionEvent.ACTION_UP) {
            PieDataSet set = data.getDataSet();
            float dx = event.getX() - centerX(), dy = event.getY() - centerY(), total = total(set);
            int index = -1;
            if (Math.hypot(dx, dy) <= radius(set) && total > 0f) {
                float angle = (float) ((Math.toDegrees(Math.atan2(dy, dx)) - ROTATION + 720.0) % 360.0);
                float end = 0f;
                for (int i = 0; i < set.getEntryCount() && index < 0; i++) {
                    end += Math.abs(set.getEntryForIndex(i).getY()) / total * 360f;
                    if (angle < end) {
                        index = i;
                    }
                }
            }
            highlighted = index == highlighted ? -1 : index;
            if (selectionListener != null) {
                if (highlighted < 0) {
                    selectionListener.onNothingSelected();
                } else {
                    PieEntry e = set.getEntryForIndex(highlighted);
                    selectionListener.onValueSelected(e, new Highlight(highlighted, e.getY(), 0));
                }
            }
            invalidate();
        }
        return true;
    }
}
