// Stand-in for the phone's geocoding service: reverse lookups answered from a small list of streets.
package com.landazo.dassistance.phone;

import android.location.Address;
import android.location.Geocoder;
import android.location.Location;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Registered for every test in robolectric.properties. getFromLocation answers the street nearest
 * to the point, if one lies within 20 km; otherwise nothing, as for a point in the sea.
 */
@Implements(Geocoder.class)
public class PhoneGeocoder {
    // latitude, longitude, street, city, region, country
    private static final String[][] STREETS = {
            {"37.5663", "126.9779", "Sejong-daero", "Seoul", "Seoul", "South Korea"},
            {"37.4979", "127.0276", "Gangnam-daero", "Seoul", "Seoul", "South Korea"},
            {"35.1796", "129.0756", "Jungang-daero", "Busan", "Busan", "South Korea"},
            {"35.6812", "139.7671", "Marunouchi", "Tokyo", "Tokyo", "Japan"},
            {"40.7580", "-73.9855", "Broadway", "New York", "New York", "United States"},
            {"51.5072", "-0.1276", "Whitehall", "London", "England", "United Kingdom"},
            {"-23.5614", "-46.6559", "Avenida Paulista", "Sao Paulo", "Sao Paulo", "Brazil"},
            {"-34.6083", "-58.3712", "Avenida de Mayo", "Buenos Aires", "Buenos Aires", "Argentina"},
    };

    @Implementation
    protected static boolean isPresent() {
        // Always true in this stub, whereas Android's Geocoder.isPresent reports whether a
        // geocoding backend is installed.
        return true;
    }

    /**
     * Gives at most one address whatever maxResults asks and never throws IOException, and it
     * skips Android's check that throws IllegalArgumentException for latitude outside -90..90 or
     * longitude outside -180..180.
     */
    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        List<Address> result = new ArrayList<>();
        String[] nearest = null;
        float best = 20000f;
        for (String[] street : STREETS) {
            float[] metres = new float[1];
            Location.distanceBetween(latitude, longitude, Double.parseDouble(street[0]), Double.parseDouble(street[1]), metres);
            if (metres[0] < best) {
                best = metres[0];
                nearest = street;
            }
        }
        if (nearest != null && maxResults > 0) {
            Address address = new Address(Locale.getDefault());
            address.setLatitude(latitude);
            address.setLongitude(longitude);
            address.setThoroughfare(nearest[2]);
            address.setLocality(nearest[3]);
            address.setAdminArea(nearest[4]);
            address.setCountryName(nearest[5]);
            address.setAddressLine(0, nearest[2] + ", " + nearest[3] + ", " + nearest[5]);
            result.add(address);
        }
        return result;
    }
}
