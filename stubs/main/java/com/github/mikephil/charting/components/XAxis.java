// Stand-in for MPAndroidChart 3.0.x: the axis of the entries' x values.
package com.github.mikephil.charting.components;

public class XAxis extends ComponentBase {
}
