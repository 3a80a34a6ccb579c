/*
 * Wraps runtime permission checks and requests for contacts, phone calls and Bluetooth. Below API
 * 23, where permissions are granted at install time, each check returns true and each request does
 * nothing. From API 23 on, checks ask ContextCompat and requests ask the given Fragment to show
 * the system prompt. A request's outcome arrives later in the fragment's
 * onRequestPermissionsResult with the same requestCode, where verifyPermissions can test the grant
 * results.
 */
package com.landazo.dassistance.utility;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;

public final class PermissionUtils {

    private static boolean isMarshmallowOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public static boolean verifyPermissions(int[] grantResults) {
        // At least one result must be checked.
        if(grantResults.length < 1){
            return false;
        }

        // Verify that each required permission has been granted, otherwise return false.
        for (int result : grantResults) {
            // Any single denial fails the whole check; for example, {GRANTED, DENIED} gives false.
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public static boolean hasContactsPermission(Context context) {
        // Short-circuiting skips the check below API 23, so the result is true there.
        boolean denied = isMarshmallowOrLater() &&
                (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS)
                        != PackageManager.PERMISSION_GRANTED);
        return !denied;
    }

    public static void requestContactsPermission(Fragment fragment,
                                                 int requestCode) {
        if (isMarshmallowOrLater()) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(fragment.getActivity(), Manifest.permission.READ_CONTACTS)) {
                // The prompt is asynchronous: this call returns at once, and the answer comes
                // through the fragment's callback with requestCode.
                fragment.requestPermissions(
                        new String[] { Manifest.permission.READ_CONTACTS }, requestCode);
            } else {
                fragment.requestPermissions(
                        new String[] { Manifest.permission.READ_CONTACTS }, requestCode);
            }
        }

    }

    public static void requestCallPhonePermission(Fragment fragment,
                                                  int requestCode) {
        if (PermissionUtils.isMarshmallowOrLater()) {

            // The fragment must be attached, since its activity is passed to the rationale check.
            if (ActivityCompat.shouldShowRequestPermissionRationale(fragment.getActivity(), Manifest.permission.CALL_PHONE)) {
                fragment.requestPermissions(
                        new String[] { Manifest.permission.CALL_PHONE }, requestCode);
            } else {
                fragment.requestPermissions(
                        new String[] { Manifest.permission.CALL_PHONE }, requestCode);
            }
        }
    }

    public static void requestBluetoothPermissions(Fragment fragment, int requestCode) {
        if(isMarshmallowOrLater()) {
            if(ActivityCompat.shouldShowRequestPermissionRationale(fragment.getActivity(), Manifest.permission.BLUETOOTH)
                    &&
                    ActivityCompat.shouldShowRequestPermissionRationale(fragment.getActivity(), Manifest.permission.BLUETOOTH_ADMIN)) {
                // Both Bluetooth permissions go in one request, so a single callback reports both
                // results.
                fragment.requestPermissions(new String[] { Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN }, requestCode);
            } else {
                fragment.requestPermissions(new String[] { Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN }, requestCode);
            }
        }
    }

    public static boolean hasBluetoothPermissions(Context context) {
        // Counts as denied if either permission is missing, so true on API 23 and above needs
        // both.
        boolean denied = isMarshmallowOrLater() &&
                ((ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH)
                    != PackageManager.PERMISSION_GRANTED) ||
                 (ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_ADMIN)
                    != PackageManager.PERMISSION_GRANTED));
        return !denied;
    }
}
