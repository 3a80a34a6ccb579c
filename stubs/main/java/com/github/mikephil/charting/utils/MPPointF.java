// Stand-in for MPAndroidChart 3.0.x: a point in pixels, of which only x is kept.
package com.github.mikephil.charting.utils;

public class MPPointF {
    public float x;

    public MPPointF(float x, float y) {
        this.x = x;
    }
}
