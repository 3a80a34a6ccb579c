// Stand-in for MPAndroidChart 3.0.x: an axis of the entries' y values; NaN minimum means the data's own.
package com.github.mikephil.charting.components;

public class YAxis extends ComponentBase {
    /**
     * Unlike MPAndroidChart, this has no RIGHT.
     */
    public enum AxisDependency {
        LEFT
    }

    private float axisMinimum = Float.NaN;

    public void setAxisMinimum(float min) {
        axisMinimum = min;
    }

    public float getAxisMinimum() {
        return axisMinimum;
    }
}
