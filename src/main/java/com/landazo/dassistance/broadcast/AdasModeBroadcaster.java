/*
 * Sends one broadcast announcing an ADAS mode change, optionally carrying four extra settings
 * taken from an int array.
 */
package com.landazo.dassistance.broadcast;

import android.content.Context;
import android.content.Intent;

public class AdasModeBroadcaster {
    public static void sendModeChange(Context context, int mode, int[] params) {
        Intent adasMode = new Intent("com.hyic.aeb.action.adas.mode.change");
        adasMode.putExtra("com.hyic.aeb.extra.adas.mode", mode);

        // Extras go out only when the array has at least four entries; a null or shorter array
        // sends the mode alone.
        if (params != null && params.length > 3) {
            // Position is sent one higher than given, so 0 becomes 1.
            adasMode.putExtra("aeb.adas.position", params[0] + 1);
            adasMode.putExtra("aeb.adas.condition", params[1]);
            adasMode.putExtra("aeb.adas.sound", params[2]);
            adasMode.putExtra("aeb.adas.effect", params[3]);
        }

        context.sendBroadcast(adasMode);
    }
}
