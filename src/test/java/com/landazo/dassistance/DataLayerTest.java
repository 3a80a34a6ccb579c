package com.landazo.dassistance;

import android.content.Context;
import android.database.Cursor;

import com.landazo.dassistance.database.CarDetail;
import com.landazo.dassistance.database.CarListItem;
import com.landazo.dassistance.database.CountryInfo;
import com.landazo.dassistance.database.DatabaseHelper;
import com.landazo.dassistance.database.DatabaseManager;
import com.landazo.dassistance.database.DatabaseManager2;
import com.landazo.dassistance.database.MaintenanceRecord;
import com.landazo.dassistance.utility.AssetReader;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {
    private Context context;
    private DatabaseManager db;
    private DatabaseManager2 drives;

    @Before
    public void setUp() throws Exception {
        context = Singletons.withDatabases();
        db = DatabaseManager.getInstance();
        drives = DatabaseManager2.getInstance();
    }

    @Test
    public void countryListFromAssetsIsReadBackByContinentAndId() {
        assertTrue(AssetReader.readCountry(context).getValue() > 0);
        assertTrue(db.insertCountryList(AssetReader.readCountryList(context)));

        ArrayList<String> continents = db.getCountryContinents();
        assertTrue(continents.contains("Asia"));
        boolean korea = false;
        for (CountryInfo country : db.getCountriesByContinent("Asia")) {
            assertEquals("Asia", country.continent);
            if (country.countryName.contains("Korea")) {
                korea = true;
                assertEquals("112", country.rescueNumber);
                assertEquals(country.countryName, db.getCountryById(country.countryUniqueId).countryName);
            }
        }
        assertTrue(korea);
        assertNull(db.getCountryById("9999").countryName);
    }

    @Test
    public void loginRowIsStoredEncryptedAndFound() {
        assertFalse(db.hasLoginInfo());
        db.insertLoginInfo("google", "1234", "Ann", "Lee", "", "ann@example.com", "");
        assertTrue(db.hasLoginInfo());
        assertEquals("ann@example.com", db.getLoginInfo().getEmail());
        assertEquals("Ann", db.getLoginInfo().getFirstName());

        Cursor c = new DatabaseHelper(context).getReadableDatabase().rawQuery("SELECT email FROM loginInfoTable", null);
        assertTrue(c.moveToFirst());
        assertNotEquals("ann@example.com", c.getString(0));
        c.close();
    }

    @Test
    public void carListCacheAnswersEachStepOfTheChoice() throws Exception {
        JSONArray items = new JSONArray("[[\"k1\",\"Sonata\",\"Gasoline\",\"1999\",\"2019\",\"1\",\"10\",\"1\"],"
                + "[\"k2\",\"Sonata\",\"Gasoline\",\"1999\",\"2020\",\"1\",\"10\",\"1\"],"
                + "[\"k3\",\"Sonata\",\"Diesel\",\"1995\",\"2020\",\"1\",\"10\",\"2\"],"
                + "[\"k4\",\"Tucson\",\"Diesel\",\"1995\",\"2021\",\"1\",\"11\",\"2\"]]");
        assertTrue(db.insertVehicleList("Hyundai", items));

        assertEquals(2, db.getModelsByManufacture("Hyundai").size());
        assertEquals(2, db.getFuelTypes("Hyundai", "Sonata").size());
        assertEquals("1999cc", db.getDisplacements("Hyundai", "Sonata", "Gasoline").get(0));
        ArrayList<CarListItem> years = db.getCarYears("Hyundai", "Sonata", "Gasoline", "1999");
        assertEquals(2, years.size());
        CarListItem first = years.get(0);
        CarDetail car = db.getVehicleByUniqueId(first.getID());
        assertEquals("1", car.getDetailOne());
        assertEquals("10", car.getDetailTwo());
        assertEquals("1", car.getDetailThree());

        // an item with fewer than eight entries rolls the whole batch back
        assertFalse(db.insertVehicleList("Kia", new JSONArray("[[\"k9\",\"Rio\",\"Gasoline\",\"1400\",\"2018\",\"2\",\"20\",\"1\"],[\"k10\",\"Ray\"]]")));
        assertTrue(db.getModelsByManufacture("Kia").isEmpty());
    }

    @Test
    public void maintenanceRecordsAreAddedChangedAndDeleted() {
        long first = drives.insertMaintenance(new MaintenanceRecord(0, "car-1", "2026-01-05", 0, 5000f, "oil"));
        drives.insertMaintenance(new MaintenanceRecord(0, "car-1", "2026-02-05", 3, 7000f, "tires"));
        assertEquals(2, drives.getAllMaintenance().size());
        assertEquals("2026-02-05", drives.getAllMaintenance().get(0).getRecordDate());

        MaintenanceRecord record = new MaintenanceRecord((int) first, "car-1", "2026-01-06", 1, 5100f, "filter");
        assertEquals(1, drives.updateMaintenance(record));
        MaintenanceRecord stored = drives.getAllMaintenance().get(1);
        assertEquals(1, stored.getItem());
        assertEquals("car-1", stored.getVehicleId());

        assertEquals(1, drives.deleteMaintenance((int) first));
        assertEquals(1, drives.getAllMaintenance().size());
        assertEquals(1, drives.deleteAllMaintenance());
        assertTrue(drives.getAllMaintenance().isEmpty());
    }

    @Test
    public void driveStatisticsAreSummedByDayAndByMonth() {
        long morning = drives.insertDrive("2026-03-02 08:00:00", "2026-03-02 09:00:00", 10f, 1f, 50f, 90, 1, 0, 0, 300, 0, 0, 0);
        drives.updateDriveRecord((int) morning, 5f, 0.5f, 40f, 70, 1, 1, 0, 1000, 0, 0, 0);
        drives.insertDrive("2026-03-20 08:00:00", "2026-03-20 09:00:00", 20f, 2f, 60f, 120, 0, 2, 0, 0, 0, 0, 0);
        drives.insertDrive("2026-04-01 08:00:00", "2026-04-01 09:00:00", 99f, 9f, 60f, 150, 0, 0, 0, 0, 0, 0, 0);

        assertEquals(15f, drives.getTotalDistance("2026-03-02", 1), 0.01);
        assertEquals(35f, drives.getTotalDistance("2026-03-15", 2), 0.01);
        assertEquals(2, drives.getTotalDrivingTime("2026-03-02", 1));
        assertEquals(2, drives.countDrives("2026-03-10", 2));
        assertEquals(120, drives.getMaxSpeed("2026-03-10", 2));
        assertEquals(2, drives.getTotalRapidAcceleration("2026-03-02", 1));
        assertEquals(3, drives.getTotalRapidDeceleration("2026-03-31", 2));
    }
}
