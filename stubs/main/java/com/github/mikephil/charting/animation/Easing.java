// Stand-in for MPAndroidChart 3.0.x: the easing curve for chart animations (quadratic, in and out).
package com.github.mikephil.charting.animation;

import android.animation.TimeInterpolator;

public class Easing {
    public enum EasingOption implements TimeInterpolator {
        /**
         * Only EaseInOutQuad exists here, unlike the library's many options.
         */
        EaseInOutQuad;

        @Override
        public float getInterpolation(float t) {
            return t < 0.5f ? 2 * t * t : 1 - 2 * (1 - t) * (1 - t);
        }
    }
}
