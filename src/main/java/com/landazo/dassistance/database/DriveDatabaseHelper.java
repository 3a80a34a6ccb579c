/*
 * Defines the eight tables of the drive database: drive summaries, trouble codes, drive events,
 * maintenance records, total distance, debug data, server samples and send markers. onCreate
 * creates whichever tables are missing. onUpgrade first drops the tables that a given old version
 * must lose, so that onCreate brings them back empty with the current columns.
 * DriveDatabaseManager's queries depend on these table and column names.
 */
package com.landazo.dassistance.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Owns the schema of landazo_drive.db. Raising the version passed to super makes existing installs
 * run onUpgrade, while fresh installs only run onCreate.
 */
public class DriveDatabaseHelper extends SQLiteOpenHelper {
    /**
     * SQLiteOpenHelper opens the file lazily, so onCreate or onUpgrade runs on the first
     * getWritableDatabase call, not in this constructor.
     */
    public DriveDatabaseHelper(Context context) {
        super(context, "landazo_drive.db", null, 4);
    }

    /**
     * Every statement uses IF NOT EXISTS, so onUpgrade can call this after dropping only some
     * tables without touching the tables it left in place. Columns with DEFAULT are filled by
     * SQLite at insert time when the insert omits them.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // 주행 결과 테이블
        db.execSQL("CREATE TABLE IF NOT EXISTS drive_table " +
                "(_id INTEGER PRIMARY KEY AUTOINCREMENT , utc_time DATETIME DEFAULT CURRENT_TIMESTAMP, local_time DATETIME DEFAULT (datetime('now','localtime')), timezone TEXT, count INTEGER NOT NULL, distance FLOAT NOT NULL, " +
                "driving_time INTEGER NOT NULL, idle_time INTEGER NOT NULL, avg_mileage FLOAT NOT NULL, fuel_consumption FLOAT NOT NULL, avg_speed FLOAT NOT NULL, max_speed INTEGER NOT NULL, " +
                "rapid_acceleration INTEGER NOT NULL, rapid_deceleration INTEGER NOT NULL, " +
                "high_speed_cnt INTEGER NOT NULL, normal_speed_cnt INTEGER NOT NULL, eco_speed_cnt INTEGER NOT NULL, low_speed_cnt INTEGER NOT NULL, idle_speed_cnt INTEGER NOT NULL);");

        // DTC 결과 테이블
        db.execSQL("CREATE TABLE IF NOT EXISTS dtc_table " +
                "(_id INTEGER PRIMARY KEY AUTOINCREMENT , utc_time DATETIME DEFAULT CURRENT_TIMESTAMP, local_time DATETIME DEFAULT (datetime('now','localtime')), timezone TEXT, vehicle_id TEXT, dtc_code TEXT NOT NULL);");

        // 운전 정보 이벤트
        db.execSQL("CREATE TABLE IF NOT EXISTS drive_event_table " +
                "(_id INTEGER PRIMARY KEY AUTOINCREMENT, utc_time DATETIME DEFAULT CURRENT_TIMESTAMP, local_time DATETIME DEFAULT (datetime('now','localtime')), timezone TEXT, vehicle_id TEXT, event INTEGER NOT NULL, " +
                "speed INTEGER NOT NULL, speed_kind INTEGER NOT NULL, latitude DOUBLE NOT NULL, longitude DOUBLE NOT NULL, ttc FLOAT NOT NULL, ldws_direction INTEGER NOT NULL, obd_direction INTEGER NOT NULL, trouble_code TEXT, odb_status INTEGER NOT NULL, odb_data TEXT);");

        // 정비 기록 테이블
        db.execSQL("CREATE TABLE IF NOT EXISTS maintenance_table " +
                "(_id INTEGER PRIMARY KEY AUTOINCREMENT, vehicle_id TEXT, record_date DATE, item INTEGER NOT NULL, distance FLOAT, memo TEXT);");

        // 누적 주행거리 테이블
        db.execSQL("CREATE TABLE IF NOT EXISTS total_distance_table (_id INTEGER PRIMARY KEY AUTOINCREMENT, total_distance FLOAT NOT NULL);");

        // 디버그 테이블
        db.execSQL("CREATE TABLE IF NOT EXISTS debug_table " +
                "(_id INTEGER PRIMARY KEY AUTOINCREMENT , utc_time DATETIME DEFAULT CURRENT_TIMESTAMP, local_time DATETIME DEFAULT (datetime('now','localtime')), timezone TEXT, vehicle_id TEXT, kind INTEGER NOT NULL, " +
                "data TEXT);");

        /**
         * 서버에 전송할 주행 데이터 테이블
         */
        db.execSQL("CREATE TABLE IF NOT EXISTS server_drive_table " +
                "(_id INTEGER PRIMARY KEY AUTOINCREMENT , utc_time DATETIME DEFAULT CURRENT_TIMESTAMP, local_time DATETIME DEFAULT (datetime('now','localtime')), timezone TEXT, vehicle_id TEXT, " +
                "latitude TEXT, longitude TEXT, rapid_acceleration INTEGER, rapid_deceleration INTEGER, speed TEXT, maf TEXT);");

        // 데이터 전송 이력 테이블
        db.execSQL("CREATE TABLE IF NOT EXISTS send_table (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "event_table_send DATETIME, "
                + "drive_table_send DATETIME, "
                + "debug_table_send DATETIME, "
                + "reserved1_table_send DATETIME, "
                + "reserved2_table_send DATETIME, "
                + "reserved3_table_send DATETIME);");
    }

    /**
     * Only the first matching branch runs, because the branches are chained with else-if. Together
     * with the closing onCreate, that branch alone must bring a database from its starting version
     * to the current schema.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // A version 1 database loses only these tables. None of the current tables are dropped
        // here, and all of them are created by onCreate afterwards.
        if(oldVersion < 2) {
            // 운전자 정보 관련 테이블 (업그레이드 당시 모두 삭제)
            db.execSQL("DROP TABLE IF EXISTS safedrvInformationTable");
            // DROP TABLE IF EXISTS makes each line a no-op when that table is already gone, so a
            // partly cleaned version 1 database still upgrades.
            db.execSQL("DROP TABLE IF EXISTS obdcommonTable");
            db.execSQL("DROP TABLE IF EXISTS fcwsTable");
            db.execSQL("DROP TABLE IF EXISTS ldwsTable");
            db.execSQL("DROP TABLE IF EXISTS gpsTable");
            db.execSQL("DROP TABLE IF EXISTS ecoTable");
            db.execSQL("DROP TABLE IF EXISTS dtcInfoTable");
            db.execSQL("DROP TABLE IF EXISTS logsTable");
            db.execSQL("DROP TABLE IF EXISTS recordTable");
        } else if(oldVersion < 3) {
            // 운전 결과, 요약 테이블 (업그레이드 당시 모두 삭제)
            db.execSQL("DROP TABLE IF EXISTS send_table");
            // A version 2 database skips the next branch. drive_table is dropped and recreated
            // empty, so the fuel reset that version 3 databases get would have no rows to change.
            // Tables not listed here, such as debug_table, keep their rows.
            db.execSQL("DROP TABLE IF EXISTS drive_event_table");
            db.execSQL("DROP TABLE IF EXISTS drive_table");
            db.execSQL("DROP TABLE IF EXISTS dtc_table");
            db.execSQL("DROP TABLE IF EXISTS maintenance_table");
        } else if(oldVersion < 4) {
            // Version 3 databases keep drive_table and its rows. Only server_drive_table is
            // rebuilt, so it loses its rows.
            db.execSQL("DROP TABLE IF EXISTS server_drive_table");
            // Existing drive_table rows keep every other value, but both fuel columns become 0.
            db.execSQL("UPDATE drive_table SET fuel_consumption = 0 , avg_mileage = 0;");
        }
        // This recreates whatever was dropped above. A table that was kept is left as it is, so
        // new columns added to its CREATE statement would not reach it.
        onCreate(db);
    }
}
