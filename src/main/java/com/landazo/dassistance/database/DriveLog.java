/*
 * Plain data holder for one server_drive_table row: every reading, including coordinates, speed
 * and maf, is stored and returned as the String it was given, with no parsing or checking.
 */
package com.landazo.dassistance.database;

/**
 * One row of server_drive_table, every value as text.
 */
public class DriveLog {
    private int id;
    /**
     * Because every measurement is text, a caller that needs arithmetic must parse it and handle
     * null or non-numeric values itself.
     */
    private String utcTime, localTime, timeZone, carId, latitude, longitude, accel, decel, speed, maf;

    /**
     * Arguments are positional and ten of them are Strings, so swapping two, such as accel and
     * decel, compiles and silently mislabels the data.
     */
    public DriveLog(int id, String utcTime, String localTime, String timeZone, String carId, String latitude,
                    String longitude, String accel, String decel, String speed, String maf) {
        this.id = id;
        this.utcTime = utcTime;
        this.localTime = localTime;
        this.timeZone = timeZone;
        this.carId = carId;
        this.latitude = latitude;
        this.longitude = longitude;
        this.accel = accel;
        this.decel = decel;
        this.speed = speed;
        this.maf = maf;
    }

    public String getUtcTime() {
        return utcTime;
    }

    public String getLocalTime() {
        return localTime;
    }

    public String getTimeZone() {
        return timeZone;
    }

    public String getCarId() {
        return carId;
    }

    public String getLatitude() {
        return latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public String getAccel() {
        return accel;
    }

    public String getDecel() {
        return decel;
    }

    public String getSpeed() {
        return speed;
    }

    public String getMaf() {
        return maf;
    }
}
