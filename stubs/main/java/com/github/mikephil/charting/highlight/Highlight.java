// Stand-in for MPAndroidChart 3.0.x: a selected value; for a pie chart x is the slice index.
package com.github.mikephil.charting.highlight;

public class Highlight {
    private final float x;

    /**
     * Unlike MPAndroidChart, y and dataSetIndex are dropped here.
     */
    public Highlight(float x, float y, int dataSetIndex) {
        this.x = x;
    }

    public float getX() {
        return x;
    }
}
