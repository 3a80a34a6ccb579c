/*
 * Reads the default SharedPreferences directly, with a String or boolean overload picked by the
 * type of the caller's default, and sends every write through CommonUtils. A stored value of
 * another type under the same key makes the typed getter throw ClassCastException.
 */
package com.landazo.dassistance.utility;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Reads and writes the default SharedPreferences, as CommonUtils does, with the caller's default.
 */
public class Preferences {

    public static String getPreference(Context context, String key, String defValue) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, defValue);
    }

    public static boolean getPreference(Context context, String key, boolean defValue) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, defValue);
    }

    /**
     * Writes are delegated rather than done here, so there is a single write path shared with
     * CommonUtils.
     */
    public static void putPreference(Context context, String key, Object value) {
        CommonUtils.putPreference(context, key, value);
    }
}
