// Stand-in for MPAndroidChart 3.0.x: the chart's description label (not drawn by these stand-ins).
package com.github.mikephil.charting.components;

public class Description extends ComponentBase {
}
