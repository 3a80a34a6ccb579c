/*
 * Reports whether CALL_PHONE is held, treating every device below API 23 as granted since those
 * grant permissions at install time.
 */
package com.landazo.dassistance.utility;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

public class PhonePermission {
    public static boolean hasCallPermission(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Context.checkSelfPermission exists only from API 23, which the version check
            // guarantees.
            return  (context.checkSelfPermission(Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED);
        } else {
            return true;
        }
    }
}
