/*
 * Reports which kind of network the device is using by asking the system ConnectivityManager for
 * its active network, or returns a sentinel when there is none.
 */
package com.landazo.dassistance.utility;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtil {

    /**
     * -1 cannot collide with a real type, because ConnectivityManager's network type constants are
     * all zero or greater.
     */
    public static final int TYPE_NOT_CONNECTED = -1;

    /**
     * Returns the ConnectivityManager type of the active network (TYPE_WIFI, TYPE_MOBILE, ...), or
     * TYPE_NOT_CONNECTED when no network is connected.
     */
    public static int getConnectivityStatus(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // getActiveNetworkInfo is null when there is no default network, and a network that is
        // still connecting is not counted as connected.
        if (activeNetwork != null && activeNetwork.isConnected()) {
            return activeNetwork.getType();
        }
        return TYPE_NOT_CONNECTED;
    }
}
