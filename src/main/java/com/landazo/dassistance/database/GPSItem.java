/*
 * Holds one recorded position with an id, a name and a timestamp string, and passes between
 * components as a Parcelable. The coordinates are kept four ways: boxed doubles, a Location, a
 * LatLng, and a second Location reused to hold midpoint results. The formatting methods parse the
 * stored time and render it with Korean conventions for the Korean locale and US conventions
 * otherwise. writeToParcel and the Parcel constructor must handle the fields in exactly the same
 * order.
 */
package com.landazo.dassistance.database;

import android.content.Context;
import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import com.landazo.dassistance.R;
import com.google.android.gms.maps.model.LatLng;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class GPSItem implements Parcelable {
    private int id;
    private String name;
    private String time;
    private Double latitude;
    private Double longitude;
    private Location location;
    private Location midLocation;
    private LatLng latLng;

    /**
     * latitude and longitude are unboxed here, so a null for either throws NullPointerException.
     * midLocation starts at the same point as location.
     */
    public GPSItem(int id, String name, String time, Double latitude, Double longitude) {
        this.id = id;
        this.name = name;
        this.time = time;
        this.latitude = latitude;
        this.longitude = longitude;
        this.location = new Location("gps");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        midLocation = new Location("gps");
        midLocation.setLatitude(latitude);
        midLocation.setLongitude(longitude);
        latLng = new LatLng(latitude, longitude);
    }

    /**
     * Reads in the order writeToParcel writes: one int, two strings, two doubles, then two
     * Locations and the LatLng.
     */
    public GPSItem(Parcel src) {
        id = src.readInt();
        name = src.readString();
        time = src.readString();
        latitude = src.readDouble();
        longitude = src.readDouble();
        location = Location.CREATOR.createFromParcel(src);
        midLocation = Location.CREATOR.createFromParcel(src);
        latLng = LatLng.CREATOR.createFromParcel(src);
    }

    /**
     * Averages the coordinates arithmetically; for example, latitudes 37.0 and 37.2 give 37.1. It
     * overwrites and returns the shared midLocation, so a later call changes the object an earlier
     * caller still holds.
     */
    public Location midpointLocation(Location t) {
        midLocation.setLatitude((this.location.getLatitude() + t.getLatitude()) / 2d);
        midLocation.setLongitude((this.location.getLongitude() + t.getLongitude()) / 2d);
        return midLocation;
    }

    /**
     * Unlike midpointLocation, this returns a new LatLng on every call and leaves the item
     * unchanged.
     */
    public LatLng midpointLatLng(LatLng lat) {
        return new LatLng((this.latLng.latitude + lat.latitude) / 2d, (this.latLng.longitude + lat.longitude) / 2d);
    }

    public Double getLatitude() {
        return latitude;
    }

    /**
     * Expects time in the form yyyy-MM-dd HH:mm:ss and returns the empty string if parsing fails.
     * The output pattern comes from a string resource, so its layout follows the active resources.
     */
    public String formatParkingTime(Context context) {
        String result = "";
        SimpleDateFormat beforeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        try {
            Date date = beforeFormat.parse(time);
            String type = context.getString(R.string.last_parking_time_display_type);
            SimpleDateFormat format;
            // Only an exact match with Locale.KOREA selects Korean symbols. Any other default,
            // including Korean language with a different region, uses US.
            if (Locale.KOREA.equals(Locale.getDefault())) {
                format = new SimpleDateFormat(type, Locale.KOREA);
            } else {
                format = new SimpleDateFormat(type, Locale.US);
            }
            result = format.format(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return result;
    }

    public Double getLongitude() {
        return longitude;
    }

    /**
     * Example: hour 14 and minute 5 format as "PM 02:05" under the US locale, with hours in the 01
     * to 12 range. A parse failure returns the empty string.
     */
    public String formatAmPm(Context context) {
        String result = "";
        SimpleDateFormat beforeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        try {
            Date date = beforeFormat.parse(time);
            SimpleDateFormat format;
            if (Locale.KOREA.equals(Locale.getDefault())) {
                format = new SimpleDateFormat("a hh:mm", Locale.KOREA);
            } else {
                format = new SimpleDateFormat("a hh:mm", Locale.US);
            }
            result = format.format(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return result;
    }

    public Location getLocation() {
        return location;
    }

    public LatLng getLatLng() {
        return latLng;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dst, int i) {
        dst.writeInt(id);
        dst.writeString(name);
        dst.writeString(time);
        dst.writeDouble(latitude);
        dst.writeDouble(longitude);
        location.writeToParcel(dst, i);
        midLocation.writeToParcel(dst, i);
        latLng.writeToParcel(dst, i);
    }

    /**
     * A raw-typed Creator whose two overridden methods delegate to typed helpers, so Android can
     * rebuild single items and arrays from a Parcel.
     */
    public static Creator<GPSItem> CREATOR = new Creator() {

        @Override
        public Object createFromParcel(Parcel source) {
            return createItem(source);
        }

        @Override
        public Object[] newArray(int size) {
            return createArray(size);
        }

        public GPSItem createItem(Parcel src) {
            return new GPSItem(src);
        }

        public GPSItem[] createArray(int size) {
            return new GPSItem[size];
        }

    };
}
