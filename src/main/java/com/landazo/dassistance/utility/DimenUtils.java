/*
 * Maps ratios and integer values to discrete levels and converts fixed dp sizes to whole pixels
 * for the current display density.
 */
package com.landazo.dassistance.utility;

import android.content.Context;
import android.util.TypedValue;

public class DimenUtils {

    public final static String TAG = DimenUtils.class.getSimpleName();

    public static int toLevelFromRatio(float value_ratio) {

        // The ratio is first cut to one decimal place, so 0.79 becomes 0.7 and lands in level 8,
        // while 0.85 becomes 0.8 and gets level 7.
        float value = (float) (Math.floor(value_ratio * 10) / 10);
        int level = 0;

        if(value >= 0 && value <= 0.5f) { level = 9; }
        else if(value > 0.5f && value <= 0.7f) { level = 8; }
        else if(value > 0.7f && value < 1) { level = 7; }
        else if(value >= 1 && value < 10) { level = 6; }

        // Ratios below 0, or at 10 and above, stay at level 0.
        return level;
    }

    public static int toLevel(int value) {

        // Integer division groups values in steps of five starting at level 1: 0-4 give 1, 5-9
        // give 2.
        return 1 + value / 5;
    }

    public static int getDp93(Context c) {

        // The int cast truncates the pixel value rather than rounding it.
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 93.33f, c.getResources().getDisplayMetrics());
    }

    public static int fromLevel(int level){

        // Subtracts one for every five levels, so level 12 gives 12 - 2 = 10.
        return level - level/5;
    }

    public static int getDp300(Context c) {

        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 300, c.getResources().getDisplayMetrics());
    }

    public static int getDp50(Context c){

        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 50.0f, c.getResources().getDisplayMetrics());
    }

    public static int getDp350(Context c){

        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 350.0f, c.getResources().getDisplayMetrics());
    }
}
