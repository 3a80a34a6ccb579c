/*
 * Plain data holder for one drive_event_table row: the constructor fills every field once and the
 * getters hand the values back unchanged, with no setters, so a DriveEvent stays fixed after it is
 * built.
 */
package com.landazo.dassistance.database;

/**
 * One row of drive_event_table.
 */
public class DriveEvent {
    private int id;
    private String utcTime, localTime, timeZone, carId;
    private int event, speed, speedKind;
    /**
     * Coordinates are kept as double here, whereas DriveLog carries the same kind of values as
     * text.
     */
    private double latitude, longitude;
    /**
     * Held as float, unlike the double coordinates, so a ttc value passed in as a double must be
     * narrowed by the caller.
     */
    private float ttc;
    private int ldwsDirection, obdDirection;
    private String troubleCode;
    private int obdStatus;
    private String obdData;

    /**
     * Arguments are positional and several share a type (seven ints, five Strings), so a caller
     * that swaps, for example, speed and speedKind, or event and obdStatus, still compiles but
     * stores each value in the other's field.
     */
    public DriveEvent(int id, String utcTime, String localTime, String timeZone, String carId, int event, int speed,
                      int speedKind, double latitude, double longitude, float ttc, int ldwsDirection,
                      int obdDirection, String troubleCode, int obdStatus, String obdData) {
        this.id = id;
        this.utcTime = utcTime;
        this.localTime = localTime;
        this.timeZone = timeZone;
        this.carId = carId;
        this.event = event;
        this.speed = speed;
        this.speedKind = speedKind;
        this.latitude = latitude;
        this.longitude = longitude;
        this.ttc = ttc;
        this.ldwsDirection = ldwsDirection;
        this.obdDirection = obdDirection;
        this.troubleCode = troubleCode;
        this.obdStatus = obdStatus;
        this.obdData = obdData;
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

    public int getEvent() {
        return event;
    }

    public int getSpeed() {
        return speed;
    }

    public int getSpeedKind() {
        return speedKind;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public float getTtc() {
        return ttc;
    }

    public int getLdwsDirection() {
        return ldwsDirection;
    }

    public int getObdDirection() {
        return obdDirection;
    }

    public String getTroubleCode() {
        return troubleCode;
    }

    public int getObdStatus() {
        return obdStatus;
    }

    public String getObdData() {
        return obdData;
    }
}
