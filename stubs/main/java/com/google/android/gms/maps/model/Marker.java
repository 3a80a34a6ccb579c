// Stand-in for the Google Maps Android API: a marker on a map, copied from its options when added.
package com.google.android.gms.maps.model;

/**
 * Immutable, unlike the real Marker with setPosition.
 */
public final class Marker {
    private final LatLng position;
    private final BitmapDescriptor icon;

    public Marker(MarkerOptions options) {
        position = options.getPosition();
        icon = options.getIcon();
    }

    public LatLng getPosition() {
        return position;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }
}
