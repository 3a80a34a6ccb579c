/*
 * Plain data holder for one send_table row: the constructor stores the three per-table send marks
 * and three reserved strings, and the getters return them unchanged.
 */
package com.landazo.dassistance.database;

/**
 * One row of send_table: the utc times up to which each table has been sent.
 */
public class DriveSession {
    private int id;
    /**
     * The reserved values are stored but have no getter, so only id and the three dates can be
     * read back.
     */
    private String eventDate, driveDate, debugDate, reserved1, reserved2, reserved3;

    public DriveSession(int id, String eventDate, String driveDate, String debugDate, String reserved1,
                        String reserved2, String reserved3) {
        this.id = id;
        this.eventDate = eventDate;
        this.driveDate = driveDate;
        this.debugDate = debugDate;
        this.reserved1 = reserved1;
        this.reserved2 = reserved2;
        this.reserved3 = reserved3;
    }

    public int getId() {
        return id;
    }

    public String getEventDate() {
        return eventDate;
    }

    public String getDriveDate() {
        return driveDate;
    }

    public String getDebugDate() {
        return debugDate;
    }
}
