/*
 * Seeds the drive tables through DriveDatabaseManager the way the recording service would, then
 * opens SafeDrivingActivity from the apps menu. Each test switches the page with the date-kind and
 * event-kind spinners or the date picker. It then checks the figures, pie slices, bar rows and map
 * overlays the page shows. Every page change goes through waitForPage, which waits for a new
 * fragment in the container to finish loading, so each step is measured against the page it
 * replaced. Each test starts from empty databases via Singletons before the simulated phone is
 * prepared, and the expected values are worked from the seeded numbers.
 */
package com.landazo.dassistance;

import android.app.Activity;
import android.app.Application;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Parcel;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.PieDataSet;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.landazo.dassistance.database.DriveDatabaseManager;
import com.landazo.dassistance.utility.CommonUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Safe-driving statistics (SafeDrivingActivity and its fragments) from recorded drives. */
@RunWith(RobolectricTestRunner.class)
public class StatisticsTest {
    private Application app;
    private DriveDatabaseManager drives;

    @Before
    public void setUp() throws Exception {
        // withDatabases() must run before getInstance() so that the manager holds this test's new
        // helper.
        app = (Application) Singletons.withDatabases();
        StartApp.Phone.prepare(app);
        drives = DriveDatabaseManager.getInstance();
    }

    static String localTime(Calendar day) {
        // Locale.US keeps the digits ASCII whatever the default locale is, matching the stored
        // string form.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(day.getTime());
    }

    /**
     * A trip as DriveInfoService writes it: the row is inserted at the first flush of 50 samples and
     * updated with the samples of each later flush. Each array: distance, fuel, average speed, maximum
     * speed, rapid accelerations, rapid decelerations, and the sample counts above 100, 81-100,
     * 61-80, 1-60 km/h and idle.
     */
    private void recordTrip(String localTime, float[] first, float[] next) {
        // Start and end time are both the given moment; the integer columns are cast from the
        // float array, so whole numbers are expected there.
        drives.insertDrive(localTime, localTime, first[0], first[1], first[2], (int) first[3], (int) first[4], (int) first[5],
                (int) first[6], (int) first[7], (int) first[8], (int) first[9], (int) first[10]);
        // The update targets the highest _id in drive_table, which is the row just inserted as
        // long as no other drive is added in between.
        drives.updateDriveRecord(drives.getLatestInt("drive_table", "_id"), next[0], next[1], next[2], (int) next[3], (int) next[4],
                (int) next[5], (int) next[6], (int) next[7], (int) next[8], (int) next[9], (int) next[10]);
    }

    private void recordTodaysTrip() {
        // The tests read this trip's figures as the sum of both flushes: 1.5 + 3.0 = 4.5 km, 0.12
        // + 0.2 = 0.32 l of fuel, 1 + 2 = 3 rapid accelerations, and 104 km/h as the larger
        // maximum.
        recordTrip(localTime(Calendar.getInstance()),
                new float[]{1.5f, 0.12f, 45, 88, 1, 2, 5, 10, 20, 30, 5},
                new float[]{3.0f, 0.2f, 60, 104, 2, 1, 20, 100, 200, 300, 100});
    }

    /** A GPS point as DriveInfoService stores it (event 1, every 500 m). */
    private void recordGps(double latitude, double longitude) {
        drives.insertDriveEvent("car-7", 1, 50, 2, latitude, longitude, 0.0f, 0, 0, "", 1, "");
    }

    private SafeDrivingActivity openStatistics() throws Exception {
        Activity apps = StartApp.Phone.open(new Intent(app, AppsMainActivity.class));
        SafeDrivingActivity statistics = (SafeDrivingActivity) MenusTest.openFromRow(app, apps, R.id.rv_adas_menu, 0);
        // With no old page, any loaded page ends the wait.
        waitForPage(statistics, null);
        return statistics;
    }

    /** Waits until a page other than the old one has loaded its figures. */
    private static void waitForPage(final AppCompatActivity activity, final Fragment old) throws Exception {
        MenusTest.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Fragment page = page(activity);
                // A page counts as ready only when it is a different fragment instance from old,
                // its view exists and its loading layout is GONE; a page that refreshed in place,
                // keeping the same instance, would never meet this condition.
                return page != null && page != old && page.getView() != null
                        && page.getView().findViewById(R.id.layout_loading).getVisibility() == View.GONE;
            }
        });
    }

    private static void choose(AppCompatActivity activity, int spinnerId, int position) throws Exception {
        // Captured before the selection, so the wait below can tell the new page from this one.
        Fragment old = page(activity);
        ((Spinner) activity.findViewById(spinnerId)).setSelection(position);
        waitForPage(activity, old);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).isShown();
    }

    private static Fragment page(AppCompatActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private static GoogleMap map(SupportMapFragment fragment) throws Exception {
        // A one-element array lets the anonymous callback hand the map back; it stays null if the
        // callback has not run once the looper is idle.
        final GoogleMap[] map = new GoogleMap[1];
        fragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                map[0] = googleMap;
            }
        });
        // Running the main looper's pending tasks delivers onMapReady before the result is read.
        ShadowLooper.idleMainLooper();
        return map[0];
    }

    @SuppressWarnings("unchecked")
    static <T> List<T> drawn(GoogleMap map, String field) throws Exception {
        // GoogleMap offers no getter for what it has drawn, so its private list is read by field
        // name; T is not checked, so a wrong T fails only when an element is used.
        Field f = GoogleMap.class.getDeclaredField(field);
        f.setAccessible(true);
        return (List<T>) f.get(map);
    }

    private void pickDate(AppCompatActivity activity, Calendar day) throws Exception {
        Fragment old = page(activity);
        activity.findViewById(R.id.iv_calendar).performClick();
        // The picker is taken as the newest dialog, which is the one the calendar icon opened.
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        // Confirming with the positive button is what makes the screen reload for the chosen day.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForPage(activity, old);
    }

    @Test
    public void monthlyFiguresAndSpeedPieFromRecordedDrives() throws Exception {
        recordTodaysTrip();
        Calendar lastMonth = Calendar.getInstance();
        lastMonth.add(Calendar.MONTH, -1);
        // A month-old trip with 50 km and 700 low-speed samples must not reach this month's
        // figures, which is why the distance stays 4.5 km, the frequency stays 1 and the pie shows
        // no 700.
        recordTrip(localTime(lastMonth), new float[]{50, 4, 70, 120, 9, 9, 0, 0, 0, 700, 0}, new float[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0});

        SafeDrivingActivity statistics = openStatistics();
        MenusTest.save(statistics, "monthly");
        assertEquals(new SimpleDateFormat(app.getString(R.string.date_display_monthly_type), Locale.US).format(Calendar.getInstance().getTime()),
                text(statistics, R.id.tv_date_desc));
        assertEquals("4.5 km", text(statistics, R.id.tv_distance_value));
        assertEquals("0 h 1 m", text(statistics, R.id.tv_drive_time_value));
        assertEquals("1 " + app.getString(R.string.times), text(statistics, R.id.tv_frequency_value));
        assertEquals("0.32 " + app.getString(R.string.liter), text(statistics, R.id.tv_fuel_consumption_value));
        // 4.5 km / 0.32 l = 14.06, shown rounded to one decimal.
        assertEquals("14.1 " + app.getString(R.string.km_per_liter), text(statistics, R.id.tv_average_mileage_value));
        assertEquals("52 km/h", text(statistics, R.id.tv_average_speed_value));
        assertEquals("104 km/h", text(statistics, R.id.tv_maximum_speed_value));
        assertEquals("3 " + app.getString(R.string.times), text(statistics, R.id.tv_rapid_acceleration_value));

        // Samples: idle 105, above 100 km/h 25, 1-60 km/h 330, 81-100 km/h 110, 61-80 km/h 220 of 790.
        PieChart pie = statistics.findViewById(R.id.pie_chart);
        PieDataSet slices = pie.getData().getDataSet();
        String[] labels = {app.getString(R.string.idle), app.getString(R.string.high_speed), app.getString(R.string.low_speed),
                app.getString(R.string.normal_speed), app.getString(R.string.eco)};
        // Each slice is its sample count over 790, rounded: 105 / 790 = 13.3, 25 / 790 = 3.2, 330
        // / 790 = 41.8, 110 / 790 = 13.9, 220 / 790 = 27.8.
        float[] percents = {13.3f, 3.2f, 41.8f, 13.9f, 27.8f};
        for (int i = 0; i < labels.length; i++) {
            assertEquals(labels[i], slices.getEntryForIndex(i).getLabel());
            assertEquals(percents[i], slices.getEntryForIndex(i).getY(), 0.001f);
        }
        assertEquals("27.8%", text(statistics, R.id.tv_eco_value));

        // Tapping the first slice (clockwise from the top) shows its share.
        float radius = Math.min(pie.getWidth(), pie.getHeight()) / 3f;
        long now = SystemClock.uptimeMillis();
        // The touch lands 0.3 r right of and 0.9 r above the centre, about 0.95 r out and roughly
        // 18 degrees clockwise from the top. That puts it inside the first slice, which spans
        // 13.3% of 360, about 48 degrees.
        pie.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP,
                pie.getWidth() / 2f + radius * 0.3f, pie.getHeight() / 2f - radius * 0.9f, 0));
        assertEquals(app.getString(R.string.idle), text(statistics, R.id.tv_eco_label));
        assertEquals("13.3%", text(statistics, R.id.tv_eco_value));
    }

    @Test
    public void dailyFiguresRouteMapAndTheFullMapFromIt() throws Exception {
        recordTodaysTrip();
        // A trip in São Paulo: south and west, both coordinates negative.
        recordGps(-23.5505, -46.6333);
        recordGps(-23.5600, -46.6500);
        recordGps(-23.5874, -46.6576);

        SafeDrivingActivity statistics = openStatistics();
        // Position 1 of the date-kind spinner is the daily page, as the date format asserted next
        // shows.
        choose(statistics, R.id.spinner_date_kind, 1);
        MenusTest.save(statistics, "daily");
        assertEquals(new SimpleDateFormat(app.getString(R.string.date_display_daily_type), Locale.US).format(Calendar.getInstance().getTime()),
                text(statistics, R.id.tv_date_desc));
        assertEquals("4.5 km", text(statistics, R.id.tv_distance_value));
        assertEquals("104 km/h", text(statistics, R.id.tv_maximum_speed_value));
        assertEquals("52", text(statistics, R.id.tv_circle_average_speed));
        assertTrue(shown(statistics, R.id.layout_average_speed_circle));

        // The map is a child fragment of the current page, so it is looked up in the page's own
        // fragment manager, not the activity's.
        SupportMapFragment mapFragment = (SupportMapFragment) page(statistics).getChildFragmentManager().findFragmentById(R.id.fragment_map);
        GoogleMap map = map(mapFragment);
        List<Polyline> route = drawn(map, "polylines");
        // One polyline runs through all three recorded points, with markers at the first point
        // (index 0) and the last (index 1).
        assertEquals(1, route.size());
        assertEquals(3, route.get(0).getPoints().size());
        List<Marker> markers = drawn(map, "markers");
        assertEquals(new LatLng(-23.5505, -46.6333), markers.get(0).getPosition());
        assertEquals(new LatLng(-23.5874, -46.6576), markers.get(1).getPosition());
        // The start address is filled in after the page loads, so the test waits for it instead of
        // reading it once.
        MenusTest.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text(statistics, R.id.tv_start_address).contains("Sao Paulo");
            }
        });

        // A tap on the small map opens the full one with the same route and speed.
        View mapView = mapFragment.getView();
        long now = SystemClock.uptimeMillis();
        mapView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 20, 20, 0));
        // getNextStartedActivity removes the intent from the queue, so the full map is opened here
        // by hand.
        Intent full = shadowOf(app).getNextStartedActivity();
        assertEquals(DrivePathMapActivity.class.getName(), full.getComponent().getClassName());
        // Writing the intent to a Parcel and reading it back marshals its extras as delivery to
        // another activity does, so an extra that cannot be parcelled fails here and not only on a
        // device.
        Parcel parcel = Parcel.obtain();
        full.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent delivered = Intent.CREATOR.createFromParcel(parcel);
        // Without the app's class loader, parcelable extras of app classes could not be
        // unmarshalled when the activity reads them.
        delivered.setExtrasClassLoader(DrivePathMapActivity.class.getClassLoader());
        AppCompatActivity path = (AppCompatActivity) StartApp.Phone.open(delivered);
        MenusTest.save(path, "path");
        assertEquals("52", text(path, R.id.tv_circle_average_speed));
        assertTrue(shown(path, R.id.layout_average_speed_circle));
        GoogleMap pathMap = map((SupportMapFragment) path.getSupportFragmentManager().findFragmentById(R.id.fragment_map));
        List<Polyline> fullRoute = drawn(pathMap, "polylines");
        assertEquals(3, fullRoute.get(0).getPoints().size());
        List<Marker> fullMarkers = drawn(pathMap, "markers");
        assertEquals(new LatLng(-23.5874, -46.6576), fullMarkers.get(1).getPosition());
    }

    private static int segments(Activity activity, int rowId) {
        // Each child of a bar row is one segment, so the count is the number of segments that row
        // drew.
        return ((ViewGroup) activity.findViewById(rowId)).getChildCount();
    }

    @Test
    public void laneAndCollisionChartsCountEventsBySpeedBand() throws Exception {
        recordTodaysTrip();
        // Lane departures as DriveInfoService stores them (event 3, direction, turn signal); the
        // live screen sends them at 55 km/h and above.
        drives.insertDriveEvent("car-7", 3, 110, 1, 0, 0, 0f, 1, 0, "", 1, "");
        drives.insertDriveEvent("car-7", 3, 90, 1, 0, 0, 0f, 2, 2, "", 1, "");
        drives.insertDriveEvent("car-7", 3, 60, 1, 0, 0, 0f, 1, 1, "", 1, "");
        drives.insertDriveEvent("car-7", 3, 56, 1, 0, 0, 0f, 2, 0, "", 1, "");
        // Collision warnings (event 2) with the TTC floored to 0.1 s; the live screen sends them above 20 km/h.
        drives.insertDriveEvent("car-7", 2, 110, 1, 0, 0, 0.9f, 0, 0, "", 1, "");
        drives.insertDriveEvent("car-7", 2, 90, 1, 0, 0, 0.6f, 0, 0, "", 1, "");
        drives.insertDriveEvent("car-7", 2, 60, 1, 0, 0, 0.3f, 0, 0, "", 1, "");
        drives.insertDriveEvent("car-7", 2, 30, 1, 0, 0, 0.2f, 0, 0, "", 1, "");

        SafeDrivingActivity statistics = openStatistics();
        choose(statistics, R.id.spinner_event_kind, 1);
        MenusTest.save(statistics, "ldws");
        String times = " " + app.getString(R.string.times);
        assertEquals("2" + times, text(statistics, R.id.tv_left_lane_change_value));
        assertEquals("2" + times, text(statistics, R.id.tv_right_lane_change_value));
        assertEquals("1" + times, text(statistics, R.id.tv_left_warning_value));
        assertEquals("1" + times, text(statistics, R.id.tv_right_warning_value));
        // Rows: changes and warnings in total, then for above 100, 80-100 and 55-80 km/h.
        int[] rows = {R.id.layout_bar1, R.id.layout_bar2, R.id.layout_bar3, R.id.layout_bar4, R.id.layout_bar5,
                R.id.layout_bar6, R.id.layout_bar7, R.id.layout_bar8};
        // The lane speeds fall one each above 100 (110) and in 80-100 (90), and two in 55-80 (60
        // and 56), which gives row 7 its two segments.
        int[] expected = {2, 2, 1, 1, 1, 0, 2, 1};
        for (int i = 0; i < rows.length; i++) {
            assertEquals("LDWS row " + (i + 1), expected[i], segments(statistics, rows[i]));
        }
        // A positive width shows the segment was laid out with a size, not just added to the row.
        assertTrue(((ViewGroup) statistics.findViewById(R.id.layout_bar1)).getChildAt(0).getWidth() > 0);

        choose(statistics, R.id.spinner_event_kind, 2);
        MenusTest.save(statistics, "fcws");
        assertEquals("1" + times, text(statistics, R.id.tv_front_caution_value));
        assertEquals("1" + times, text(statistics, R.id.tv_collision_caution_value));
        assertEquals("2" + times, text(statistics, R.id.tv_collision_warning_value));
        // Rows: all, then above 100, 80-100, 40-80 and 20-40 km/h.
        int[] fcwsExpected = {3, 1, 1, 1, 1};
        // Rows 2 to 5 get one segment each, since the warnings at 110, 90, 60 and 30 km/h fall one
        // per speed band.
        for (int i = 0; i < fcwsExpected.length; i++) {
            assertEquals("FCWS row " + (i + 1), fcwsExpected[i], segments(statistics, rows[i]));
        }
    }

    @Test
    public void pickingTheDayShowsItsDrivesOrNoRecord() throws Exception {
        recordTodaysTrip();
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        recordTrip(localTime(yesterday), new float[]{12.25f, 1, 80, 95, 0, 0, 0, 0, 0, 0, 0},
                new float[]{0, 0, 80, 95, 0, 0, 0, 650, 0, 0, 0});
        recordGps(48.8566, 2.3522);
        recordGps(48.8600, 2.3400);

        SafeDrivingActivity statistics = openStatistics();
        choose(statistics, R.id.spinner_date_kind, 1);
        // Today's page has GPS points, so no toast has appeared before the day is changed.
        assertEquals(null, ShadowToast.getTextOfLatestToast());
        pickDate(statistics, yesterday);
        assertEquals(new SimpleDateFormat(app.getString(R.string.date_display_daily_type), Locale.US).format(yesterday.getTime()),
                text(statistics, R.id.tv_date_desc));
        assertEquals("12.25 km", text(statistics, R.id.tv_distance_value));
        assertEquals("80 km/h", text(statistics, R.id.tv_average_speed_value));
        // That day has no GPS points: no route, and the app says so.
        assertEquals(app.getString(R.string.no_location_record), ShadowToast.getTextOfLatestToast());

        // The day before yesterday has no trips and tomorrow lies ahead; together with before2017,
        // all three days must switch to the no-record layout while the calendar icon stays usable.
        Calendar empty = (Calendar) yesterday.clone();
        empty.add(Calendar.DAY_OF_MONTH, -1);
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        Calendar before2017 = Calendar.getInstance();
        before2017.set(2016, Calendar.DECEMBER, 31);
        for (Calendar day : new Calendar[]{empty, tomorrow, before2017}) {
            pickDate(statistics, day);
            assertTrue(shown(statistics, R.id.layout_no_driving_record));
            assertTrue(!shown(statistics, R.id.layout_driving_record));
            assertTrue(shown(statistics, R.id.iv_calendar));
        }
        // The monthly LDWS page of a month without drives.
        Calendar twoMonthsAgo = Calendar.getInstance();
        twoMonthsAgo.add(Calendar.MONTH, -2);
        // The page goes back to monthly (position 0) first, so the date picked next selects a
        // month.
        choose(statistics, R.id.spinner_date_kind, 0);
        choose(statistics, R.id.spinner_event_kind, 1);
        pickDate(statistics, twoMonthsAgo);
        assertEquals(new SimpleDateFormat(app.getString(R.string.date_display_monthly_type), Locale.US).format(twoMonthsAgo.getTime()),
                text(statistics, R.id.tv_date_desc));
        assertTrue(shown(statistics, R.id.layout_no_driving_record));
    }

    @Test
    public void statisticsFollowTheMileUnitAndShowNoFuelAsNotApplicable() throws Exception {
        // Length unit 1 is the mile setting, as the unit strings asserted below show.
        CommonUtils.putPreference(app, "SharPrefKey.settings.units.length", 1);
        // 160.9344 km is exactly 100 miles, and the speeds convert likewise: 100 km/h shows as 62
        // mph (62.14) and 161 km/h as 100 mph (100.04). No fuel was recorded, so fuel and mileage
        // show as not applicable.
        recordTrip(localTime(Calendar.getInstance()), new float[]{160.9344f, 0, 100, 161, 0, 0, 0, 0, 0, 0, 0},
                new float[]{0, 0, 100, 161, 0, 0, 0, 650, 0, 0, 0});

        SafeDrivingActivity statistics = openStatistics();
        assertEquals("100.0 " + app.getString(R.string.length_unit_mile), text(statistics, R.id.tv_distance_value));
        assertEquals("62 " + app.getString(R.string.mile_per_hour), text(statistics, R.id.tv_average_speed_value));
        assertEquals("100 " + app.getString(R.string.mile_per_hour), text(statistics, R.id.tv_maximum_speed_value));
        assertEquals(app.getString(R.string.not_applicable), text(statistics, R.id.tv_fuel_consumption_value));
        assertEquals(app.getString(R.string.not_applicable), text(statistics, R.id.tv_average_mileage_value));

        choose(statistics, R.id.spinner_event_kind, 2);
        assertEquals(app.getString(R.string.fcws_speed1_section_mile), text(statistics, R.id.tv_speed_section1));
        // The distance figure survives the switch to the FCWS page, still in miles.
        assertEquals("100.0 " + app.getString(R.string.length_unit_mile), text(statistics, R.id.tv_distance_value));
    }
}
