/*
 * Creates and migrates the app's SQLite database at schema version 6. onCreate defines five tables
 * with IF NOT EXISTS, so running it again only adds the tables that are missing. onUpgrade drops
 * tables according to the stored version and clears the first_setting_complete preference whenever
 * car data is dropped. It then calls onCreate to rebuild the tables that method defines.
 */
package com.landazo.dassistance.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.landazo.dassistance.utility.CommonUtils;

public class DatabaseHelper extends SQLiteOpenHelper {
    private static final String TAG = DatabaseHelper.class.getSimpleName();
    /**
     * Kept so that onUpgrade can write preferences.
     */
    public Context context = null;

    public DatabaseHelper(Context context) {
        // database name이 되는 string 과 현재 db의 version을 적어준다.
        super(context, "adasauto.db", null, 6);
        this.context = context;
    }

    // When db file was not found
    public void onCreate(SQLiteDatabase db) {
        // countryUniqueId and tableCarList.unique_id are UNIQUE, so inserting a duplicate id into
        // either table fails. carInformation.unique_id has no such constraint.
        db.execSQL("CREATE TABLE IF NOT EXISTS countryListTable (_idcountryList INTEGER PRIMARY KEY AUTOINCREMENT ,"
                + "countryUniqueId TEXT NOT NULL UNIQUE ,countryListSupport TEXT,countryListContinent TEXT,"
                + "countryListName TEXT,countryListRescueNum TEXT,countryListRescueAmb TEXT);");

        db.execSQL("CREATE TABLE IF NOT EXISTS tableCarList (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "unique_id TEXT NOT NULL UNIQUE,manufacture TEXT,model TEXT,fuel_type TEXT,displacement TEXT,"
                + "release_year TEXT,manufacture_id TEXT,model_id TEXT,fuel_id TEXT);");

        db.execSQL("CREATE TABLE IF NOT EXISTS carInformation (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "unique_id TEXT,manufacture TEXT,model TEXT,fuel_type TEXT,displacement TEXT,release_year TEXT,"
                + "manufacture_id TEXT,model_id TEXT,fuel_id TEXT);");

        db.execSQL("CREATE TABLE IF NOT EXISTS loginInfoTable (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "socialType TEXT,socialCode TEXT,firstName TEXT,lastName TEXT,profileImgUrl TEXT,"
                + "email TEXT,deviceToken TEXT,regDeviceToken TEXT,registerID TEXT);");

        db.execSQL("CREATE TABLE IF NOT EXISTS versionTable (_id INTEGER PRIMARY KEY AUTOINCREMENT ,"
                + "tableName TEXT,versionCode TEXT);");
    }

    // When the stored db version is older than the current one
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        // The two branches are exclusive. From version 1 or 2 the first drops four tables. From
        // version 3 or 4 the second drops three and keeps countryListTable. Both set
        // first_setting_complete to false.
        if (oldVersion < 3) {
            CommonUtils.putPreference(context,"first_setting_complete", false);
            sqLiteDatabase.execSQL("DROP TABLE IF EXISTS countryListTable");
            sqLiteDatabase.execSQL("DROP TABLE IF EXISTS tableCarList");
            sqLiteDatabase.execSQL("DROP TABLE IF EXISTS carInformation");
            sqLiteDatabase.execSQL("DROP TABLE IF EXISTS maintenanceListTable");
        } else if (oldVersion < 5) {
            CommonUtils.putPreference(context,"first_setting_complete", false);
            sqLiteDatabase.execSQL("DROP TABLE IF EXISTS tableCarList");
            sqLiteDatabase.execSQL("DROP TABLE IF EXISTS carInformation");
            sqLiteDatabase.execSQL("DROP TABLE IF EXISTS maintenanceListTable");
        }
        // This check is independent of the branches above, so every version below 6 loses
        // updateHistoryLogTable. Upgrading from version 5, this is the only drop.
        if (oldVersion < 6) {
            sqLiteDatabase.execSQL("DROP TABLE IF EXISTS updateHistoryLogTable");
        }
        // Runs on every upgrade. loginInfoTable and versionTable are never dropped here, so IF NOT
        // EXISTS leaves them and their rows in place.
        onCreate(sqLiteDatabase);
    }
}
