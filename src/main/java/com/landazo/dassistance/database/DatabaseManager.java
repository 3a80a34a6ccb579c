/*
 * Wraps one shared SQLite connection for the app's local tables: login info, the downloaded
 * vehicle catalogue, the user's saved car, the country list and per-table version codes.
 * initializeInstance must run once with an SQLiteOpenHelper before getInstance returns anything.
 * Every data method brackets its work with openDatabase and closeDatabase, whose shared counter
 * keeps one writable handle open while any call is in progress and closes it when the last one
 * finishes. Most text columns go through AesCipher.encrypt on the way in and decrypt on the way
 * out, and lookups by value encrypt their arguments so they compare against stored ciphertext.
 */
package com.landazo.dassistance.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 데이터베이스 데이터 읽기에 대한 싱글톤 구현. SQLiteOpenHelper를 싱글톤 처리
 */

public class DatabaseManager {

    private static final String TAG = DatabaseManager.class.getSimpleName();

    /**
     * Number of callers currently inside an open/close pair; the handle is fetched on 0→1 and
     * closed on 1→0, so each openDatabase must be matched by exactly one closeDatabase.
     */
    private AtomicInteger openCount = new AtomicInteger();

    private static DatabaseManager instance;
    /**
     * Static and set only by the first initializeInstance call; a later call with another helper
     * leaves the first helper in place.
     */
    private static SQLiteOpenHelper openHelper;
    private SQLiteDatabase database;

    /**
     * Throws IllegalStateException until initializeInstance has run once.
     */
    public static synchronized DatabaseManager getInstance() {

        if (instance == null) {
            throw new IllegalStateException(DatabaseManager.class.getSimpleName() +
                    " is not initialized, call initializeInstance(..) method first.");
        }
        return instance;
    }

    /**
     * Creates the singleton on the first call only; repeated calls do nothing, so the helper
     * passed first is the one every later openDatabase uses.
     */
    public static synchronized void initializeInstance(SQLiteOpenHelper helper) {
        if (instance == null) {
            instance = new DatabaseManager();
            openHelper = helper;
        }
    }

    // 열린 횟수를 세어 처음 열 때만 데이터베이스를 가져옴
    private synchronized SQLiteDatabase openDatabase() {
        // Example: two overlapping calls raise the count 0→1→2; only the first fetches a writable
        // handle, and the second reuses the cached one.
        if(openCount.incrementAndGet() == 1) {
            database = openHelper.getWritableDatabase();
        }
        return database;
    }

    // 마지막으로 닫을 때만 데이터베이스를 닫음
    private synchronized void closeDatabase() {
        // Continuing the example, the count drops 2→1 with the handle still open, then 1→0, and
        // only then is the shared handle closed; this must therefore only follow an openDatabase.
        if(openCount.decrementAndGet() == 0) {
            database.close();
        }
    }



    // ============================ Login Info ============================

    // 로그인 정보 추가
    public long insertLoginInfo(String socialType, String socialCode, String firstName, String lastName, String imgUrl, String email, String deviceToken) {

        // Stays -1 if the insert throws; otherwise it holds SQLiteDatabase.insert's result, the
        // new row id or -1.
        long insertResult = -1;

        ContentValues values = new ContentValues();
        // Each argument is trimmed before encryption; a null argument throws here, before
        // openDatabase, so the counter is not touched.
        values.put("socialType", AesCipher.encrypt(socialType.trim()));
        values.put("socialCode", AesCipher.encrypt(socialCode.trim()));
        values.put("firstName", AesCipher.encrypt(firstName.trim()));
        values.put("lastName", AesCipher.encrypt(lastName.trim()));
        values.put("profileImgUrl", AesCipher.encrypt(imgUrl.trim()));
        values.put("email", AesCipher.encrypt(email.trim()));
        values.put("deviceToken", AesCipher.encrypt(deviceToken.trim()));
        // A new login starts as not registered: the flag and the register id are both stored as
        // encrypted "0", which getLoginInfo and hasRegisterId read as unset.
        values.put("regDeviceToken", AesCipher.encrypt("0"));
        values.put("registerID", AesCipher.encrypt("0"));

        try {
            SQLiteDatabase db = openDatabase();
            insertResult = db.insert("loginInfoTable", null, values);
        } catch (SQLiteException e) {
            e.printStackTrace();
        } finally {
            // Runs whether or not the insert failed, balancing the openDatabase above.
            closeDatabase();
        }

        return insertResult;
    }


    // 로그인 정보 전체 가져오기
    public UserInfo getLoginInfo() {

        UserInfo userInfo = new UserInfo();

        Cursor c = null;
        try {
            String selectQuery = "SELECT _id, socialType, socialCode, firstName, lastName, profileImgUrl, email, deviceToken, regDeviceToken, registerID FROM loginInfoTable";

            SQLiteDatabase db = openDatabase();
            c = db.rawQuery(selectQuery, null);

            if (c != null) {
                // moveToLast followed by moveToNext means the do-while body runs exactly once, on
                // the last row in cursor order; an empty table leaves userInfo as freshly
                // constructed.
                if (c.moveToLast()) {
                    do {
                        // The registration flag is true for any decrypted value other than "0",
                        // e.g. "1" becomes true and "0" becomes false.
                        userInfo.setUserInfo(
                                String.valueOf(c.getInt(0)),                //auto-increment id
                                AesCipher.decrypt(c.getString(1)),  //social type
                                AesCipher.decrypt(c.getString(2)),  //social code
                                AesCipher.decrypt(c.getString(3)),  //first name
                                AesCipher.decrypt(c.getString(4)),  //last name
                                AesCipher.decrypt(c.getString(5)),  //profile image url
                                AesCipher.decrypt(c.getString(6)),  //email
                                AesCipher.decrypt(c.getString(7)),  //device token
                                "0".equals(AesCipher.decrypt(c.getString(8))) ? false : true,   //device registered on server
                                AesCipher.decrypt(c.getString(9))   //register id
                        );
                    } while (c.moveToNext());
                }
                c.close();
            }
        } catch (SQLiteException e) {
            e.printStackTrace();

        } finally {
            closeDatabase();
        }

        return userInfo;
    }

    // 데이터베이스에 로그인 정보가 있는지 여부 확인
    public boolean hasLoginInfo() {

        boolean result = false;
        Cursor c = null;

        try {
            String selectQuery = "SELECT _id FROM loginInfoTable";

            SQLiteDatabase db = openDatabase();
            c = db.rawQuery(selectQuery, null);

            if (c != null) {

                // Any row at all counts as logged in; the row contents are not checked.
                if (c.getCount() > 0) {
                    result = true;
                } else {
                    result = false;
                }

                c.close();
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
        } finally {
            closeDatabase();
        }

        return result;
    }

    // 기기 등록 상태 업데이트
    public int updateRegDeviceToken(String loginIdx, Boolean isRegistered) {

        String[] args = {loginIdx};

        ContentValues values = new ContentValues();
        // Only Boolean.TRUE stores "1"; false and null both store "0".
        values.put("regDeviceToken", AesCipher.encrypt(isRegistered == Boolean.TRUE ? "1" : "0"));

        try {
            SQLiteDatabase db = openDatabase();
            // Returns the number of rows whose _id equals loginIdx; the finally block still closes
            // the database after this return.
            return db.update("loginInfoTable", values, "_id=?", args);
        } catch (SQLiteException e) {
            e.printStackTrace();
        } finally {
            closeDatabase();
        }

        // Reached only when update threw SQLiteException, so -1 marks a failure distinct from 0
        // rows matched.
        return -1;
    }

    // registration id 업데이트
    public int updateRegisterId(String clientLoginIdx, String regID) {

        String[] args = {clientLoginIdx};

        ContentValues values = new ContentValues();
        // Unlike insertLoginInfo, regID is stored without trimming; any value other than "0" makes
        // hasRegisterId return true.
        values.put("registerID", AesCipher.encrypt(regID));

        try {
            SQLiteDatabase db = openDatabase();
            return db.update("loginInfoTable", values, "_id=?", args);
        } catch (SQLiteException e) {
            e.printStackTrace();
        } finally {
            closeDatabase();
        }

        return -1;
    }

    // 데이터베이스에 registration id가 등록되어 있는지 확인
    public boolean hasRegisterId() {

        boolean result = false;
        Cursor c = null;

        try {
            String selectQuery = "SELECT registerID FROM loginInfoTable";

            SQLiteDatabase db = openDatabase();
            c = db.rawQuery(selectQuery, null);

            // Only the first row is checked; an empty table yields false.
            if (c != null && c.moveToFirst()) {
                if (!"0".equals(AesCipher.decrypt(c.getString(0)))) {
                    result = true;
                } else {
                    result = false;
                }
            }

            if (c != null) {
                c.close();
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
        } finally {
            closeDatabase();
        }

        return result;
    }

    // 데이터베이스에 등록된 registration id 가져오기
    public String getRegisterId() {

        // Stays null when the table is empty; otherwise holds the first row's decrypted value,
        // which is "0" if it was never set.
        String result = null;
        Cursor c = null;

        try {
            String selectQuery = "SELECT registerID FROM loginInfoTable";

            SQLiteDatabase db = openDatabase();
            c = db.rawQuery(selectQuery, null);

            if (c != null && c.moveToFirst()) {
                result = AesCipher.decrypt(c.getString(0));
            }

            if (c != null) {
                c.close();
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
        } finally {
            closeDatabase();
        }

        return result;
    }

    // ============================ Login Info ============================





    // ============================ CarList Info ============================

    // 테이블 데이터 지우기
    public void clearTable(String tableName) {
        try {
            SQLiteDatabase db = openDatabase();
            // tableName is concatenated into the SQL rather than bound, since identifiers cannot
            // be bound parameters, so it must name an existing table; the catch takes
            // android.database.SQLException, the parent of SQLiteException.
            db.execSQL("DELETE FROM " + tableName + ";");
        } catch (android.database.SQLException e) {
            e.printStackTrace();
        } finally {
            closeDatabase();
        }
    }

    // json개체를 테이블로 추가
    public boolean insertVehicleList(String tableName, JSONArray jsonArray) {

        long startTime = 0;
        int row = 0;
        // Opened before the try so the finally block can end the transaction on the same handle;
        // the count goes back down in that finally.
        SQLiteDatabase db = openDatabase();

        try {
            startTime = System.currentTimeMillis();
            // One ContentValues is reused for every row; each iteration overwrites all nine keys,
            // so no value leaks from the previous row.
            ContentValues values = new ContentValues();

            db.beginTransaction();

            for (int i=0; i<jsonArray.length(); i++) {
                // Each element must itself be an array of at least eight entries in the order
                // unique_id, model, fuel_type, displacement, release_year, manufacture_id,
                // model_id, fuel_id; a shorter one throws JSONException.
                JSONArray tempJsonArray = jsonArray.getJSONArray(i);

                // unique_id is stored in plain text, which is why getVehicleByUniqueId binds its
                // argument unencrypted.
                values.put("unique_id", tempJsonArray.getString(0));         //unique_id
                // The manufacture column takes the tableName argument rather than a JSON field, so
                // getModelsByManufacture must be called with that same name.
                values.put("manufacture", AesCipher.encrypt(tableName));             //manufacture
                values.put("model", AesCipher.encrypt(tempJsonArray.getString(1)));          //model
                values.put("fuel_type", AesCipher.encrypt(tempJsonArray.getString(2)));          //fuel_type
                values.put("displacement", AesCipher.encrypt(tempJsonArray.getString(3)));       //displacement
                values.put("release_year", AesCipher.encrypt(tempJsonArray.getString(4)));       //release_year
                values.put("manufacture_id", AesCipher.encrypt(tempJsonArray.getString(5)));     //manufacture_id
                values.put("model_id", AesCipher.encrypt(tempJsonArray.getString(6)));           //model_id
                values.put("fuel_id", AesCipher.encrypt(tempJsonArray.getString(7)));            //fuel_id

                // SQLiteDatabase.insert reports a failed row by returning -1 instead of throwing,
                // so such a row neither stops the loop nor rolls back the batch, and row still
                // counts it.
                db.insert("tableCarList", null, values);
                row++;
            }
            // Marked only after every element was processed; endTransaction in finally then
            // commits.
            db.setTransactionSuccessful();     //// 성공 시

        } catch (android.database.SQLException|JSONException e) {
            e.printStackTrace();
            // The finally block still runs first, so the transaction ends without success and
            // every row inserted so far is rolled back.
            return false;
        } finally {
            // Example: with three elements where the second is too short, row is 1 when
            // JSONException fires, endTransaction rolls that row back, false is returned and the
            // log reports 1rows.
            db.endTransaction();
            closeDatabase();
            long last = System.currentTimeMillis();
            Log.i(TAG, "Vehicle list insert complete : " + (last - startTime) + " ms, " + row + "rows");
        }


        return true;
    }

    // 제조사의 차종 리스트 가져오기
    public ArrayList<String> getModelsByManufacture(String manufacturer) {
        ArrayList<String> modelList = new ArrayList<>();

        // The manufacturer is encrypted before binding so it can equal the stored ciphertext;
        // matching works only if AesCipher.encrypt gives the same output for the same input.
        String[] args = {AesCipher.encrypt(manufacturer)};

        Cursor c = null;

        try {
            // DISTINCT compares ciphertexts, so repeated model names collapse only when they were
            // encrypted to identical text.
            String selectQuery = "SELECT DISTINCT model FROM tableCarList WHERE manufacture=?";

            SQLiteDatabase db = openDatabase();
            c = db.rawQuery(selectQuery, args);

            String row;
            // An empty result skips the loop and returns an empty list.
            while (c.moveToNext()) {
                row = c.getString(0);
                modelList.add(AesCipher.decrypt(row));
            }

            c.close();
        } catch (SQLiteException e) {
            e.printStackTrace();
        } finally {
            closeDatabase();
        }

        return modelList;
    }

    // 차종의 연료 타입 리스트 가져오기
    public ArrayList<String> getFuelTypes(String manufacturer, String model) {
        ArrayList<String> fuelList = new ArrayList<>();

        String[] args = {AesCipher.encrypt(manufacturer), AesCipher.encrypt(model)};

        Cursor c = null;

        try {
            String selectQuery = "SELECT DISTINCT fuel_type FROM tableCarList WHERE manufacture=? and model=?";

            SQLiteDatabase db = openDatabase();
            c = db.rawQuery(selectQuery, args);

            String row;
            while (c.moveToNext()) {
                row = c.getString(0);
                fuelList.add(AesCipher.decrypt(row));
            }

            c.close();
        } catch (SQLiteException e) {
            e.printStackTrace();
        } finally {
            closeDatabase();
        }

        return fuelList;
    }

    // 연료 타입의 배기량 리스트 가져오기
    public ArrayList<String> getDisplacements(String manufacturer, String model, String fuelType) {
        ArrayList<String> dlList = new ArrayList<>();

        String[] args = {AesCipher.encrypt(manufacturer), AesCipher.encrypt(model), AesCipher.encrypt(fuelType)};

        Cursor c = null;

        try {
            String selectQuery = "SELECT DISTINCT displacement FROM tableCarList WHERE manufacture=? and model=? and fuel_type=?";

            SQLiteDatabase db = openDatabase();
            c = db.rawQuery(selectQuery, args);

            String row;
            while (c.moveToNext()) {
                row = c.getString(0);
                // Appends "cc" for display, e.g. stored "1998" comes back as "1998cc"; the suffix
                // is not stored, so getCarYears needs the value without it.
                dlList.add(AesCipher.decrypt(row) + "cc");
            }

            c.close();
        } catch (SQLiteException e) {
            e.printStackTrace();
        } finally {
            closeDatabase();
        }

        return dlList;
    }

    // 배기량의 해당 연식 리스트 가져오기
    public ArrayList<CarListItem> getCarYears(String manufacturer, String model, String fuelType, String displacement) {
        ArrayList<CarListItem> yearList = new ArrayList<>();

        String[] args = {AesCipher.encrypt(manufacturer), AesCipher.encrypt(model), AesCipher.encrypt(fuelType), AesCipher.encrypt(displacement)};

        Cursor c = null;

        try {
            String selectQuery = "SELECT unique_id, release_year FROM tableCarList WHERE manufacture=? and model=? and fuel_type=? and displacement=?";

            SQLiteDatabase db = openDatabase();
            c = db.rawQuery(selectQuery, args);

            while (c.moveToNext()) {
                // CarListItem receives the decrypted release year first and the plain-text
                // unique_id second.
                yearList.add(new CarListItem(AesCipher.decrypt(c.getString(1)), c.getString(0)));
            }

            c.close();
        } catch (SQLiteException e) {
            e.printStackTrace();
        } finally {
            closeDatabase();
        }

        return yearList;
    }

    // 차량 정보 고유ID로 차량 제조사, 모델, 연료, 배기량, 년식 가져오기
    public CarDetail getVehicleByUniqueId(String uniqueIdx) {

        // Stays null when no row matches uniqueIdx.
        CarDetail carDetail = null;

        String[] args = {uniqueIdx};

        Cursor c = null;

        try {
            String selectQuery = "SELECT DISTINCT unique_id, manufacture, model, fuel_type, displacement, release_year, manufacture_id, model_id, fuel_id FROM tableCarList WHERE unique_id=?";

            SQLiteDatabase db = openDatabase();
            c = db.rawQuery(selectQuery, args);

            // Same single-pass pattern as getLoginInfo: only the last matching row is read, and
            // one CarDetail is built for it.
            if (c.moveToLast()) {
                do {
                    carDetail = new CarDetail();
                    carDetail.setCarDetail(
                            c.getString(0),
                            AesCipher.decrypt(c.getString(1)),
                            AesCipher.decrypt(c.getString(2)),
                            AesCipher.decrypt(c.getString(3)),
                            AesCipher.decrypt(c.getString(4)),
                            AesCipher.decrypt(c.getString(5)),
                            AesCipher.decrypt(c.getString(6)),
                            AesCipher.decrypt(c.getString(7)),
                            AesCipher.decrypt(c.getString(8))
                    );

                } while (c.moveToNext());
            }

            c.close();
        } catch (SQLiteException e) {
            e.printStackTrace();
        } finally {
            closeDatabase();
        }

        return carDetail;
    }

    // ============================ CarList Info ============================





    // ============================ Car Info ============================


    // 차량 정보 저장
    public long insertCarInformation(String uniqueIdx, String carManufacture, String carModel, String carFuelType, String carDl, String carYear, String manufactureIdx, String modelIdx, String fuelIdx) {
        long insertResult = -1;

        ContentValues values = new ContentValues();
        // Here unique_id is encrypted, unlike the plain copy in tableCarList, so
        // getLastCarUniqueId decrypts it before returning it.
        values.put("unique_id", AesCipher.encrypt(uniqueIdx));
        values.put("manufacture", AesCipher.encrypt(carManufacture));
        values.put("model", AesCipher.encrypt(carModel));
        values.put("fuel_type", AesCipher.encrypt(carFuelType));
        values.put("displacement", AesCipher.encrypt(carDl));
        values.put("release_year", AesCipher.encrypt(carYear));
        values.put("manufacture_id", AesCipher.encrypt(manufactureIdx));
        values.put("model_id", AesCipher.encrypt(modelIdx));
        values.put("fuel_id", AesCipher.encrypt(fuelIdx));

        try {
            SQLiteDatabase db = openDatabase();
            insertResult = db.insert("carInformation", null, values);
        } catch (SQLiteException e) {
            e.printStackTrace();
        } finally {
            closeDatabase();
        }

        return insertResult;
    }

    // 마지막 등록된 차량의 고유 ID 가져오기
    public String getLastCarUniqueId() {

        // Stays null when carInformation is empty.
        String result = null;
        Cursor c = null;

        try {
            String selectQuery = "SELECT unique_id FROM carInformation";

            SQLiteDatabase db = openDatabase();
            c = db.rawQuery(selectQuery, null);

            // Only the last row in cursor order is decrypted; earlier cars are ignored.
            if (c.moveToLast()) {
                do {
                    result = AesCipher.decrypt(c.getString(0));

                } while (c.moveToNext());
            }

            c.close();
        } catch (SQLiteException e) {
            e.printStackTrace();
        } finally {
            closeDatabase();
        }

        return result;
    }

    // 차량 정보 업데이트
    public int updateCarInformation(String dbIdx, String invariantIdx, String strManufacture, String strModel, String strFuel, String strDl, String strYear, String manufactureIdx, String modelIdx, String fuelIdx) {

        // dbIdx is matched against _id, the first element returned by getAllCarInformation.
        String[] args = {dbIdx};

        ContentValues values = new ContentValues();
        // Unlike insertCarInformation, every value is trimmed before encryption; a null argument
        // throws before the database is opened.
        values.put("unique_id", AesCipher.encrypt(invariantIdx.trim()));
        values.put("manufacture", AesCipher.encrypt(strManufacture.trim()));
        values.put("model", AesCipher.encrypt(strModel.trim()));
        values.put("fuel_type", AesCipher.encrypt(strFuel.trim()));
        values.put("displacement", AesCipher.encrypt(strDl.trim()));
        values.put("release_year", AesCipher.encrypt(strYear.trim()));
        values.put("manufacture_id", AesCipher.encrypt(manufactureIdx.trim()));
        values.put("model_id", AesCipher.encrypt(modelIdx.trim()));
        values.put("fuel_id", AesCipher.encrypt(fuelIdx.trim()));


        try {
            SQLiteDatabase db = openDatabase();
            return db.update("carInformation", values, "_id=?", args);
        } catch (SQLiteException e) {
            e.printStackTrace();
        } finally {
            closeDatabase();
        }

        return -1;
    }

    // 마지막 등록된 차량 정보 전체 가져오기
    public ArrayList<String> getAllCarInformation() {

        // Stays empty when the table has no rows; otherwise holds ten strings in select order:
        // _id, unique_id, manufacture, model, fuel_type, displacement, release_year,
        // manufacture_id, model_id, fuel_id.
        ArrayList<String> result = new ArrayList<>();
        Cursor c = null;

        try {
            String selectQuery = "SELECT _id, unique_id, manufacture, model, fuel_type, displacement, release_year, manufacture_id, model_id, fuel_id FROM carInformation";

            SQLiteDatabase db = openDatabase();
            c = db.rawQuery(selectQuery, null);

            if (c.moveToLast()) {
                do {
                    // Clearing guards against values from an earlier row, though the moveToLast
                    // pattern gives only one pass.
                    result.clear();

                    result.add(String.valueOf(c.getInt(0)));
                    result.add(AesCipher.decrypt(c.getString(1)));
                    result.add(AesCipher.decrypt(c.getString(2)));
                    result.add(AesCipher.decrypt(c.getString(3)));
                    result.add(AesCipher.decrypt(c.getString(4)));
                    result.add(AesCipher.decrypt(c.getString(5)));
                    result.add(AesCipher.decrypt(c.getString(6)));
                    result.add(AesCipher.decrypt(c.getString(7)));
                    result.add(AesCipher.decrypt(c.getString(8)));
                    result.add(AesCipher.decrypt(c.getString(9)));
                } while (c.moveToNext());
            }

            c.close();
        } catch (SQLiteException e) {
            e.printStackTrace();
        } finally {
            closeDatabase();
        }

        return result;
    }

    // ============================ Car Info ============================






    // ============================ Country List Info ============================

    // 대륙 리스트 불러오기
    public ArrayList<String> getCountryContinents() {
        ArrayList<String> continentList = new ArrayList<>();

        Cursor c = null;

        try {
            // DISTINCT is applied to ciphertext, so rows with the same continent collapse only if
            // they were encrypted to identical text.
            String selectQuery = "SELECT DISTINCT countryListContinent FROM countryListTable";

            SQLiteDatabase db = openDatabase();
            c = db.rawQuery(selectQuery, null);

            String row;
            while (c.moveToNext()) {
                row = c.getString(0);
                continentList.add(AesCipher.decrypt(row));
            }

            c.close();
        } catch (SQLiteException e) {
            e.printStackTrace();
        } finally {
            closeDatabase();
        }

        return continentList;
    }

    // 대륙 별 국가 리스트 가져오기
    public ArrayList<CountryInfo> getCountriesByContinent(String continent) {
        ArrayList<CountryInfo> countryList = new ArrayList<>();

        String[] args = {AesCipher.encrypt(continent)};

        Cursor c = null;

        try {
            String selectQuery = "SELECT countryUniqueId,countryListSupport,countryListContinent,countryListName,countryListRescueNum,countryListRescueAmb FROM countryListTable WHERE countryListContinent=?";

            SQLiteDatabase db = openDatabase();
            c = db.rawQuery(selectQuery, args);

            while (c.moveToNext()) {
                CountryInfo countryInfo = new CountryInfo();
                // countryUniqueId is stored unencrypted and read as an integer, then turned back
                // into a string, e.g. a stored 12 becomes "12".
                countryInfo.countryUniqueId = String.valueOf(c.getInt(0));
                countryInfo.support = AesCipher.decrypt(c.getString(1));
                countryInfo.continent = AesCipher.decrypt(c.getString(2));
                countryInfo.countryName = AesCipher.decrypt(c.getString(3));
                countryInfo.rescueNumber = AesCipher.decrypt(c.getString(4));
                countryInfo.rescueAmbulance = AesCipher.decrypt(c.getString(5));
                countryList.add(countryInfo);
            }

            c.close();
        } catch (SQLiteException e) {
            e.printStackTrace();
        } finally {
            closeDatabase();
        }

        return countryList;
    }

    // 국가 정보 추가
    public boolean insertCountryList(JSONArray jsonArray) {

        long startTime = 0;
        SQLiteDatabase db = openDatabase();
        int row = 0;

        try {
            startTime = System.currentTimeMillis();
            ContentValues values = new ContentValues();

            db.beginTransaction();

            for (int i=0; i<jsonArray.length(); i++) {
                // The same JSON object is fetched again for every field; each must have the keys
                // unique_id, support, continent, country, rescue_num and rescue_amb, or
                // JSONException aborts and rolls back the batch.
                values.put("countryUniqueId", jsonArray.getJSONObject(i).getString("unique_id").trim());                                          //unique_id
                values.put("countryListSupport", AesCipher.encrypt(jsonArray.getJSONObject(i).getString("support").trim()));                          //support
                values.put("countryListContinent", AesCipher.encrypt(jsonArray.getJSONObject(i).getString("continent").trim()));                      //continent
                values.put("countryListName", AesCipher.encrypt(jsonArray.getJSONObject(i).getString("country").trim()));                                 //country
                values.put("countryListRescueNum", AesCipher.encrypt(jsonArray.getJSONObject(i).getString("rescue_num").trim()));                     //rescue_num
                values.put("countryListRescueAmb", AesCipher.encrypt(jsonArray.getJSONObject(i).getString("rescue_amb").trim()));                     //rescue_amb

                db.insert("countryListTable", null, values);
                row++;
            }
            db.setTransactionSuccessful();     //// 성공 시

        } catch (android.database.SQLException|JSONException e) {
            e.printStackTrace();
            return false;
        } finally {
            db.endTransaction();
            closeDatabase();
            long last = System.currentTimeMillis();
            Log.i(TAG, "Country list insert complete : " + (last - startTime) + " ms, " + row + "rows");
        }


        return true;
    }

    // 국가 정보 가져오기
    public CountryInfo getCountryById(String countryId) {

        // Returned even when no row matches, with all fields left null.
        CountryInfo countryInfo = new CountryInfo();

        // Bound unencrypted because insertCountryList stores countryUniqueId in plain text.
        String[] args = {countryId};

        Cursor c = null;

        try {
            String selectQuery = "SELECT countryUniqueId, countryListSupport, countryListContinent, countryListName, countryListRescueNum,countryListRescueAmb FROM countryListTable WHERE countryUniqueId=?";

            SQLiteDatabase db = openDatabase();
            c = db.rawQuery(selectQuery, args);

            // Only the last matching row is copied into countryInfo; the do-while body runs once.
            if (c.moveToLast()) {
                do {
                    countryInfo.countryUniqueId = String.valueOf(c.getInt(0));
                    countryInfo.support = AesCipher.decrypt(c.getString(1));
                    countryInfo.continent = AesCipher.decrypt(c.getString(2));
                    countryInfo.countryName = AesCipher.decrypt(c.getString(3));
                    countryInfo.rescueNumber = AesCipher.decrypt(c.getString(4));
                    countryInfo.rescueAmbulance = AesCipher.decrypt(c.getString(5));
                } while (c.moveToNext());
            }

            c.close();
        } catch (SQLiteException e) {
            e.printStackTrace();
        } finally {
            closeDatabase();
        }

        return countryInfo;
    }

    // ============================ Country List Info ============================




    // ==================================== Version Table ====================================

    // 테이블에 저장된 버전 코드 가져오기
    public String getVersionCode(String tableName) {

        // An empty string, not null, means there is no row for this table; saveVersion relies on
        // this to choose between insert and update.
        String result = "";

        String[] args = {AesCipher.encrypt(tableName)};

        Cursor c = null;

        try {
            String selectQuery = "SELECT versionCode FROM versionTable WHERE tableName=?";

            SQLiteDatabase db = openDatabase();
            c = db.rawQuery(selectQuery, args);

            if (c.moveToLast()) {
                do {
                    result = AesCipher.decrypt(c.getString(0));

                } while (c.moveToNext());
            }

            c.close();
        } catch (SQLiteException e) {
            e.printStackTrace();
        } finally {
            closeDatabase();
        }

        return result;
    }

    // 버전 정보 저장
    public long saveVersion(String tableName, String version) {
        long insertResult = -1;

        ContentValues values = new ContentValues();
        values.put("tableName", AesCipher.encrypt(tableName));
        values.put("versionCode", AesCipher.encrypt(version));

        // Called before this method's own openDatabase, so its open/close pair completes first and
        // the counter is back where it started.
        String resultVersion = getVersionCode(tableName);

        SQLiteDatabase db = openDatabase();

        try {
            // An empty result means no version row yet, so one is inserted; otherwise the existing
            // row is updated. A stored empty version reads the same as no row, so it leads to
            // another insert rather than an update.
            if (resultVersion.equals("")) {
                insertResult = db.insert("versionTable", null, values);
            } else {
                // update returns the number of rows changed, so insertResult holds a row id after
                // an insert but a row count after an update.
                insertResult = db.update("versionTable", values, "tableName=?", new String[]{AesCipher.encrypt(tableName)});
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
        } finally {
            closeDatabase();
        }

        return insertResult;
    }


    // ==================================== Version Table ====================================
}
