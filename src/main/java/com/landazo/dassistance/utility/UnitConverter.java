package com.landazo.dassistance.utility;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.landazo.dassistance.R;

public class UnitConverter {

    private static final String TAG = UnitConverter.class.getSimpleName();

    /**
     * Converts kilometers to miles
     *
     * @param kilometers The distance value in kilometers
     * @return Converted distance from kilometers to miles
     */
    public static float kmToMiles(float kilometers, int precision) {
        // Determine the power for rounding the number to the specified precision
        float roundingPower = (float) Math.pow(10.0f, precision);

        // Convert and round to the specified precision
        float result = kilometers / 1.609344f;
        result *= roundingPower;
        // Math.round(float) returns an int, so scaled values past Integer.MAX_VALUE are clamped.
        result = Math.round(result);
        return result / roundingPower;
    }

    /**
     * Rounds the distance and converts it based on the user's distance units preference
     *
     * @param context   Context used to access the distance units preference
     * @param kilometers The distance value in kilometers
     * @param precision Number of decimal digits
     * @return Distance in the user's preferred units
     */
    public static float formatDistance(Context context, float kilometers, int precision) {
        int units = getUnitsPreference(context);
        float distance = 0.0f;

        // Unit code 1 means miles; any other code keeps kilometers.
        if (units == 1) {
            distance = kmToMiles(kilometers, precision);
        } else {
            float roundPower = (float)Math.pow(10.0f, precision);
            // Example: 3.456 km at precision 2 gives 345.6, rounded 346, result 3.46.
            distance = Math.round(kilometers * roundPower) / roundPower;
        }

        return distance;
    }

    public static int kmToMilesRounded(float kilometers) {
        return Math.round(kilometers / 1.609344f);
    }

    public static String getLengthUnit(Context context) {
        int units = getUnitsPreference(context);
        // Only code 0 gives the km label; every other code gets the mile label.
        if (units == 0) {   // kilometer
            return context.getResources().getString(R.string.length_unit_km);
        } else {
            return context.getResources().getString(R.string.length_unit_mile);
        }
    }

    /**
     * Example: 5 miles at precision 2 gives 8.0467, scaled 804.67, rounded 805, result 8.05.
     */
    public static float milesToKm(float miles, int precision) {

        // Determine the power for rounding the number to the specified precision
        float roundingPower = (float) Math.pow(10.0f, precision);

        // Convert and round to the specified precision
        float result = miles / 0.621371f;
        result *= roundingPower;
        result = Math.round(result);
        return result / roundingPower;
    }

    public static int getUnitsPreference(Context context) {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // A missing key reads as 0, meaning metric.
        return prefs.getInt("SharPrefKey.settings.units.length", 0 /*metric*/);
    }
}
