/*
 * Receives GPS permission, provider, position, speed and address events.
 */
package com.landazo.dassistance.call;

public interface LocationCallback {
    void onPermissionDenied();
    void onGpsDisabled();
    void onLocation(double latitude, double longtitude, int speed);
    void onAddress(String address);
}
