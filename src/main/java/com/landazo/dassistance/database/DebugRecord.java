/*
 * An immutable copy of one debug_table row. DriveDatabaseManager.getDebugSince builds it from the
 * cursor, in the table's column order.
 */
package com.landazo.dassistance.database;

/**
 * One row of debug_table. The extra is the row's utc_time, the mark written to debug_table_send.
 */
public class DebugRecord {
    private int id;
    private String utcTime, localTime, timeZone, carId;
    private int debugKind;
    private String data;

    public DebugRecord(int id, String utcTime, String localTime, String timeZone, String carId, int debugKind,
                       String data) {
        this.id = id;
        this.utcTime = utcTime;
        this.localTime = localTime;
        this.timeZone = timeZone;
        this.carId = carId;
        this.debugKind = debugKind;
        this.data = data;
    }

    /**
     * This is the only way to read utc_time back out. Passing it to getDebugSince returns the next
     * newer row, because that query matches strictly later times.
     */
    public String getExtra() {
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

    public int getDebugKind() {
        return debugKind;
    }

    public String getData() {
        return data;
    }
}
