// Stand-in for MPAndroidChart 3.0.x: a part of a chart; these stand-ins draw no axis, legend or description, so switching one on or off changes nothing.
package com.github.mikephil.charting.components;

public abstract class ComponentBase {
    public void setEnabled(boolean enabled) {
    }
}
