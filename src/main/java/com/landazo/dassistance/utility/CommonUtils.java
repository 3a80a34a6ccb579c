/*
 * Static helpers for the app's default shared preferences, hour and minute text, hex dumps of byte
 * arrays, and applying a typeface across a view tree. getPreference and putPreference read and
 * write the same default preference file. getPreference picks its typed getter from a numeric type
 * code, and putPreference picks its setter from the runtime class of the value.
 */
package com.landazo.dassistance.utility;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class CommonUtils {

    private static String TAG = "Utils";

    /**
     * Reads a preference of the given type (1 boolean, 2 int, 4 float, 8 long, 16 string)
     * @return the stored value, or null for an unknown type
     */
    public static Object getPreference(final Context context, String key, int type) {
        Object retVal = null;
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

        switch (type) {
            case 2:
                retVal = pref.getInt(key, 0);
                break;
            case 4:
                retVal = pref.getFloat(key, 0);
                break;
            case 8:
                retVal = pref.getLong(key, 0);
                break;
            case 16:
                retVal = pref.getString(key, null);
                break;
            case 1:
                // The two keys named here default to true when unset; every other boolean key
                // defaults to false.
                if("SharPrefKey.settings.sdrive.ldws".equals(key) || "SharPrefKey.settings.sdrive.fcws".equals(key)) {
                    retVal = pref.getBoolean(key, true);
                }
                else {
                    retVal = pref.getBoolean(key, false);
                }
                break;
            default:
                break;
        }
        return retVal;
    }

    public static String formatHoursMinutes(float minutes)
    {
        // The casts truncate toward zero, so 125.9 minutes gives 2 h 5 m and the fractional minute
        // is dropped.
        int h = (int) (minutes / 60);
        int m = (int) (minutes % 60);

        return h + " h " + m + " m";
    }

    public static String bytesToHex(byte[] buf) {
        if (buf != null) {
            StringBuilder strBuf = new StringBuilder();
            for (byte b : buf) {
                // Each byte becomes two uppercase hex digits and a space, so {0x0A, -1} yields "0A
                // FF " with a trailing space; null input yields an empty string.
                strBuf.append(String.format("%02X ", b));
            }
            return strBuf.toString();
        }
        return "";
    }

    public static void putPreference(final Context context, String key, Object data) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();

        // A value of any other type is ignored, yet commit still runs with no changes.
        if (data instanceof String) {
            editor.putString(key, (String)data);
        } else if (data instanceof Integer) {
            editor.putInt(key, (Integer)data);
        } else if (data instanceof Boolean) {
            editor.putBoolean(key, (Boolean)data);
        } else if (data instanceof Float) {
            editor.putFloat(key, (Float)data);
        } else if (data instanceof Long) {
            editor.putLong(key, (Long)data);
        }

        // commit writes synchronously on the calling thread.
        editor.commit();
    }

    public static void applyTypeface(View v, Typeface tf) {

        // Only view groups are walked, and the recursion on every child reaches nested groups, so
        // each TextView at any depth gets the typeface.
        if (v instanceof ViewGroup && v != null) {
            ViewGroup vg = (ViewGroup) v;
            for (int i = 0; i < vg.getChildCount(); i++) {
                View child = vg.getChildAt(i);
                if (child instanceof TextView) {
                    TextView tv = (TextView) child;
                    tv.setTypeface(tf);
                }
                applyTypeface(child, tf);
            }
        }
    }
}
