/*
 * Robolectric tests for the My car screens: the last parking place on a map, maintenance records,
 * and diagnostic trouble codes. Each test first writes data through DatabaseManager or
 * DriveDatabaseManager, then calls Singletons.fresh() so that the screens open the databases
 * themselves. Screens are reached through the menus with MenusTest.openFromRow, or built directly
 * with Robolectric. waitForList and waitForCodes poll with MenusTest.waitFor until loading is
 * hidden and the expected number of rows is laid out. Some tests replace the AsyncTask executor
 * with a list, so that a background lookup can be held back and run after its screen has gone.
 */
package com.landazo.dassistance;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.landazo.dassistance.database.DatabaseHelper;
import com.landazo.dassistance.database.DriveDatabaseHelper;
import com.landazo.dassistance.database.DatabaseManager;
import com.landazo.dassistance.database.DriveDatabaseManager;
import com.landazo.dassistance.database.MaintenanceRecord;
import com.landazo.dassistance.fragment.DtcDetailFragment;
import com.landazo.dassistance.fragment.MaintenanceEditFragment;
import com.landazo.dassistance.fragment.MaintenanceListFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** My car - last parking place, maintenance records and trouble codes. */
@RunWith(RobolectricTestRunner.class)
public class MyCarTest {
    /**
     * Reassigned in setUp before each test.
     */
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = (Application) Singletons.fresh();
        StartApp.Phone.prepare(app);
    }

    /** The car as First_CarInfoActivity saves it; the screens under test then open the databases themselves. */
    private void registerCar(String maker) throws Exception {
        // The plate "KMH-123" and the maker are what the tests rely on; the same plate is used for
        // the drive events, the codes and the maintenance records.
        DatabaseManager.initializeInstance(new DatabaseHelper(app));
        DatabaseManager.getInstance().insertCarInformation("KMH-123", maker, "Sonata", "Gasoline", "1999", "2019", "1", "10", "1");
        Singletons.fresh();
    }

    /** Writes as DriveInfoService does, then leaves the managers unopened again. */
    private DriveDatabaseManager drives() {
        // Initializes the manager again on every call and returns its instance, so callers can
        // write right away.
        DriveDatabaseManager.initializeInstance(new DriveDatabaseHelper(app));
        return DriveDatabaseManager.getInstance();
    }

    /**
     * Apps menu row 1 opens My car, and the row given here picks its sub-screen: 0 for the parking
     * place, 1 for maintenance, 2 for trouble codes, as used below.
     */
    private Activity openMyCar(int row) {
        Activity apps = StartApp.Phone.open(new Intent(app, AppsMainActivity.class));
        Activity myCar = MenusTest.openFromRow(app, apps, R.id.rv_adas_menu, 1);
        return MenusTest.openFromRow(app, myCar, R.id.rv_adas_sub_menu, row);
    }

    private static String text(Activity activity, int id) {
        // Searching from the decor view covers the whole window, including views inside fragments.
        return text(activity.getWindow().getDecorView(), id);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static GoogleMap map(MapFragment fragment) {
        // A one-element array, because the anonymous callback can only capture effectively final
        // locals but still has to hand the map back.
        final GoogleMap[] map = new GoogleMap[1];
        fragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                map[0] = googleMap;
            }
        });
        // The callback is delivered through the main looper; if it is not, this returns null.
        ShadowLooper.idleMainLooper();
        return map[0];
    }

    private static Location fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // The fix gets the current time, so the simulated location is a recent one.
        location.setTime(System.currentTimeMillis());
        return location;
    }

    @Test
    public void lastParkingPlaceShowsOnTheMapWithDistanceAndTime() throws Exception {
        DriveDatabaseManager drives = drives();
        // Buenos Aires: the last located event is where the car was left; a later event without a fix does not count.
        drives.insertDriveEvent("KMH-123", 1, 40, 2, -34.6080, -58.3700, 0f, 0, 0, "", 1, "");
        // local_time is compared at one-second resolution (yyyy-MM-dd HH:mm:ss), so waiting 1.1 s
        // gives the second event a time that differs from the first.
        Thread.sleep(1100);
        drives.insertDriveEvent("KMH-123", 1, 0, 2, -34.6037, -58.3816, 0f, 0, 0, "", 1, "");
        // An event at latitude 0 is skipped by lastLocalTime's query, so the expected parking time
        // comes from the event before it.
        drives.insertDriveEvent("KMH-123", 4, 0, 2, 0, 0, 0f, 0, 0, "", 0, "");
        // Read before Singletons.fresh(), while the manager above is still in use.
        String parkedAt = lastLocalTime();
        Singletons.fresh();

        final Activity park = openMyCar(0);
        assertTrue(park instanceof LastParkActivity);
        ShadowLooper.idleMainLooper();
        // Parses the stored time and formats it again with the screen's display pattern in
        // Locale.US, giving the exact text tv_time should show.
        String time = new SimpleDateFormat(app.getString(R.string.last_parking_time_display_type), Locale.US)
                .format(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(parkedAt));
        assertEquals(time, text(park, R.id.tv_time));

        // The phone is 5 km west of the car.
        shadowOf((LocationManager) app.getSystemService(LocationManager.class)).simulateLocation(fix(-34.6158, -58.4333));
        ShadowLooper.idleMainLooper();
        MenusTest.save(park, "last_park");
        float[] metres = new float[1];
        Location.distanceBetween(-34.6158, -58.4333, -34.6037, -58.3816, metres);
        // Rounds to two decimal places in km: for example, 5123 m gives 512.3, rounded to 512,
        // then 5.12.
        String km = String.valueOf(Math.round(metres[0] / 10f) / 100f);
        assertEquals(app.getString(R.string.last_parking_distance_desc, km, "km"), text(park, R.id.tv_distance));
        assertEquals(km, text(park, R.id.tv_circle_distance));
        GoogleMap map = map((MapFragment) park.getFragmentManager().findFragmentById(R.id.fragment_map));
        List<Marker> markers = StatisticsTest.drawn(map, "markers");
        // The car's marker must come first and the phone's second.
        assertEquals(new LatLng(-34.6037, -58.3816), markers.get(0).getPosition());
        assertEquals(new LatLng(-34.6158, -58.4333), markers.get(1).getPosition());
        // The camera is centred between the two points: (-34.6158 + -34.6037) / 2 = -34.60975.
        assertEquals(-34.60975, map.getCameraPosition().target.latitude, 1e-6);
        // The address comes from the phone's geocoder once the lookup is done.
        MenusTest.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text(park, R.id.tv_address).contains("Buenos Aires");
            }
        });

        park.findViewById(R.id.iv_search).performClick();
        // The search button must hide the distance circle.
        assertFalse(park.findViewById(R.id.layout_distance_circle).isShown());
    }

    private String lastLocalTime() {
        // Opens its own helper and takes the newest row with a non-zero latitude by _id; with no
        // such row, getString on the empty cursor throws.
        android.database.Cursor c = new DriveDatabaseHelper(app).getReadableDatabase()
                .rawQuery("SELECT local_time FROM drive_event_table WHERE latitude != 0 ORDER BY _id DESC LIMIT 1", null);
        c.moveToFirst();
        String time = c.getString(0);
        c.close();
        return time;
    }

    private static Fragment fragment(AppCompatActivity activity, String tag) {
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private static RecyclerView maintenanceList(AppCompatActivity activity) {
        // Fragments are looked up by the tag stored in each fragment class's className.
        return fragment(activity, MaintenanceListFragment.className).getView().findViewById(R.id.rv_maintenance_list);
    }

    private static void waitForList(final AppCompatActivity activity, final int rows) throws Exception {
        MenusTest.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Fragment list = fragment(activity, MaintenanceListFragment.className);
                // The list is ready only once the editor fragment is gone, loading is hidden, and
                // either the empty view shows (rows == 0) or exactly rows children are laid out.
                return fragment(activity, MaintenanceEditFragment.className) == null && list != null && list.getView() != null
                        && list.getView().findViewById(R.id.layout_maintenance_loading).getVisibility() == View.GONE
                        && (rows == 0 ? list.getView().findViewById(R.id.layout_maintenance_empty).isShown()
                        : ((RecyclerView) list.getView().findViewById(R.id.rv_maintenance_list)).getChildCount() == rows);
            }
        });
    }

    private static View editor(AppCompatActivity activity) {
        // Idling first lets the pending fragment transaction run, so the editor is attached before
        // it is looked up.
        ShadowLooper.idleMainLooper();
        return fragment(activity, MaintenanceEditFragment.className).getView();
    }

    private void confirmDelete() {
        // Presses OK in the delete confirmation, which is the latest popup shown.
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        popup.getContentView().findViewById(R.id.btn_ok).performClick();
    }

    private static List<MaintenanceRecord> stored() {
        // Reads straight from the database, independent of what the list shows.
        return DriveDatabaseManager.getInstance().getAllMaintenance();
    }

    @Test
    public void maintenanceRecordsAreAddedEditedAndDeletedForTheCar() throws Exception {
        registerCar("Hyundai");
        AppCompatActivity maintenance = (AppCompatActivity) openMyCar(1);
        waitForList(maintenance, 0);
        assertTrue(fragment(maintenance, MaintenanceListFragment.className).getView().findViewById(R.id.layout_maintenance_empty).isShown());

        // New record: a date, the tyre item from the list, the distance and a memo.
        maintenance.findViewById(R.id.iv_new).performClick();
        View form = editor(maintenance);
        form.findViewById(R.id.layout_date).performClick();
        // The date row opens a DatePickerDialog; setting 5 March 2024 and pressing OK is what the
        // record stores as "2024-03-05".
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(2024, Calendar.MARCH, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        form.findViewById(R.id.layout_item).performClick();
        // The item list appears as a popup that may not be showing yet, so the test waits for it.
        MenusTest.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                PopupWindow popup = shadowOf(app).getLatestPopupWindow();
                return popup != null && popup.isShowing();
            }
        });
        ListView items = shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.popup_item_list);
        // List position 1 is the tyre change item, as the assertion after it confirms.
        items.performItemClick(items.getAdapter().getView(1, null, items), 1, 1);
        ((EditText) form.findViewById(R.id.edit_distance_value)).setText("12000");
        ((EditText) form.findViewById(R.id.edit_memo)).setText("front pair");
        assertEquals(app.getString(R.string.mechanics_item_tire_change), text(form, R.id.tv_item_value));
        maintenance.findViewById(R.id.iv_save).performClick();
        waitForList(maintenance, 1);
        MenusTest.save(maintenance, "maintenance");
        View card = maintenanceList(maintenance).getChildAt(0);
        assertEquals(app.getString(R.string.mechanics_item_tire_change), text(card, R.id.tv_item));
        // The card shows the date in display form, while the record stores it as yyyy-MM-dd.
        assertEquals("Mar 5, 2024", text(card, R.id.tv_date));
        MaintenanceRecord saved = stored().get(0);
        assertEquals("KMH-123", saved.getVehicleId());
        assertEquals("2024-03-05", saved.getRecordDate());
        assertEquals(12000f, saved.getDistance(), 0f);
        assertEquals("front pair", saved.getMemo());

        // A second record with the defaults: today, engine oil. The newest date comes first.
        maintenance.findViewById(R.id.iv_new).performClick();
        editor(maintenance);
        // Saving the form untouched stores the defaults, today and engine oil; being newer, it
        // takes row 0 and moves the tyre record to row 1.
        maintenance.findViewById(R.id.iv_save).performClick();
        waitForList(maintenance, 2);
        assertEquals(app.getString(R.string.mechanics_item_engine_oil), text(maintenanceList(maintenance).getChildAt(0), R.id.tv_item));

        // Editing the tyre record keeps its row and its car.
        maintenanceList(maintenance).getChildAt(1).findViewById(R.id.img_btn_detail_view).performClick();
        form = editor(maintenance);
        assertEquals("12000", text(form, R.id.edit_distance_value));
        ((EditText) form.findViewById(R.id.edit_memo)).setText("all four");
        maintenance.findViewById(R.id.iv_save).performClick();
        waitForList(maintenance, 2);
        assertEquals(2, stored().size());
        // The same id after saving shows that the edit updated the record rather than adding a new
        // one.
        assertEquals(saved.getId(), stored().get(1).getId());
        assertEquals("all four", stored().get(1).getMemo());
        assertEquals("KMH-123", stored().get(1).getVehicleId());

        // Delete one from its card, then everything from the header.
        maintenanceList(maintenance).getChildAt(1).findViewById(R.id.img_btn_delete).performClick();
        confirmDelete();
        waitForList(maintenance, 1);
        assertEquals(1, stored().size());
        assertEquals(app.getString(R.string.mechanics_item_engine_oil), stored().get(0).getItemText(app));

        // The header delete asks about all records, as its popup title shows.
        maintenance.findViewById(R.id.iv_delete).performClick();
        assertEquals(app.getString(R.string.delete_all_record_question),
                text(shadowOf(app).getLatestPopupWindow().getContentView(), R.id.popup_maintenance_delete_title));
        confirmDelete();
        waitForList(maintenance, 0);
        assertEquals(0, stored().size());
    }

    private static RecyclerView dtcList(AppCompatActivity activity) {
        return activity.findViewById(R.id.rv_dtc_list);
    }

    /**
     * Scans only the laid-out children for a matching tv_pid text, and fails the test if none
     * matches.
     */
    private static View dtcCard(AppCompatActivity activity, String code) {
        RecyclerView list = dtcList(activity);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (code.equals(text(list.getChildAt(i), R.id.tv_pid))) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError(code + " is not listed");
    }

    private static void waitForCodes(final AppCompatActivity activity, final int rows) throws Exception {
        MenusTest.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Also requires an empty back stack, so that an open detail fragment counts as not
                // back on the list.
                return activity.findViewById(R.id.layout_dtc_loading).getVisibility() == View.GONE
                        && (rows == 0 ? activity.findViewById(R.id.layout_dtc_empty).isShown() : dtcList(activity).getChildCount() == rows)
                        && activity.getSupportFragmentManager().getBackStackEntryCount() == 0;
            }
        });
    }

    /** Opens the code's detail and waits for its cause text. */
    private static String cause(final AppCompatActivity activity, String code) throws Exception {
        // Opens the code's detail fragment; the cause text is filled in later, so the test waits
        // until it is non-empty.
        dtcCard(activity, code).findViewById(R.id.img_btn_detail_view).performClick();
        MenusTest.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Fragment detail = activity.getSupportFragmentManager().findFragmentByTag(DtcDetailFragment.SIMPLE_NAME);
                return detail != null && detail.getView() != null && text(detail.getView(), R.id.tv_cause_detail).length() > 0;
            }
        });
        return text(activity.getSupportFragmentManager().findFragmentByTag(DtcDetailFragment.SIMPLE_NAME).getView(), R.id.tv_cause_detail);
    }

    @Test
    public void troubleCodesAreListedExplainedByCodeAndMakerAndDeleted() throws Exception {
        registerCar("Hyundai");
        // As DriveInfoService stores a new code from the dongle.
        drives().insertDtc("KMH-123", "P0301");
        drives().insertDtc("KMH-123", "P1326");
        Singletons.fresh();

        AppCompatActivity diagnostic = (AppCompatActivity) openMyCar(2);
        waitForCodes(diagnostic, 2);
        MenusTest.save(diagnostic, "trouble_codes");
        // The card's date must be today's, formatted with the list date pattern.
        String today = new SimpleDateFormat(app.getString(R.string.list_date_display_type), Locale.US).format(Calendar.getInstance().getTime());
        assertEquals(today, text(dtcCard(diagnostic, "P0301"), R.id.tv_date));
        // The header delete is hidden on the list and appears only while a detail is open.
        assertFalse(diagnostic.findViewById(R.id.iv_delete).isShown());

        assertEquals(app.getString(R.string.P0301), cause(diagnostic, "P0301"));
        assertTrue(diagnostic.findViewById(R.id.iv_delete).isShown());
        // Back closes the detail and returns to the list of two codes.
        diagnostic.onBackPressed();
        waitForCodes(diagnostic, 2);
        // A maker's own code is explained for the registered car's maker.
        assertEquals(app.getString(R.string.HD_P1326), cause(diagnostic, "P1326"));
        // The car data still comes from the app's own database.
        assertEquals("KMH-123", DatabaseManager.getInstance().getLastCarUniqueId());

        // Deleted from its detail screen, then from its card.
        diagnostic.findViewById(R.id.iv_delete).performClick();
        confirmDelete();
        waitForCodes(diagnostic, 1);
        dtcCard(diagnostic, "P0301").findViewById(R.id.img_btn_delete).performClick();
        confirmDelete();
        waitForCodes(diagnostic, 0);
        assertEquals(0, DriveDatabaseManager.getInstance().getAllDtcs().size());
    }

    @Test
    public void makerCodesNeedTheMakersTextAndUnknownCodesSaySo() throws Exception {
        registerCar("Kia");
        drives().insertDtc("KMH-123", "P1326");
        drives().insertDtc("KMH-123", "P1999");
        Singletons.fresh();

        AppCompatActivity diagnostic = (AppCompatActivity) openMyCar(2);
        waitForCodes(diagnostic, 2);
        // With a Kia registered, the same code gets the Kia text.
        assertEquals(app.getString(R.string.KIA_P1326), cause(diagnostic, "P1326"));
        diagnostic.onBackPressed();
        waitForCodes(diagnostic, 2);
        // A code with no known text shows the unknown-cause text.
        assertEquals(app.getString(R.string.pid_cause_unknown), cause(diagnostic, "P1999"));
        diagnostic.onBackPressed();
        waitForCodes(diagnostic, 2);

        // Cancelling the delete keeps the code.
        dtcCard(diagnostic, "P1999").findViewById(R.id.img_btn_delete).performClick();
        // Cancel closes the confirmation without deleting.
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.btn_cancel).performClick();
        waitForCodes(diagnostic, 2);
        assertEquals(2, DriveDatabaseManager.getInstance().getAllDtcs().size());
    }

    @Test
    public void aCodeLeftBeforeItsCauseIsFoundDoesNoHarm() throws Exception {
        registerCar("Hyundai");
        drives().insertDtc("KMH-123", "P1326");
        Singletons.fresh();
        // Built directly rather than through the menus, so the lifecycle is under the controller's
        // control.
        ActivityController<DiagnosticActivity> controller = Robolectric.buildActivity(DiagnosticActivity.class).setup();
        waitForCodes(controller.get(), 1);

        // Back before the maker's cause is looked up in the background.
        List<Runnable> lookups = new ArrayList<>();
        // AsyncTasks started from now on are only queued in lookups, so the cause lookup cannot
        // finish before back is pressed.
        ShadowPausedAsyncTask.overrideExecutor(lookups::add);
        dtcCard(controller.get(), "P1326").findViewById(R.id.img_btn_detail_view).performClick();
        ShadowLooper.idleMainLooper();
        controller.get().onBackPressed();
        ShadowLooper.idleMainLooper();
        // Exactly one lookup was queued; running it after the detail has closed must leave the
        // list intact.
        assertEquals(1, lookups.size());
        lookups.get(0).run();
        ShadowLooper.idleMainLooper();
        assertEquals(1, dtcList(controller.get()).getChildCount());
    }

    @Test
    public void parkingScreenLeftBeforeAnAddressIsFoundStopsSearching() throws Exception {
        // Mid-Atlantic: the geocoder has no address for it.
        drives().insertDriveEvent("KMH-123", 1, 0, 2, 0.5, -30.0, 0f, 0, 0, "", 1, "");
        Singletons.fresh();
        List<Runnable> lookups = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(lookups::add);
        ActivityController<LastParkActivity> controller = Robolectric.buildActivity(LastParkActivity.class).setup();
        // Two seconds of looper time let the screen start its address lookup, which is queued and
        // not run.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(1, lookups.size());
        // The screen is fully destroyed while its lookup is still pending.
        controller.pause().stop().destroy();
        // Records the address text at the moment of destruction.
        String dots = text(controller.get(), R.id.tv_address);

        // Running the pending lookup after destruction must queue no further lookup and leave the
        // text unchanged.
        lookups.remove(0).run();
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertTrue(lookups.isEmpty());
        assertEquals(dots, text(controller.get(), R.id.tv_address));
    }

    @Test
    public void withoutTheLocationPermissionOrARecordTheParkingScreenShowsNoPlace() throws Exception {
        // Without the location permission, the stored event must not be shown: no time and no
        // markers.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        drives().insertDriveEvent("KMH-123", 1, 0, 2, 37.5665, 126.9780, 0f, 0, 0, "", 1, "");
        Singletons.fresh();
        Activity park = StartApp.Phone.open(new Intent(app, LastParkActivity.class));
        ShadowLooper.idleMainLooper();
        assertEquals("", text(park, R.id.tv_time));
        assertTrue(StatisticsTest.<Marker>drawn(map((MapFragment) park.getFragmentManager().findFragmentById(R.id.fragment_map)), "markers").isEmpty());

        // With the permission but no located event: only the phone's position, no distance.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Removes every drive event, so there is no located record left to show.
        new DriveDatabaseHelper(app).getWritableDatabase().delete("drive_event_table", null, null);
        Singletons.fresh();
        park = StartApp.Phone.open(new Intent(app, LastParkActivity.class));
        ShadowLooper.idleMainLooper();
        shadowOf((LocationManager) app.getSystemService(LocationManager.class)).simulateLocation(fix(37.5665, 126.9780));
        ShadowLooper.idleMainLooper();
        GoogleMap map = map((MapFragment) park.getFragmentManager().findFragmentById(R.id.fragment_map));
        List<Marker> markers = StatisticsTest.drawn(map, "markers");
        assertEquals(1, markers.size());
        // The camera is centred on the phone, and with no car position there is no distance text.
        assertEquals(new LatLng(37.5665, 126.9780), map.getCameraPosition().target);
        assertEquals("", text(park, R.id.tv_distance));
    }
}
