/*
 * Serves every read and write the app makes against the drive database through one shared SQLite
 * handle. Date-range readers add a clause from dateRangeClause and, for events, a speed condition
 * from one of the band helpers. They then aggregate drive_table or drive_event_table into a number
 * or model object. The Since methods page through rows newer than a given utc_time, and send_table
 * stores those time markers per table. initializeInstance must run before getInstance, and the
 * helper it receives is kept for the life of the process.
 */
package com.landazo.dassistance.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Singleton access to the app's SQLite tables. Every method goes through the shared open/close
 * reference count and catches SQLiteException, returning a default value instead of throwing.
 */
public class DriveDatabaseManager {

    private final static String TAG = DriveDatabaseManager.class.getSimpleName();

    /**
     * Set once by initializeInstance and never cleared.
     */
    private static DriveDatabaseManager instance;
    /**
     * Static and assigned only together with instance, so every call uses the same helper.
     */
    private static SQLiteOpenHelper openHelper;
    /**
     * Shared by all callers while openCount is above 0. After the last close it refers to a closed
     * database until the next first open replaces it.
     */
    private SQLiteDatabase database;
    /**
     * Changed only inside the synchronized openDatabase and closeDatabase.
     */
    private AtomicInteger openCount = new AtomicInteger();

    /**
     * Maps a band number to a speed condition. Lower bounds are exclusive and upper bounds
     * inclusive, so bands never overlap and a speed of exactly 100 falls in band 2. Any band other
     * than 1 to 4 yields an empty string, which leaves the query with an empty AND operand.
     * rawQuery then throws SQLiteException, which the callers catch, and they return 0.
     */
    private String speedBandClause(int speedBand) {
        String clause = "";
        switch (speedBand) {
            case 1:
                // 100 초과
                clause = "speed > 100";
                break;
            case 2:
                // 80 초과 100 이하
                clause = "speed > 80 AND speed <= 100 ";
                break;
            // A speed of exactly 80 falls in this band and 40 in band 4. Speeds at or below 20
            // match no band.
            case 3:
                // 40 초과 80 이하
                clause = "speed > 40 AND speed <= 80 ";
                break;
            case 4:
                // 20 초과 40 이하
                clause = "speed > 20 AND speed <= 40 ";
                break;
        }
        return clause;
    }

    /**
     * Used by the countLdws methods. Band 3 starts at 55 inclusive, and no band covers speeds
     * below 55. Bands other than 1 to 3 yield an empty string, with the same effect as in
     * speedBandClause.
     */
    private String speedBandClauseSimple(int speedBand) {
        String clause = "";
        switch (speedBand) {
            case 1:
                // 100 초과
                clause = "speed > 100";
                break;
            case 2:
                // 80 초과 100 이하
                clause = "speed > 80 AND speed <= 100 ";
                break;
            // A row at speed 60 lands in band 3 with either helper, while a row at 45 lands in
            // band 3 of speedBandClause only.
            case 3:
                // 55 이상 80 이하
                clause = "speed >= 55 AND speed <= 80 ";
                break;
        }
        return clause;
    }

    /**
     * Only the first call has any effect; later calls keep the first helper.
     */
    public static synchronized void initializeInstance(SQLiteOpenHelper helper) {
        // Synchronized on the class, so two threads calling at once still create a single
        // instance.
        if (instance == null) {
            instance = new DriveDatabaseManager();
            openHelper = helper;
        }
    }

    /**
     * Throws until initializeInstance has run.
     */
    public static synchronized DriveDatabaseManager getInstance() {
        if (instance == null) {
            throw new IllegalStateException(DriveDatabaseManager.class.getSimpleName() +
                    " is not initialized, call initializeInstance(..) method first.");
        }

        return instance;
    }

    /**
     * Reference-counted: the first caller gets the writable database from the helper, and later
     * callers share that handle. Each openDatabase call must be matched by exactly one
     * closeDatabase call. An unmatched open keeps the count above 0 and the database open.
     */
    private synchronized SQLiteDatabase openDatabase() {
        // With two overlapping users, the first open raises the count to 1 and fetches the handle,
        // and the second raises it to 2 and reuses it. The first close drops the count to 1 and
        // leaves the handle open, and only the second close, back to 0, closes it.
        if (openCount.incrementAndGet() == 1) {
            database = openHelper.getWritableDatabase();
        }
        return database;
    }

    /**
     * The handle is closed only when the count returns to 0; the next openDatabase then fetches a
     * fresh one from the helper.
     */
    private synchronized void closeDatabase() {
        if (openCount.decrementAndGet() == 0) {
            database.close();
        }
    }

    /**
     * range 1 selects the single calendar day of date. Any other value selects the whole calendar
     * month containing it, from 'start of month' up to the day before the next month starts.
     * Because date passes through DATE(), any time part in it is ignored. A null date becomes the
     * text null, which DATE() turns into NULL, so no row matches.
     */
    private String dateRangeClause(String date, int range) {
        String clause = "";
        // escape quotes so the date stays inside the SQL string literal
        if (date != null) {
            date = date.replace("'", "''");
        }
        // DATE() on both sides compares calendar days, so every time of day on that date matches.
        if (range == 1) {
            clause = "DATE(local_time) = DATE('" + date + "')";
        } else {
            // Stepping to the start of the next month and back one day gives the month's real last
            // day, 28, 29, 30 or 31.
            clause = "DATE(local_time) >= DATE('" + date + "', 'start of month') AND DATE(local_time) <= DATE('" + date + "', 'start of month', '+1 month', '-1 day')";
        }
        return clause;
    }

    /**
     * Sums driving_time, which only updateDriveRecord fills, with its blocks of 600 speed samples.
     * A row that was inserted and never merged contributes 0.
     */
    public int getTotalDrivingTime(String date, int range) {
        int result = 0;
        String where = dateRangeClause(date, range);
        String query = "SELECT SUM(driving_time) FROM drive_table WHERE " + where;

        // openDatabase is called inside the try, so the finally's closeDatabase always pairs with
        // it, even when rawQuery throws.
        try {
            SQLiteDatabase db = openDatabase();
            Cursor c = db.rawQuery(query, null);
            // Aggregate queries without GROUP BY return exactly one row, and SUM is NULL when
            // nothing matches. Starting at the last row and stepping forward reads just that row.
            if (c.moveToLast()) {

                do {
                    result = c.getInt(0);
                } while (c.moveToNext());

            }

            // A failure while closing the cursor is caught here, so the value already read is
            // still returned.
            try {
                c.close();
            } catch (SQLiteException e) {
                e.printStackTrace();
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
        } finally {
            closeDatabase();
        }

        return result;
    }

    /**
     * Same pattern as getTotalDrivingTime, over idle_time, which updateDriveRecord derives from
     * the idle counter alone.
     */
    public int getTotalIdleTime(String date, int range) {
        int result = 0;
        String where = dateRangeClause(date, range);
        String query = "SELECT SUM(idle_time) FROM drive_table WHERE " + where;

        try {
            SQLiteDatabase db = openDatabase();
            Cursor c = db.rawQuery(query, null);
            if (c.moveToLast()) {

                do {
                    result = c.getInt(0);
                } while (c.moveToNext());

            }
            try {
                c.close();
            } catch (SQLiteException e) {
                e.printStackTrace();
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
        } finally {
            closeDatabase();
        }

        return result;
    }

    /**
     * Each row's distance is already the merged total that updateDriveRecord wrote back, so this
     * sums whole drives.
     */
    public float getTotalDistance(String date, int range) {
        float result = 0;
        String where = dateRangeClause(date, range);
        // The sum is rounded to two decimals in SQL before it is read as a float.
        String query = "SELECT ROUND(SUM(distance), 2) FROM drive_table WHERE " + where;

        try {
            SQLiteDatabase db = openDatabase();
            Cursor c = db.rawQuery(query, null);
            if (c.moveToLast()) {

                do {
                    result = c.getFloat(0);
                } while (c.moveToNext());

            }

            try {
                c.close();
            } catch (SQLiteException e) {
                e.printStackTrace();
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
        } finally {
            closeDatabase();
        }

        return result;
    }

    /**
     * Returns one ratio of sums, not a mean of per-row mileages. Rows (100, 10) and (20, 4) give
     * 120 / 14 = 8.57, which rounds to 8.6, while averaging their mileages would give 7.5. Rows
     * with fuel 0, such as those reset by the version 4 upgrade, are left out.
     */
    public float getFuelEfficiency(String date, int range) {
        float result = 0;
        String where = dateRangeClause(date, range);
        // Only rows with recorded fuel are included, so distance driven without fuel data does not
        // inflate the ratio.
        String query = "SELECT SUM(distance), SUM(fuel_consumption) FROM drive_table WHERE fuel_consumption > 0 AND " + where;

        try {
            SQLiteDatabase db = openDatabase();
            Cursor c = db.rawQuery(query, null);
            if (c.moveToLast()) {

                float distance, fuel;
                do {
                    // Guards against division by zero when the summed fuel is not positive.
                    if (c.getFloat(1) > 0) {
                        distance = c.getFloat(0);
                        fuel = c.getFloat(1);
                        result = distance / fuel;
                    }
                } while (c.moveToNext());

            }

            try {
                c.close();
                if (result > 0) {
                    // Rounds to one decimal: 123.4 / 9.0 = 13.711, and Math.round(137.11) / 10
                    // gives 13.7.
                    result = Math.round(result * 10) / 10.0f;
                }
            } catch (SQLiteException e) {
                e.printStackTrace();
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
        } finally {
            closeDatabase();
        }

        return result;
    }

    /**
     * Same pattern as getTotalDistance, over fuel_consumption, rounded in SQL to two decimals.
     */
    public float getTotalFuel(String date, int range) {
        float result = 0;
        String where = dateRangeClause(date, range);
        String query = "SELECT ROUND(SUM(fuel_consumption), 2) FROM drive_table WHERE " + where;

        try {
            SQLiteDatabase db = openDatabase();
            Cursor c = db.rawQuery(query, null);
            if (c.moveToLast()) {

                do {
                    result = c.getFloat(0);
                } while (c.moveToNext());

            }

            try {
                c.close();
            } catch (SQLiteException e) {
                e.printStackTrace();
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
        } finally {
            closeDatabase();
        }

        return result;
    }

    /**
     * Reads one row per drive and does the weighting in Java, because each row carries its own
     * sample count.
     */
    public int getAverageSpeed(String date, int range) {
        String where = dateRangeClause(date, range);
        // avg_speed is rounded to one decimal per row before weighting, so the result can differ
        // slightly from weighting the stored values.
        String query = "SELECT count, ROUND(avg_speed, 1) FROM drive_table WHERE " + where;

        int count, total = 0;
        float totalSum = 0;
        try {
            SQLiteDatabase db = openDatabase();

            Cursor c = db.rawQuery(query, null);
            while (c.moveToNext()) {
                count = c.getInt(0);
                // Each row's average is weighted by its count, so the result is the mean over all
                // merged samples rather than over rows.
                totalSum += count * c.getFloat(1);
                total += count;
            }
            // A failure here goes to the outer catch and 0 is returned. The return inside the try
            // still runs the finally, so the database is closed first.
            c.close();

            // The cast applies to totalSum before the division, so this is integer division
            // truncated toward zero. Rows (count 2, avg 60.5) and (count 1, avg 30) give 151 / 3 =
            // 50.
            return total == 0 ? 0 : (int) totalSum / total;

        } catch (SQLiteException e) {
            e.printStackTrace();
        } finally {
            closeDatabase();
        }

        return 0;
    }

    /**
     * MAX over the per-row maxima gives the highest speed reached in any drive in the range.
     */
    public int getMaxSpeed(String date, int range) {
        int result = 0;
        String where = dateRangeClause(date, range);
        String query = "SELECT MAX(max_speed) FROM drive_table WHERE " + where;

        try {
            SQLiteDatabase db = openDatabase();
            Cursor c = db.rawQuery(query, null);
            if (c.moveToLast()) {

                do {
                    result = c.getInt(0);
                } while (c.moveToNext());

            }

            try {
                c.close();
            } catch (SQLiteException e) {
                e.printStackTrace();
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
        } finally {
            closeDatabase();
        }

        return result;
    }

    /**
     * Sums the per-row counters, each already accumulated over that row's merged samples by
     * updateDriveRecord.
     */
    public int getTotalRapidAcceleration(String date, int range) {
        int result = 0;
        String where = dateRangeClause(date, range);
        String query = "SELECT SUM(rapid_acceleration) FROM drive_table WHERE " + where;

        try {
            SQLiteDatabase db = openDatabase();
            Cursor c = db.rawQuery(query, null);
            if (c.moveToLast()) {

                do {
                    result = c.getInt(0);
                } while (c.moveToNext());

            }

            try {
                c.close();
            } catch (SQLiteException e) {
                e.printStackTrace();
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
        } finally {
            closeDatabase();
        }

        return result;
    }

    /**
     * Same as getTotalRapidAcceleration, over rapid_deceleration.
     */
    public int getTotalRapidDeceleration(String date, int range) {
        int result = 0;
        String where = dateRangeClause(date, range);
        String query = "SELECT SUM(rapid_deceleration) FROM drive_table WHERE " + where;

        try {
            SQLiteDatabase db = openDatabase();
            Cursor c = db.rawQuery(query, null);
            if (c.moveToLast()) {

                do {
                    result = c.getInt(0);
                } while (c.moveToNext());

            }

            try {
                c.close();
            } catch (SQLiteException e) {
                e.printStackTrace();
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
        } finally {
            closeDatabase();
        }

        return result;
    }

    /**
     * Counts drive rows, not merged samples: a row merged from five samples counts once, and the
     * five are recorded in its count column.
     */
    public int countDrives(String date, int range) {
        String where = dateRangeClause(date, range);
        String query = "SELECT COUNT(_id) FROM drive_table WHERE " + where;

        int result = 0;
        try {
            SQLiteDatabase db = openDatabase();
            Cursor c = db.rawQuery(query, null);
            if (c.moveToLast()) {
                do {
                    result = c.getInt(0);
                } while (c.moveToNext());
            }

            try {
                c.close();
            } catch (SQLiteException e) {
                e.printStackTrace();
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
        } finally {
            closeDatabase();
        }

        return result;
    }

    /**
     * Counts event 2 rows in one speed band and date range. The high, mid and low TTC methods
     * split rounded ttc values above 0.0 and below 1.0 into three non-overlapping bands.
     */
    public int countTtcHigh(String date, int range, int speedBand) {
        String clause = speedBandClause(speedBand);
        String where = dateRangeClause(date, range);
        // The TTC bands compare ttc rounded to one decimal. A stored 0.96 rounds to 1.0 and falls
        // outside this band, while 0.74 rounds to 0.7 and counts as mid. The upper bound here is
        // exclusive, unlike in the mid and low bands.
        String query = "SELECT COUNT(_id) FROM drive_event_table WHERE event = 2 AND ROUND(ttc, 1) > 0.7 AND ROUND(ttc, 1) < 1.0 AND " +
                clause + " AND " + where;

        int result = 0;
        try {
            SQLiteDatabase db = openDatabase();
            Cursor c = db.rawQuery(query, null);
            if (c.moveToLast()) {
                do {
                    result = c.getInt(0);
                } while (c.moveToNext());
            }
            try {
                c.close();
            } catch (SQLiteException e) {
                e.printStackTrace();
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
        } finally {
            closeDatabase();
        }

        return result;
    }

    /**
     * Mid band is rounded ttc in (0.5, 0.7]. A stored 0.64 rounds to 0.6 and counts here, while
     * 0.51 rounds to 0.5 and belongs to the low band.
     */
    public int countTtcMid(String date, int range, int speedBand) {
        String clause = speedBandClause(speedBand);
        String where = dateRangeClause(date, range);
        String query = "SELECT COUNT(_id) FROM drive_event_table WHERE event = 2 AND ROUND(ttc, 1) > 0.5 AND ROUND(ttc, 1) <= 0.7 AND " +
                clause + " AND " + where;

        int result = 0;
        try {
            SQLiteDatabase db = openDatabase();
            Cursor c = db.rawQuery(query, null);
            if (c.moveToLast()) {
                do {
                    result = c.getInt(0);
                } while (c.moveToNext());
            }
            try {
                c.close();
            } catch (SQLiteException e) {
                e.printStackTrace();
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
        } finally {
            closeDatabase();
        }

        return result;
    }

    /**
     * Low band is rounded ttc in (0.0, 0.5]. A stored 0.46 rounds to 0.5 and counts here.
     */
    public int countTtcLow(String date, int range, int speedBand) {
        String clause = speedBandClause(speedBand);
        String where = dateRangeClause(date, range);
        // A rounded ttc of 0.0, for example from a stored 0.04, falls in none of the three bands.
        String query = "SELECT COUNT(_id) FROM drive_event_table WHERE event = 2 AND ROUND(ttc, 1) > 0.0 AND ROUND(ttc, 1) <= 0.5 AND " +
                clause + " AND " + where;

        int result = 0;
        try {
            SQLiteDatabase db = openDatabase();
            Cursor c = db.rawQuery(query, null);
            if (c.moveToLast()) {
                do {
                    result = c.getInt(0);
                } while (c.moveToNext());
            }
            try {
                c.close();
            } catch (SQLiteException e) {
                e.printStackTrace();
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
        } finally {
            closeDatabase();
        }

        return result;
    }

    /**
     * Counts event 3 rows with ldws_direction 1 in one band of speedBandClauseSimple and the date
     * range. There is no band below 55, so slower warnings never count.
     */
    public int countLdwsLeft(String date, int range, int speedBand) {
        String clause = speedBandClauseSimple(speedBand);
        String where = dateRangeClause(date, range);
        String query = "SELECT COUNT(_id) FROM drive_event_table WHERE event = 3 AND ldws_direction = 1 AND " +
                clause + " AND " + where;

        int result = 0;
        try {
            SQLiteDatabase db = openDatabase();
            Cursor c = db.rawQuery(query, null);
            if (c.moveToLast()) {
                do {
                    result = c.getInt(0);
                } while (c.moveToNext());
            }
            try {
                c.close();
            } catch (SQLiteException e) {
                e.printStackTrace();
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
        } finally {
            closeDatabase();
        }

        return result;
    }

    /**
     * Same as countLdwsLeft, for ldws_direction 2.
     */
    public int countLdwsRight(String date, int range, int speedBand) {
        String clause = speedBandClauseSimple(speedBand);
        String where = dateRangeClause(date, range);
        String query = "SELECT COUNT(_id) FROM drive_event_table WHERE event = 3 AND ldws_direction = 2 AND " +
                clause + " AND " + where;

        int result = 0;
        try {
            SQLiteDatabase db = openDatabase();
            Cursor c = db.rawQuery(query, null);
            if (c.moveToLast()) {
                do {
                    result = c.getInt(0);
                } while (c.moveToNext());
            }
            try {
                c.close();
            } catch (SQLiteException e) {
                e.printStackTrace();
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
        } finally {
            closeDatabase();
        }

        return result;
    }

    /**
     * For the same arguments, this count is never larger than countLdwsLeft, because it adds one
     * more condition to the same filter.
     */
    public int countLdwsLeftMismatch(String date, int range, int speedBand) {
        String clause = speedBandClauseSimple(speedBand);
        String where = dateRangeClause(date, range);
        // Counts only rows where the two direction columns disagree. A NULL in either column makes
        // the comparison NULL, so such rows are not counted.
        String query = "SELECT COUNT(_id) FROM drive_event_table WHERE event = 3 AND ldws_direction = 1 AND ldws_direction != obd_direction AND " +
                clause + " AND " + where;

        int result = 0;
        try {
            SQLiteDatabase db = openDatabase();
            Cursor c = db.rawQuery(query, null);
            if (c.moveToLast()) {
                do {
                    result = c.getInt(0);
                } while (c.moveToNext());
            }
            try {
                c.close();
            } catch (SQLiteException e) {
                e.printStackTrace();
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
        } finally {
            closeDatabase();
        }

        return result;
    }

    /**
     * For the same arguments, this count is never larger than countLdwsRight.
     */
    public int countLdwsRightMismatch(String date, int range, int speedBand) {
        String clause = speedBandClauseSimple(speedBand);
        String where = dateRangeClause(date, range);
        // Same mismatch rule as countLdwsLeftMismatch, for ldws_direction 2.
        String query = "SELECT COUNT(_id) FROM drive_event_table WHERE event = 3 AND ldws_direction = 2 AND ldws_direction != obd_direction AND " +
                clause + " AND " + where;

        int result = 0;
        try {
            SQLiteDatabase db = openDatabase();
            Cursor c = db.rawQuery(query, null);
            if (c.moveToLast()) {
                do {
                    result = c.getInt(0);
                } while (c.moveToNext());
            }
            try {
                c.close();
            } catch (SQLiteException e) {
                e.printStackTrace();
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
        } finally {
            closeDatabase();
        }

        return result;
    }

    /**
     * Builds the track for the date range in three parts: the earliest located row, then every
     * event 1 row in time order, then the latest located row. Rows with both latitude and
     * longitude at 0 count as unlocated and are left out. A single located row that isn't
     * event 1 is added both as start and as end.
     */
    public ArrayList<GPSItem> getGpsTrack(String date, int range) {
        ArrayList<GPSItem> result = new ArrayList<>();
        String where = dateRangeClause(date, range);
        String query = "SELECT _id, utc_time, local_time, latitude, longitude, event FROM drive_event_table WHERE " +
                "(latitude != 0 OR longitude != 0) AND " + where;
        // All three queries share the base filter, so start, events and end are drawn from the
        // same located rows in the same range.
        String startQuery = query + " ORDER BY utc_time ASC LIMIT 1";
        String eventQuery = query + " AND event = 1 ORDER BY utc_time ASC";
        // If the only located row is event 1, both the start and end checks skip it, and the track
        // holds just that row from eventQuery.
        String endQuery = query + " ORDER BY utc_time DESC LIMIT 1";

        try {
            int index, event;
            String utctime, localtime;
            double lat, lon;

            // 출발 위치
            SQLiteDatabase db = openDatabase();
            Cursor startCursor = db.rawQuery(startQuery, null);
            // The LIMIT 1 cursor has at most one row, so this loop runs once or not at all.
            if (startCursor.moveToLast()) {
                do {
                    index = startCursor.getInt(0);
                    utctime = startCursor.getString(1);
                    localtime = startCursor.getString(2);
                    lat = startCursor.getDouble(3);
                    lon = startCursor.getDouble(4);
                    event = startCursor.getInt(5);
                    // An event 1 start point is skipped here because eventQuery adds it anyway;
                    // without this check it would appear twice.
                    if (event != 1) {
                        result.add(new GPSItem(index, utctime, localtime, lat, lon));
                    }
                } while (startCursor.moveToNext());
            }
            startCursor.close();

            // Every event 1 row is added in ascending utc_time, between the start and end points.
            Cursor eventCursor = db.rawQuery(eventQuery, null);
            while (eventCursor.moveToNext()) {
                index = eventCursor.getInt(0);
                utctime = eventCursor.getString(1);
                localtime = eventCursor.getString(2);
                lat = eventCursor.getDouble(3);
                lon = eventCursor.getDouble(4);
                result.add(new GPSItem(index, utctime, localtime, lat, lon));
            }
            eventCursor.close();

            // 도착 위치
            Cursor endCursor = db.rawQuery(endQuery, null);
            if (endCursor.moveToLast()) {
                do {
                    index = endCursor.getInt(0);
                    utctime = endCursor.getString(1);
                    localtime = endCursor.getString(2);
                    lat = endCursor.getDouble(3);
                    lon = endCursor.getDouble(4);
                    event = endCursor.getInt(5);
                    // The end point gets the same check, since event 1 rows already come from
                    // eventQuery.
                    if (event != 1) {
                        result.add(new GPSItem(index, utctime, localtime, lat, lon));
                    }
                } while (endCursor.moveToNext());
            }
            endCursor.close();

        } catch (SQLiteException e) {
            e.printStackTrace();
        } finally {
            closeDatabase();
        }

        return result;
    }

    /**
     * Starts a drive row with count 1 and returns its row id, or -1 if the insert fails.
     * updateDriveRecord takes such an id and merges later values into the row.
     */
    public long insertDrive(String utctime, String localtime, float distance, float fuel
            , float avgspeed, int maxspeed, int racc, int rdec
            , int speeding, int normal, int eco, int slow, int idle) {
        long result = -1;

        ContentValues values = new ContentValues();
        values.put("utc_time", utctime);
        values.put("local_time", localtime);
        // Records the device's current zone id. updateDriveRecord overwrites it with the zone at
        // each merge.
        values.put("timezone", TimeZone.getDefault().getID());
        values.put("count", 1);                     // 1 for new
        values.put("distance", distance);
        // driving_time and idle_time start at 0 and are computed only in updateDriveRecord.
        values.put("driving_time", 0);
        values.put("idle_time", 0);
        // A fuel value of 0 stores a mileage of 0 instead of dividing by zero.
        values.put("avg_mileage", fuel > 0 ? (distance / fuel) : 0);
        values.put("fuel_consumption", fuel);
        values.put("avg_speed", avgspeed);
        values.put("max_speed", maxspeed);
        values.put("rapid_acceleration", racc);
        values.put("rapid_deceleration", rdec);
        values.put("high_speed_cnt", speeding);
        values.put("normal_speed_cnt", normal);
        values.put("eco_speed_cnt", eco);
        values.put("low_speed_cnt", slow);
        values.put("idle_speed_cnt", idle);

        try {
            SQLiteDatabase db = openDatabase();
            result = db.insert("drive_table", null, values);
        } catch (SQLiteException e) {
            e.printStackTrace();
        } finally {
            closeDatabase();
        }

        return result;
    }

    /**
     * Merges one new sample into an existing drive row. Distance, fuel and all counters are
     * summed, the larger max speed is kept, average speed becomes a weighted mean, and mileage and
     * the two time blocks are recomputed from the merged totals. A stored distance 10 and fuel 1
     * plus a new 5 and 0.5 give 15, 1.5 and a mileage of 10. Returns 1 for an existing row, 0 for
     * an unknown rowId, and -1 on a SQLite failure.
     */
    public int updateDriveRecord(int rowId, float distance, float fuel
            , float avgspeed, int maxspeed, int racc, int rdec
            , int speeding, int normal, int eco, int slow, int idle) {
        int result = -1;
        float dis, avg, mlg;
        int count, mls, drt, idt, total;

        // The same bound argument selects the row and then targets the update.
        String[] whereArgs = new String[]{String.valueOf(rowId)};
        String query = "SELECT count, distance, avg_mileage, fuel_consumption, avg_speed, max_speed, " +
                "rapid_acceleration, rapid_deceleration, high_speed_cnt, normal_speed_cnt, eco_speed_cnt, low_speed_cnt, " +
                "idle_speed_cnt FROM drive_table WHERE _id=?";

        try {
            SQLiteDatabase db = openDatabase();
            Cursor c = db.rawQuery(query, whereArgs);
            count = 0;
            mlg = 0;
            drt = 0;
            idt = 0;
            // If no row has this rowId the loop is skipped. count then becomes 1, the derived
            // values stay 0, and the update below matches no row and returns 0.
            if (c.moveToLast()) {

                do {
                    count = c.getInt(0);
                    // Distance and fuel accumulate into the parameters, so mlg below is the ratio
                    // of the merged totals, not of this sample alone.
                    dis = c.getFloat(1) + distance;
                    distance = dis;
                    fuel += c.getFloat(3);
                    mlg = fuel > 0 ? (distance / fuel) : 0;
                    // A non-positive avgspeed keeps the stored average. count is still incremented
                    // below, so such a sample is included in the weight of later merges.
                    if (avgspeed > 0) {
                        // This is a running mean weighted by the number of samples already merged.
                        // A stored count of 3 and average of 60 with a new 80 gives (3 * 60 + 80)
                        // / 4 = 65.
                        avg = ((count * c.getFloat(4)) + avgspeed) / (count + 1);
                        avgspeed = avg;
                    } else avgspeed = c.getFloat(4);
                    // Keeps the larger of the stored maximum and the new one.
                    if (maxspeed < c.getInt(5)) {
                        mls = c.getInt(5);
                        maxspeed = mls;
                    }
                    // From here the counter parameters hold the merged totals that are written
                    // back.
                    racc += c.getInt(6);
                    rdec += c.getInt(7);
                    speeding += c.getInt(8);
                    normal += c.getInt(9);
                    eco += c.getInt(10);
                    slow += c.getInt(11);
                    idle += c.getInt(12);
                    total = speeding + normal + eco + slow + idle;
                    // drt counts whole blocks of 600 across all five speed counters, but any
                    // nonzero total under 600 still counts as 1: a total of 300 gives 1, 1250
                    // gives 2, and 0 gives 0.
                    drt = total > 0 && total < 600 ? 1 : total / 600;
                    // idt counts whole blocks of 600 from the idle counter alone, with no minimum
                    // of 1: 599 gives 0 and 1200 gives 2.
                    idt = idle / 600;
                } while (c.moveToNext());

            }
            c.close();

            // The row's zone is replaced with the device's zone at the time of this merge.
            ContentValues values = new ContentValues();
            values.put("timezone", TimeZone.getDefault().getID());
            // count records how many samples have been merged into this row; insertDrive stores
            // the first one as 1.
            count++;
            values.put("count", count);
            values.put("distance", distance);
            values.put("driving_time", drt);
            values.put("idle_time", idt);
            values.put("avg_mileage", mlg);
            values.put("fuel_consumption", fuel);
            values.put("avg_speed", avgspeed);
            values.put("max_speed", maxspeed);
            values.put("rapid_acceleration", racc);
            values.put("rapid_deceleration", rdec);
            values.put("high_speed_cnt", speeding);
            values.put("normal_speed_cnt", normal);
            values.put("eco_speed_cnt", eco);
            values.put("low_speed_cnt", slow);
            values.put("idle_speed_cnt", idle);

            // The row is rewritten as a whole from the merged values. update returns the number of
            // rows changed.
            result = db.update("drive_table", values, "_id=?", whereArgs);

        } catch (SQLiteException e) {
            e.printStackTrace();
        } finally {
            closeDatabase();
        }

        return result;
    }

    /**
     * Returns up to 20 rows, as DriveLog objects, for one page of server samples.
     */
    public ArrayList<DriveLog> getServerDrivesSince(String utctime) {
        ArrayList<DriveLog> result = new ArrayList<>();
        // Quote doubling keeps utctime inside the SQL string literal. A null becomes the text
        // null, which datetime() turns into NULL, so no row matches. Rows come back oldest first,
        // at most 20 per call, and strictly after utctime. Passing the last returned utc_time
        // therefore fetches the next batch.
        String where = "utc_time > datetime('" + (utctime == null ? null : utctime.replace("'", "''")) + "')";
        String query = "SELECT _id, utc_time, local_time, timezone, vehicle_id, latitude, longitude, " +
                "rapid_acceleration, rapid_deceleration, speed, maf FROM server_drive_table WHERE " +
                where + " ORDER BY utc_time ASC LIMIT 20";

        try {
            SQLiteDatabase db = openDatabase();
            String racc, rdec, speed, maf, lat, lon, localtime, timezone, vid;
            Cursor c = db.rawQuery(query, null);
            while (c.moveToNext()) {
                int id = c.getInt(0);
                utctime = c.getString(1);
                localtime = c.getString(2);
                timezone = c.getString(3);
                vid = c.getString(4);
                lat = c.getString(5);
                lon = c.getString(6);
                // These integer columns are turned into strings because that is what DriveLog
                // takes.
                racc = String.valueOf(c.getInt(7));
                rdec = String.valueOf(c.getInt(8));
                speed = c.getString(9);
                maf = c.getString(10);
                result.add(new DriveLog(id, utctime, localtime, timezone, vid, lat, lon, racc, rdec, speed, maf));
            }
            c.close();
        } catch (SQLiteException e) {
            e.printStackTrace();
        } finally {
            closeDatabase();
        }

        return result;
    }

    /**
     * Stores one sample with its text columns as given. A null utctime is stored as NULL rather
     * than the column default, and such a row never satisfies the utc_time comparison in
     * getServerDrivesSince.
     */
    public long insertServerDrive(String utctime, String localtime, String vehicleid, String latitude, String longitude,
                                  int racc, int rdec, String speed, String maf) {
        long result = -1;

        ContentValues values = new ContentValues();
        values.put("utc_time", utctime);
        values.put("local_time", localtime);
        values.put("timezone", TimeZone.getDefault().getID());
        values.put("vehicle_id", vehicleid);
        values.put("latitude", latitude);
        values.put("longitude", longitude);
        values.put("rapid_acceleration", racc);
        values.put("rapid_deceleration", rdec);
        values.put("speed", speed);
        values.put("maf", maf);

        try {
            SQLiteDatabase db = openDatabase();
            result = db.insert("server_drive_table", null, values);
        } catch (SQLiteException e) {
            e.printStackTrace();
        } finally {
            closeDatabase();
        }

        return result;
    }

    /**
     * Run in month 5, the calendar moves to month 3 and the cutoff is the start of month 3, so
     * rows from months 3, 4 and 5 are kept. Run in month 2, Calendar.add rolls back to month 12 of
     * the previous year.
     */
    public long deleteOldServerDrives(String utctime) {
        long result = -1;
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.MONTH, -2);
        // The cutoff is midnight on the first day of the month two months back; Calendar.MONTH is
        // zero-based, hence the +1. Whatever day of the month this runs, the current and previous
        // months are kept in full.
        String localtime = String.format(Locale.US, "%04d-%02d-01 00:00:00", cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1);
        // A row is deleted only when its utc_time is at or before the given time and its
        // local_time is also before the cutoff. Both compare as text, which orders correctly for
        // the fixed-width format above.
        String where = "utc_time <= ? AND local_time < ?";
        // Both times are bound as arguments, so quotes in utctime need no doubling here, unlike in
        // the Since queries.
        String[] whereArgs = new String[]{utctime, localtime};

        try {
            SQLiteDatabase db = openDatabase();
            result = db.delete("server_drive_table", where, whereArgs);
        } catch (SQLiteException e) {
            e.printStackTrace();
        } finally {
            closeDatabase();
        }

        return result;
    }

    /**
     * Returns the vehicle_id of every kind 6 row in table order, duplicates included.
     */
    public ArrayList<String> getDebugVehicleIds() {
        ArrayList<String> result = new ArrayList<>();
        // kind 6 rows are the ones deleteOldDebug never removes.
        String query = "SELECT vehicle_id FROM debug_table WHERE kind = 6";

        try {
            SQLiteDatabase db = openDatabase();
            Cursor c = db.rawQuery(query, null);
            while (c.moveToNext()) {
                result.add(c.getString(0));
            }
            c.close();
        } catch (SQLiteException e) {
            e.printStackTrace();
        } finally {
            closeDatabase();
        }

        return result;
    }

    /**
     * utc_time and local_time are left out, so SQLite fills both with the current times at insert.
     */
    public long insertDebug(String vid, int kind, String data) {
        long result = -1;

        ContentValues values = new ContentValues();
        values.put("timezone", TimeZone.getDefault().getID());
        values.put("vehicle_id", vid);
        values.put("kind", kind);
        values.put("data", data);

        try {
            SQLiteDatabase db = openDatabase();
            result = db.insert("debug_table", null, values);
        } catch (SQLiteException e) {
            e.printStackTrace();
        } finally {
            closeDatabase();
        }

        return result;
    }

    public DebugRecord getDebugSince(String utctime) {
        DebugRecord result = null;
        // Returns only the oldest debug row after utctime, or null when there is none.
        String clause = "utc_time > datetime('" + (utctime == null ? null : utctime.replace("'", "''")) + "')";
        String query = "SELECT _id, utc_time, local_time, timezone, vehicle_id, kind, data FROM debug_table WHERE " + clause + " ORDER BY utc_time ASC LIMIT 1";

        try {
            SQLiteDatabase db = openDatabase();
            Cursor c = db.rawQuery(query, null);
            if (c.moveToLast()) {
                do {
                    int id = c.getInt(0);
                    utctime = c.getString(1);
                    String localtime = c.getString(2);
                    String timezone, vid, data;
                    int kind;
                    timezone = c.getString(3);
                    vid = c.getString(4);
                    kind = c.getInt(5);
                    data = c.getString(6);

                    result = new DebugRecord(id, utctime, localtime, timezone, vid, kind, data);

                } while (c.moveToNext());
            }

            try {
                c.close();
            } catch (SQLiteException e) {
                e.printStackTrace();
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
        } finally {
            closeDatabase();
        }

        return result;
    }

    /**
     * Compares utc_time to the bound value as text and returns the number of rows removed, or -1
     * if SQLite fails.
     */
    public long deleteOldDebug(String utctime) {
        long result = -1;
        // Rows of kind 6 are kept regardless of age.
        String where = "kind != 6 AND utc_time <= ?";
        String[] whereArgs = new String[]{utctime};

        try {
            SQLiteDatabase db = openDatabase();
            result = db.delete("debug_table", where, whereArgs);
        } catch (SQLiteException e) {
            e.printStackTrace();
        } finally {
            closeDatabase();
        }

        return result;
    }

    /**
     * Stores one event with both timestamps filled by SQLite at insert time. Latitude and
     * longitude both 0 mark the row as unlocated, so getGpsTrack and getLastGpsLocation skip it.
     */
    public long insertDriveEvent(String vid, int event, int speed, int speedKind
            , double lat, double lon, float ttc, int ldwsDirection, int obdDirection
            , String trouble, int status, String data) {
        long result = -1;

        ContentValues values = new ContentValues();
        values.put("timezone", TimeZone.getDefault().getID());
        values.put("vehicle_id", vid);
        values.put("event", event);
        values.put("speed", speed);
        values.put("speed_kind", speedKind);
        values.put("latitude", lat);
        values.put("longitude", lon);
        values.put("ttc", ttc);
        values.put("ldws_direction", ldwsDirection);
        values.put("obd_direction", obdDirection);
        values.put("trouble_code", trouble);
        values.put("odb_status", status);
        values.put("odb_data", data);

        try {
            SQLiteDatabase db = openDatabase();
            result = db.insert("drive_event_table", null, values);
        } catch (SQLiteException e) {
            e.printStackTrace();
        } finally {
            closeDatabase();
        }

        return result;
    }

    public GPSItem getLastGpsLocation() {
        GPSItem result = null;
        // No parentheses are needed because this is the only condition. Returns the latest located
        // event row, or null when none exists.
        String where = "latitude != 0 OR longitude != 0";
        String query = "SELECT _id, utc_time, local_time, latitude, longitude FROM drive_event_table " +
                "WHERE " + where + " ORDER BY utc_time DESC LIMIT 1";

        try {
            SQLiteDatabase db = openDatabase();
            Cursor c = db.rawQuery(query, null);
            // Because of LIMIT 1, this loop runs at most once.
            while (c.moveToNext()) {
                int index = c.getInt(0);
                String utctime = c.getString(1);
                String localtime = c.getString(2);
                double lat = c.getDouble(3);
                double lon = c.getDouble(4);
                result = new GPSItem(index, utctime, localtime, lat, lon);
            }
            c.close();
        } catch (SQLiteException e) {
            e.printStackTrace();
        } finally {
            closeDatabase();
        }

        return result;
    }

    public ArrayList<DriveEvent> getDriveEventsSince(String utctime) {
        ArrayList<DriveEvent> result = new ArrayList<>();
        // Event 1 rows, the ones getGpsTrack uses as track points, are left out. The result holds
        // at most 30 rows, oldest first, strictly after utctime; a null utctime matches nothing.
        String where = "utc_time > datetime('" + (utctime == null ? null : utctime.replace("'", "''")) + "') AND event != 1";
        String query = "SELECT _id, utc_time, local_time, timezone, vehicle_id, event, speed, speed_kind, " +
                "latitude, longitude, ttc, ldws_direction, obd_direction, trouble_code, odb_status, odb_data " +
                "FROM drive_event_table WHERE " + where + " ORDER BY utc_time ASC LIMIT 30";

        try {
            SQLiteDatabase db = openDatabase();
            Cursor c = db.rawQuery(query, null);
            while (c.moveToNext()) {
                int id = c.getInt(0);
                String occurred_utctime = c.getString(1);
                String occurred_localtime = c.getString(2);
                String timezone = c.getString(3);
                String vid = c.getString(4);
                int event = c.getInt(5);
                int speed = c.getInt(6);
                int speedKind = c.getInt(7);
                double lat = c.getDouble(8);
                double lon = c.getDouble(9);
                float ttc = c.getFloat(10);
                int ldws = c.getInt(11);
                int obdDirection = c.getInt(12);
                String trouble = c.getString(13);
                int status = c.getInt(14);
                String data = c.getString(15);

                DriveEvent driveEvent = new DriveEvent(id, occurred_utctime, occurred_localtime, timezone, vid, event, speed, speedKind
                        , lat, lon, ttc, ldws, obdDirection, trouble, status, data);
                result.add(driveEvent);
            }
            c.close();
        } catch (SQLiteException e) {
            e.printStackTrace();
        } finally {
            closeDatabase();
        }

        return result;
    }

    /**
     * Only vehicle_id and dtc_code are given. Both times come from column defaults, and timezone,
     * which has no default, stays NULL.
     */
    public long insertDtc(String vid, String trouble) {
        long result = -1;

        ContentValues values = new ContentValues();
        values.put("vehicle_id", vid);
        values.put("dtc_code", trouble);

        try {
            SQLiteDatabase db = openDatabase();
            result = db.insert("dtc_table", null, values);
        } catch (SQLiteException e) {
            e.printStackTrace();
        } finally {
            closeDatabase();
        }

        return result;
    }

    /**
     * Returns 1 when the id existed, 0 when it did not, and -1 if SQLite fails.
     */
    public long deleteDtc(int rowId) {
        long result = -1;
        String where = "_id=?";
        String[] whereArgs = new String[]{String.valueOf(rowId)};

        try {
            SQLiteDatabase db = openDatabase();
            result = db.delete("dtc_table", where, whereArgs);
        } catch (SQLiteException e) {
            e.printStackTrace();
        } finally {
            closeDatabase();
        }

        return result;
    }

    public int getLatestInt(String table, String key) {
        int result = -1;
        // table and key go into the SQL as names, not bound values, so they must be identifiers.
        // Returns the largest key value as an int, or -1 when the table is empty.
        String query = "SELECT " + key + " FROM " + table + " ORDER BY " + key + " DESC LIMIT 1";

        try {
            SQLiteDatabase db = openDatabase();
            Cursor c = db.rawQuery(query, null);
            while (c.moveToNext()) {
                result = c.getInt(0);
            }
            c.close();
        } catch (SQLiteException e) {
            e.printStackTrace();
        } finally {
            closeDatabase();
        }

        return result;
    }

    public DriveSession getLatestSend() {
        DriveSession result = null;
        // There is no ORDER BY, so the row kept is the last one the query returns. The result is
        // null when send_table is empty.
        String query = "SELECT _id, event_table_send, drive_table_send, debug_table_send, " +
                "reserved1_table_send, reserved2_table_send, reserved3_table_send FROM send_table";

        try {
            SQLiteDatabase db = openDatabase();
            Cursor c = db.rawQuery(query, null);
            if (c.moveToLast()) {
                do {
                    int index = c.getInt(0);
                    String eventTable = c.getString(1);
                    String driveTable = c.getString(2);
                    String debugTable = c.getString(3);
                    String reserved1 = c.getString(4);
                    String reserved2 = c.getString(5);
                    String reserved3 = c.getString(6);

                    result = new DriveSession(index, eventTable, driveTable, debugTable, reserved1, reserved2, reserved3);

                } while (c.moveToNext());
            }

            try {
                c.close();
            } catch (SQLiteException e) {
                e.printStackTrace();
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
        } finally {
            closeDatabase();
        }

        return result;
    }

    /**
     * Returns the new row id, or -1 on failure. getLatestSend later returns the last row of this
     * table.
     */
    public long insertSendRow(String timestamp) {
        long result = -1;

        // All six send markers start at the same timestamp.
        ContentValues values = new ContentValues();
        values.put("event_table_send", timestamp);
        values.put("drive_table_send", timestamp);
        values.put("debug_table_send", timestamp);
        values.put("reserved1_table_send", timestamp);
        values.put("reserved2_table_send", timestamp);
        values.put("reserved3_table_send", timestamp);

        try {
            SQLiteDatabase db = openDatabase();
            result = db.insert("send_table", null, values);
        } catch (SQLiteException e) {
            e.printStackTrace();
        } finally {
            closeDatabase();
        }

        return result;
    }

    /**
     * Sets one marker column of the send_table row whose _id is key. Returns the number of rows
     * changed, 0 for an unknown key.
     */
    public int updateSendColumn(int key, String column, String value) {
        int result = -1;
        String where = "_id=?";
        String[] whereArgs = new String[]{String.valueOf(key)};
        ContentValues values = new ContentValues();
        // column is used as a column name. A name that send_table lacks makes update throw
        // SQLiteException, which is caught below, and -1 is returned.
        values.put(column, value);

        try {
            SQLiteDatabase db = openDatabase();
            result = db.update("send_table", values, where, whereArgs);
        } catch (SQLiteException e) {
            e.printStackTrace();
        } finally {
            closeDatabase();
        }

        return result;
    }

    /**
     * The result is null only when the query itself fails, since the single aggregate row always
     * exists.
     */
    public SpeedDistribution getDriveSummary(String date, int range) {
        SpeedDistribution result = null;
        String where = dateRangeClause(date, range);
        // Without GROUP BY the query returns exactly one row, even when nothing matches.
        String query = "SELECT SUM(idle_speed_cnt), SUM(high_speed_cnt), SUM(low_speed_cnt), " +
                "SUM(normal_speed_cnt), SUM(eco_speed_cnt) FROM drive_table WHERE " + where;

        try {
            SQLiteDatabase db = openDatabase();
            Cursor c = db.rawQuery(query, null);
            if (c.moveToLast()) {
                do {
                    int idle = c.getInt(0);
                    int high = c.getInt(1);
                    int low = c.getInt(2);
                    int normal = c.getInt(3);
                    int eco = c.getInt(4);
                    // The constructor receives the sums in the query's column order: idle, high,
                    // low, normal, eco.
                    result = new SpeedDistribution(idle, high, low, normal, eco);
                } while (c.moveToNext());
            }

            try {
                c.close();
            } catch (SQLiteException e) {
                e.printStackTrace();
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
        } finally {
            closeDatabase();
        }

        return result;
    }

    public float getTotalDistanceAll() {
        float result = 0;
        // Keeps total_distance from the last row returned; the result is 0 when the table is
        // empty.
        String query = "SELECT _id, total_distance FROM total_distance_table";

        try {
            SQLiteDatabase db = openDatabase();
            Cursor c = db.rawQuery(query, null);
            if (c.moveToLast()) {
                do {
                    result = c.getFloat(1);
                } while (c.moveToNext());
            }
            try {
                c.close();
            } catch (SQLiteException e) {
                e.printStackTrace();
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
        } finally {
            closeDatabase();
        }

        return result;
    }

    /**
     * Returns an empty string if the query fails.
     */
    public String getCurrentTimestamp() {
        String result = "";
        // SQLite's CURRENT_TIMESTAMP is UTC in 'YYYY-MM-DD HH:MM:SS' form, the same form
        // datetime() produces, so it compares as text with utc_time values stored that way.
        String query = "SELECT CURRENT_TIMESTAMP";

        try {
            SQLiteDatabase db = openDatabase();
            Cursor c = db.rawQuery(query, null);
            if (c.moveToLast()) {
                do {
                    result = c.getString(0);
                } while (c.moveToNext());
            }
            try {
                c.close();
            } catch (SQLiteException e) {
                e.printStackTrace();
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
        } finally {
            closeDatabase();
        }

        return result;
    }

    /**
     * Returns an empty string if the query fails.
     */
    public String getCurrentLocalTime() {
        String result = "";
        // Device-local time, in the same text form as CURRENT_TIMESTAMP.
        String query = "SELECT datetime('now', 'localtime')";

        try {
            SQLiteDatabase db = openDatabase();
            Cursor c = db.rawQuery(query, null);
            if (c.moveToLast()) {
                do {
                    result = c.getString(0);
                } while (c.moveToNext());
            }

            try {
                c.close();
            } catch (SQLiteException e) {
                e.printStackTrace();
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
        } finally {
            closeDatabase();
        }

        return result;
    }

    /**
     * Returns every stored code, newest first by utc_time, with no date filter.
     */
    public ArrayList<DriveRecord> getAllDtcs() {
        ArrayList<DriveRecord> result = new ArrayList<>();
        String query = "SELECT _id, utc_time, local_time, timezone, vehicle_id, dtc_code " +
                "FROM dtc_table ORDER BY utc_time DESC";

        try {
            SQLiteDatabase db = openDatabase();
            Cursor c = db.rawQuery(query, null);
            while (c.moveToNext()) {
                int id = c.getInt(0);
                String utctime = c.getString(1);
                String localtime = c.getString(2);
                String timezone = c.getString(3);
                String vid = c.getString(4);
                String trouble = c.getString(5);
                result.add(new DriveRecord(id, utctime, localtime, timezone, vid, trouble));
            }

            c.close();
        } catch (SQLiteException e) {
            e.printStackTrace();
        } finally {
            closeDatabase();
        }

        return result;
    }

    public ArrayList<DriveRecord> getTodayDtcs() {
        ArrayList<DriveRecord> result = new ArrayList<>();
        // "Today" is the device's local date, compared with the date part of local_time.
        String query = "SELECT _id, utc_time, local_time, timezone, vehicle_id, dtc_code " +
                "FROM dtc_table WHERE date(local_time) = date('now', 'localtime') ORDER BY utc_time DESC";

        try {
            SQLiteDatabase db = openDatabase();
            Cursor c = db.rawQuery(query, null);
            while (c.moveToNext()) {
                int id = c.getInt(0);
                String utctime = c.getString(1);
                String localtime = c.getString(2);
                String timezone = c.getString(3);
                String vid = c.getString(4);
                String trouble = c.getString(5);
                result.add(new DriveRecord(id, utctime, localtime, timezone, vid, trouble));
            }

            c.close();
        } catch (SQLiteException e) {
            e.printStackTrace();
        } finally {
            closeDatabase();
        }

        return result;
    }

    /**
     * item.getId() is not written. SQLite assigns _id, and insert returns it, or -1 on failure.
     */
    public long insertMaintenance(MaintenanceRecord item) {
        long result = -1;

        ContentValues values = new ContentValues();
        values.put("vehicle_id", item.getVehicleId());
        values.put("record_date", item.getRecordDate());
        values.put("item", item.getItem());
        values.put("distance", item.getDistance());
        values.put("memo", item.getMemo());

        try {
            SQLiteDatabase db = openDatabase();
            result = db.insert("maintenance_table", null, values);
        } catch (SQLiteException e) {
            e.printStackTrace();
        } finally {
            closeDatabase();
        }

        return result;
    }

    public int updateMaintenance(MaintenanceRecord item) {
        int result = -1;
        String where = "_id=?";
        String[] whereArgs = new String[]{String.valueOf(item.getId())};

        ContentValues values = new ContentValues();
        // vehicle_id is not updated, so a record keeps the vehicle it was inserted with.
        values.put("record_date", item.getRecordDate());
        values.put("item", item.getItem());
        values.put("distance", item.getDistance());
        values.put("memo", item.getMemo());

        try {
            SQLiteDatabase db = openDatabase();
            // Matches on item.getId(), so only a record that carries a stored _id, such as one
            // from getAllMaintenance, updates a row. Returns rows changed, or -1 on failure.
            result = db.update("maintenance_table", values, where, whereArgs);
        } catch (SQLiteException e) {
            e.printStackTrace();
        } finally {
            closeDatabase();
        }

        return result;
    }

    /**
     * Returns 1 when the id existed, 0 when it did not, and -1 if SQLite fails.
     */
    public long deleteMaintenance(int rowId) {
        long result = -1;
        String where = "_id=?";
        String[] whereArgs = new String[]{String.valueOf(rowId)};

        try {
            SQLiteDatabase db = openDatabase();
            result = db.delete("maintenance_table", where, whereArgs);
        } catch (SQLiteException e) {
            e.printStackTrace();
        } finally {
            closeDatabase();
        }

        return result;
    }

    public long deleteAllMaintenance() {
        long result = -1;

        try {
            SQLiteDatabase db = openDatabase();
            // A null where clause deletes every row; the return value is the number of rows
            // removed.
            result = db.delete("maintenance_table", null, null);
        } catch (SQLiteException e) {
            e.printStackTrace();
        } finally {
            closeDatabase();
        }

        return result;
    }

    /**
     * Reads every maintenance row for every vehicle into MaintenanceRecord objects, with no
     * filter.
     */
    public ArrayList<MaintenanceRecord> getAllMaintenance() {
        ArrayList<MaintenanceRecord> result = new ArrayList<>();
        // Newest record_date first; within one date, the most recently inserted row comes first.
        String query = "SELECT _id, vehicle_id, record_date, item, distance, memo " +
                "FROM maintenance_table ORDER BY record_date DESC, _id DESC";

        try {
            SQLiteDatabase db = openDatabase();
            Cursor c = db.rawQuery(query, null);
            while (c.moveToNext()) {
                int id = c.getInt(0);
                String vid = c.getString(1);
                String mtdate = c.getString(2);
                int item = c.getInt(3);
                float dist = c.getFloat(4);
                String memo = c.getString(5);

                result.add(new MaintenanceRecord(id, vid, mtdate, item, dist, memo));
            }

            c.close();
        } catch (SQLiteException e) {
            e.printStackTrace();
        } finally {
            closeDatabase();
        }

        return result;
    }

}
