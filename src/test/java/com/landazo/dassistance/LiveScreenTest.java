/*
 * Drives the live screen end to end under Robolectric: each test builds a fresh app with a noon
 * clock, a 1920x1080 landscape display, a charging battery and saved emergency contacts. It then
 * opens the live or calibration activity and feeds it synthetic camera frames, dongle status and
 * GPS fixes. run() advances the main looper in 100 ms steps and, through system(), starts the
 * services the app asks for and drains the drive service's own looper. drive() pushes frames
 * through the preview's vision thread and collects the warning levels shown. Results are read back
 * from views, the sound pool and the drive database, and tearDown closes what was opened and
 * restores the time zone.
 */
package com.landazo.dassistance;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.media.SoundPool;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.landazo.dassistance.bluetooth.BTService;
import com.landazo.dassistance.camera.CamPreviewSurface;
import com.landazo.dassistance.database.DriveDatabaseHelper;
import com.landazo.dassistance.dongle.AoneDongle;
import com.landazo.dassistance.fragment.LiveAdasFragment;
import com.landazo.dassistance.service.DriveInfoService;
import com.landazo.dassistance.utility.CommonUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The live screen as a driver uses it: a 1920x1080 phone held landscape, its back camera handing
 * YV12 1280x720 frames of a road to the preview, the AONE dongle sending status frames, GPS fixes.
 * With the default calibration the road's centre line is frame column 700 and its vanishing point
 * row 200; the detector tells day from night by the clock, so the phone's clock reads noon.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveScreenTest {
    /**
     * Frame coordinates in the 1280x720 camera frame; road() draws both lane lines around CX and
     * starts them just below HORIZON, and the car boxes of the tests are placed relative to CX.
     */
    private static final int CX = 700, HORIZON = 200;

    /**
     * Fresh application for each test; services, preferences, location and the database helper are
     * all reached through it.
     */
    private Application app;
    /**
     * The JVM-wide default zone as found before setUp replaced it; tearDown puts it back so later
     * tests and classes see the real clock.
     */
    private TimeZone zone;
    /**
     * Null until pairDongle runs; drive() sends status only when it is set, so tests without it
     * get their speed from GPS fixes alone.
     */
    private AoneDongle dongle;
    /**
     * Both service controllers are created lazily by system() on the first start request for their
     * service, reused for every later request, and destroyed in tearDown only if they were
     * created.
     */
    private ServiceController<BTService> bt;
    private ServiceController<DriveInfoService> drive;
    /**
     * Every controller built by open(), kept so tearDown can finish whichever activities are still
     * alive.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();
    /**
     * The live activity of the current test, set by openLive; text(), level(), fragment() and
     * drive() look views up in it.
     */
    private Activity live;
    /**
     * The preview view found in the live window by showSurface; drive() reaches into it for the
     * camera and the vision thread.
     */
    private CamPreviewSurface surface;
    /** The display's draw pass over the window (what it paints is not looked at). */
    private final Bitmap frame1x1 = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
    /** The warning levels the driver saw while driving. */
    private final TreeSet<Integer> alarms = new TreeSet<>();

    /**
     * Runs before every test; the clock, display, battery and statics must be in place before any
     * activity or service is built, so the order here matters.
     */
    @Before
    public void setUp() throws Exception {
        // Saved before the default is replaced below.
        zone = TimeZone.getDefault();
        long day = 86400000L;
        // Offset that makes the current instant read 12:00 local, normalised into -12 h..+12 h.
        // Example: at 03:00 UTC, 12 h − 3 h = 32400000; % day keeps it; + day + day/2 gives
        // 162000000; % day gives 75600000; − day/2 gives +9 h. At 20:00 UTC the first term is
        // −28800000 (Java % keeps the sign), the additions make it 100800000, % day gives
        // 14400000, − day/2 gives −8 h, again noon.
        long offset = ((12 * 3600000L - System.currentTimeMillis() % day) % day + day + day / 2) % day - day / 2;
        TimeZone.setDefault(new SimpleTimeZone((int) offset, "Noon"));
        // 640x360 dp at xxhdpi (3 px per dp) is the 1920x1080 landscape display the layer and
        // calibration assertions use.
        RuntimeEnvironment.setQualifiers("w640dp-h360dp-land-xxhdpi");
        app = (Application) Singletons.fresh();
        StartApp.Phone.prepare(app);
        // Sticky battery state that the live screen reads as 64 %; status 2 is
        // BatteryManager.BATTERY_STATUS_CHARGING.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra("level", 64).putExtra("scale", 100).putExtra("status", 2));
        // A new app process: the drive recorder's and the preview's memory start empty.
        for (String field : new String[]{"lastSpeedLevel", "lastFcwsEvent", "lastLdwsSpeedLevel", "lastLdwsDirection"}) {
            // Static fields outlive a single test in the same JVM, so the recorder's last-event
            // memory is zeroed here to behave like a new process; without it a warning recorded in
            // one test could suppress the same warning in the next.
            ReflectionHelpers.setStaticField(DriveInfoService.class, field, 0);
        }
        ReflectionHelpers.setStaticField(DriveInfoService.class, "lastFcwsTime", 0L);
        ReflectionHelpers.setStaticField(DriveInfoService.class, "lastLdwsTime", 0L);
        ReflectionHelpers.setStaticField(DriveInfoService.class, "lastLdwsWarning", false);
        ReflectionHelpers.setStaticField(DriveInfoService.class, "prevEngineRunning", false);
        // Reset with the other statics so eightTapsOnTheSpeedShowTheDebugOverlay does not inherit
        // taps from another test.
        ReflectionHelpers.setStaticField(LiveAdasFragment.class, "clickCount", 0);
        // The preview's statics, zeroed for the same reason.
        for (String field : new String[]{"baseCaptureCount", "timer", "prevWidth", "prevHeight", "fvsaWarningCount"}) {
            ReflectionHelpers.setStaticField(CamPreviewSurface.class, field, 0);
        }
        // Every test starts with this true; the two calibration tests set it to false before
        // opening the calibration screen.
        CommonUtils.putPreference(app, "first.live.run", true);
        // The contacts the ecall panel shows and dials; the ecall tests assert each of these
        // values, and ecallCancelBackAndNoInsurance blanks the insurance number first.
        CommonUtils.putPreference(app, "SharPrefKey.primaryName", "Ann Lee");
        CommonUtils.putPreference(app, "SharPrefKey.primaryContact", "0101234567");
        CommonUtils.putPreference(app, "SharPrefKey.secondaryName", "Bo Kim");
        CommonUtils.putPreference(app, "SharPrefKey.secondaryContact", "0109876543");
        CommonUtils.putPreference(app, "SharPrefKey.insuranceContact", "15881234");
        CommonUtils.putPreference(app, "SharPrefKey.emergencyContact", "Korea, Republic of, 112");
        CommonUtils.putPreference(app, "SharPrefKey.emergencyNumber", "112");
    }

    @After
    public void tearDown() {
        // Only controllers whose activity is not yet destroyed are taken through pause, stop and
        // destroy, so an activity the test already finished is not driven through its lifecycle a
        // second time.
        for (ActivityController<?> controller : opened) {
            if (!controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
        // Destroy only the services system() actually created.
        if (bt != null) bt.destroy();
        if (drive != null) drive.destroy();
        // Restored last, after everything that might still read the clock has shut down.
        TimeZone.setDefault(zone);
    }

    // ---------------------------------------------------------------- the phone around the app

    private Activity open(Intent intent, Class<? extends Activity> type) {
        // setup() takes the activity through create, start, resume and visible in one call.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        opened.add(controller);
        // Half a simulated second so posted work and any services the activity starts run before
        // the caller looks at it.
        run(500);
        return controller.get();
    }

    /** Opens the live screen, lets its surface and camera come up and its detector get ready. */
    private void openLive(Intent intent) throws InterruptedException {
        live = open(intent, LiveAdasActivity.class);
        // The preview's surface does not exist until the window system creates it, so frames can
        // only be fed after this.
        showSurface();
        // One more simulated second after the detector appears before any test feeds frames.
        run(1000);
    }

    /** The window system creates the preview's surface, as it does when the screen shows. */
    private void showSurface() throws InterruptedException {
        // The preview is located by type in the view tree rather than by id.
        surface = find(live.getWindow().getDecorView());
        StartApp.Phone.showSurfaces(surface);
        // The detector is built off the main thread, so each round sleeps 20 ms of real time as
        // well as advancing the looper 100 ms; after 100 rounds (about 2 s real) the loop ends
        // whether or not _detectorUnion was set.
        for (int i = 0; i < 100 && ReflectionHelpers.getField(surface, "_detectorUnion") == null; i++) {
            Thread.sleep(20);
            run(100);
        }
    }

    /**
     * Depth-first search returning the first CamPreviewSurface met, or null when the tree has
     * none; homeKeepsOneLiveScreenAndOneCamera calls it again to see whether the preview was
     * replaced.
     */
    private static CamPreviewSurface find(View view) {
        if (view instanceof CamPreviewSurface) return (CamPreviewSurface) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                CamPreviewSurface found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Lets the app run: the system starts the services it asks for, the main looper runs in 100 ms steps. */
    private void run(long millis) {
        // Advances in whole 100 ms steps, rounding up: run(150) runs two steps (200 ms), run(0)
        // none.
        for (long t = 0; t < millis; t += 100) {
            // system() runs on both sides of the idle so a service requested by work done in this
            // step is started within the same step rather than the next.
            system();
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            system();
        }
    }

    private void system() {
        Intent intent;
        // Robolectric only records startService calls, so this drains the recorded intents and
        // plays the system's part; requests for any other service are drained and dropped.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            if (BTService.class.getName().equals(name)) {
                if (bt == null) bt = Robolectric.buildService(BTService.class, intent).create();
                // Every request, the first included, is delivered as a start command with flags 0
                // and start id 1.
                bt.withIntent(intent).startCommand(0, 1);
            } else if (DriveInfoService.class.getName().equals(name)) {
                if (drive == null) drive = Robolectric.buildService(DriveInfoService.class, intent).create();
                drive.withIntent(intent).startCommand(0, 1);
            }
        }
        if (drive != null) {
            // The drive service handles its work on its own looper, which idling the main looper
            // does not reach; idling it here lets recorded events reach the database before tests
            // query it.
            shadowOf((Looper) ReflectionHelpers.getField(drive.get(), "mServiceLooper")).idle();
        }
    }

    /** Each tick: the camera hands in a frame, the vision thread takes it, the display redraws, the dongle reports. */
    private void drive(byte[] frame, int ticks) {
        // The preview's private camera and vision-thread looper; each tick must drive both by
        // hand.
        Camera camera = ReflectionHelpers.getField(surface, "_cam");
        Looper vision = ((android.os.HandlerThread) ReflectionHelpers.getField(surface, "m_threadDraw")).getLooper();
        for (int i = 0; i < ticks; i++) {
            // Hands the frame to the preview callback as the camera would.
            shadowOf(camera).invokePreviewCallback(frame);
            // Runs the vision work the callback posted, so detection finishes before the draw
            // below.
            shadowOf(vision).idle();
            // Drawing the whole window into a 1x1 bitmap runs every onDraw, which is where the
            // display updates its warnings.
            live.getWindow().getDecorView().draw(new Canvas(frame1x1));
            if (dongle != null) dongle.sendStatus();
            run(100);
            // The alarm is sampled after each tick, so a level shown for less than one tick is not
            // collected; alarms is a set, so repeats count once.
            if (live.findViewById(R.id.layout_event_alarm).getVisibility() == View.VISIBLE) {
                alarms.add(((ImageView) live.findViewById(R.id.imgv_event_alarm)).getDrawable().getLevel());
            }
        }
    }

    /**
     * Pairs the dongle with this app; drive() then sends its status once per tick, and tests
     * change speed, turnSignal and troubleCode on it between ticks.
     */
    private void pairDongle(int speed) {
        dongle = AoneDongle.pair(app);
        dongle.speed = speed;
    }

    /** A YV12 1280x720 frame: sky, grey road, bright lane lines shifted right by shift, a dark car box if w > 0. */
    static byte[] road(int shift, int x, int y, int w, int h) {
        // YV12 layout: a full-size luma plane followed by two quarter-size chroma planes, hence
        // width × height × 3 / 2 bytes.
        int width = 1280, height = 720;
        byte[] f = new byte[width * height * 3 / 2];
        for (int row = 0; row < height; row++) {
            // Luma 170 above the horizon row, 90 below it.
            java.util.Arrays.fill(f, row * width, (row + 1) * width, (byte) (row < HORIZON ? 170 : 90));
        }
        // Lines begin 20 rows under the horizon; t runs from about 0.04 there to almost 1 at the
        // bottom row, widening the road linearly.
        for (int row = HORIZON + 20; row < height; row++) {
            double t = (row - HORIZON) / (double) (height - HORIZON);
            // At the bottom row t = 519/520, so with shift 0 the left line sits at column
            // (int)(670 − 419.19) = 250 and the right at (int)(730 + 419.19) = 1149; with shift
            // 400 the left is at 650 and the right falls off the frame.
            int left = (int) (CX + shift - 30 - 420 * t), right = (int) (CX + shift + 30 + 420 * t);
            // Each line is 9 px wide (d from −4 to 4), and pixels outside 0..1279 are skipped so
            // shifted lines are clipped rather than wrapped.
            for (int d = -4; d <= 4; d++) {
                if (left + d >= 0 && left + d < width) f[row * width + left + d] = (byte) 235;
                if (right + d >= 0 && right + d < width) f[row * width + right + d] = (byte) 235;
            }
        }
        // The car box is a dark rectangle; with w = 0 each fill is empty and no car is drawn.
        for (int row = y; row < y + h; row++) {
            java.util.Arrays.fill(f, row * width + x, row * width + x + w, (byte) 20);
        }
        // Both chroma planes set to 128, so the frame carries no colour.
        java.util.Arrays.fill(f, width * height, f.length, (byte) 128);
        return f;
    }

    /** 6.8 m ahead: at 60 km/h 0.4 s to collision. */
    static final byte[] NEAR_CAR = road(0, CX - 120, 340, 240, 220);
    /** 25 m ahead: at 60 km/h 1.5 s. */
    static final byte[] FAR_CAR = road(0, CX - 60, 300, 120, 60);
    /** The lines have slid right: the left line reaches the centre line. */
    static final byte[] DRIFT_LEFT = road(400, 0, 0, 0, 0);

    /**
     * Assumes the id is a TextView in the live screen.
     */
    private String text(int id) {
        return ((TextView) live.findViewById(id)).getText().toString();
    }

    /**
     * Assumes the id is an ImageView; the drawable's level is the state the screen chose.
     */
    private int level(int id) {
        return ((ImageView) live.findViewById(id)).getDrawable().getLevel();
    }

    /** Rows of drive_event_table as "event speed ttc ldws-direction light-direction trouble-code". */
    private List<String> events() {
        List<String> rows = new ArrayList<>();
        // A new helper and connection for each read, closed before returning.
        SQLiteDatabase db = new DriveDatabaseHelper(app).getReadableDatabase();
        Cursor c = db.rawQuery("SELECT event, speed, ttc, ldws_direction, obd_direction, trouble_code FROM drive_event_table", null);
        while (c.moveToNext()) {
            // The TTC float prints as Java shows it, so 0 becomes "0.0"; the trailing space in
            // expected rows is the separator before the trouble code.
            rows.add(c.getInt(0) + " " + c.getInt(1) + " " + c.getFloat(2) + " " + c.getInt(3) + " " + c.getInt(4) + " " + c.getString(5));
        }
        c.close();
        db.close();
        return rows;
    }

    /**
     * Matching on the event number followed by a space keeps event 2 from also matching 20 or 21.
     */
    private List<String> events(int event) {
        List<String> rows = new ArrayList<>();
        for (String row : events()) {
            if (row.startsWith(event + " ")) rows.add(row);
        }
        return rows;
    }

    /** Consecutive equal rows as one: the recorder writes a lasting event again after 2 s (real time). */
    private static List<String> changes(List<String> rows) {
        List<String> changes = new ArrayList<>();
        for (String row : rows) {
            // Example: [a, a, b, a] becomes [a, b, a]; only neighbouring duplicates merge.
            if (changes.isEmpty() || !changes.get(changes.size() - 1).equals(row)) changes.add(row);
        }
        return changes;
    }

    /** A lasting event is one row, repeated only for each 2 s (real time) it went on. */
    private static void assertRecordedOnce(String row, List<String> rows, long since) {
        // First, collapsed, the rows must be exactly this one row.
        assertEquals(rows.toString(), "[" + row + "]", changes(rows).toString());
        // Then the count may grow only with real time: 4.5 s after since allows 1 + 4500 / 2000 =
        // 3 rows.
        assertTrue(rows.toString(), rows.size() <= 1 + (System.currentTimeMillis() - since) / 2000);
    }

    private String column(String table, String column) {
        SQLiteDatabase db = new DriveDatabaseHelper(app).getReadableDatabase();
        Cursor c = db.rawQuery("SELECT " + column + " FROM " + table, null);
        // The first row's value, with " (+n)" when more rows exist, and null for an empty table;
        // so an expected "70" also proves the table has a single row.
        String value = c.moveToFirst() ? c.getString(0) + (c.getCount() > 1 ? " (+" + (c.getCount() - 1) + ")" : "") : null;
        c.close();
        db.close();
        return value;
    }

    private boolean played(int sound) {
        // The fragment's alertSender field and its soundPool are read by reflection;
        // wasResourcePlayed reports whether that resource was ever played in the pool.
        Object warnings = ReflectionHelpers.getField(fragment(), "alertSender");
        SoundPool pool = ReflectionHelpers.getField(warnings, "soundPool");
        return shadowOf(pool).wasResourcePlayed(sound);
    }

    private LiveAdasFragment fragment() {
        // The live fragment hosted in R.id.container.
        return (LiveAdasFragment) ((FragmentActivity) live).getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private Intent nextCall() {
        Intent next;
        // Drains the started-activity queue, discarding everything that is not ACTION_CALL;
        // intents passed over are gone, so later callers cannot see them.
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            if (Intent.ACTION_CALL.equals(next.getAction())) return next;
        }
        return null;
    }

    private static void press(View view) {
        long now = SystemClock.uptimeMillis();
        // A touch down and a touch up 50 ms later at (5,5) in view coordinates, sent through
        // dispatchTouchEvent rather than performClick so handlers that read touch events receive
        // them.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, 5, 0));
    }

    /**
     * Speed is in metres per second: 20 m/s is 72 km/h, 10 m/s is 36 km/h.
     */
    private void locate(double latitude, double longitude, float metresPerSecond) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setSpeed(metresPerSecond);
        fix.setTime(System.currentTimeMillis());
        // The shadow delivers the fix to the listeners registered with the location manager.
        shadowOf((LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE)).simulateLocation(fix);
    }

    // ---------------------------------------------------------------- the jobs

    @Test
    public void liveScreenShowsTheDriveAndDrawsTheLanesAndTheLeadVehicle() throws Exception {
        // At 60 km/h the far car's 25 m gives the 1.5 s of the blue mark checked below.
        pairDongle(60);
        openLive(new Intent(app, LiveAdasActivity.class));
        assertTrue(text(R.id.txtv_auto_gps_address).startsWith("Searching for location."));
        // The address is looked up on the 32nd fix.
        for (int i = 0; i < 32; i++) {
            locate(37.4979, 127.0276, 10f);
            run(100);
        }
        // The lookup completes outside the main looper, so this waits up to 50 rounds of 20 ms
        // real time plus 100 ms simulated.
        for (int i = 0; i < 50 && text(R.id.txtv_auto_gps_address).startsWith("Searching"); i++) {
            Thread.sleep(20);
            run(100);
        }
        assertEquals("Seoul, Gangnam-daero", text(R.id.txtv_auto_gps_address));
        drive(FAR_CAR, 6);

        assertEquals("60", text(R.id.txtv_speed));
        assertEquals("km/h", text(R.id.txtv_speedunit));
        assertTrue(text(R.id.txt_auto_top_clock), text(R.id.txt_auto_top_clock).matches("PM 12:\\d\\d:\\d\\d"));
        assertEquals("64%", text(R.id.txt_auto_top_battery));
        // Battery icon level for the 64 % charging state set in setUp.
        assertEquals(3 + 6, level(R.id.imgv_auto_battery_status));
        assertEquals(1, level(R.id.imgv_bt_idle_status));

        // The preview's layer: the lane between the two lines is tinted, the road outside is not;
        // the blue (1.5 s) mark sits on top of the car's box.
        Bitmap layer = Bitmap.createBitmap(1920, 1080, Bitmap.Config.ARGB_8888);
        // Screen and frame differ by 1920 / 1280 = 1.5, so frame column 700 is screen column 1050
        // and screen row 800 is frame row 533.
        surface.draw(new Canvas(layer));
        // At frame row 533, t = 333/520, so the lines sit near frame columns 400 and 999 (screen
        // 601 and 1499): 1050 lies between them and carries alpha 50, while 300 (frame 200) lies
        // outside with alpha 0.
        assertEquals(50, layer.getPixel(1050, 800) >>> 24);
        assertEquals(0, layer.getPixel(300, 800) >>> 24);
        Bitmap mark = BitmapFactory.decodeResource(app.getResources(), R.drawable.main_fcws_bl);
        // The far car's top edge is frame row 300, screen row 450; the mark's pixel (16,16) is
        // expected at (1050, 434), 16 px above that edge.
        assertEquals(mark.getPixel(16, 16), layer.getPixel(1050, 450 - 16));
    }

    @Test
    public void gpsGivesTheSpeedWithoutTheDongleInTheChosenUnit() throws Exception {
        // No dongle is paired, so only GPS gives the speed.
        openLive(new Intent(app, LiveAdasActivity.class));
        locate(37.5, 127.0, 20f);
        run(200);
        // 20 m/s × 3.6 = 72 km/h.
        assertEquals("72", text(R.id.txtv_speed));
        assertEquals("km/h", text(R.id.txtv_speedunit));

        // Miles chosen in the settings (reached through the apps tab); back home.
        live.findViewById(R.id.imageView_apps).performClick();
        // Going to the apps tab and back home rebuilds the live screen, which then reads the
        // changed unit.
        run(200);
        // The value 1 selects miles, as the mph assertion below shows.
        CommonUtils.putPreference(app, "SharPrefKey.settings.units.length", 1);
        live.findViewById(R.id.imageView_home).performClick();
        run(200);
        locate(37.5, 127.0, 20f);
        run(200);
        // 72 km/h is about 44.7 mph; the expected 44 shows the fraction is dropped.
        assertEquals("44", text(R.id.txtv_speed));
        assertEquals("mph", text(R.id.txtv_speedunit));
    }

    @Test
    public void forwardCollisionWarningIsShownSoundedAndRecordedOnce() throws Exception {
        pairDongle(60);
        openLive(new Intent(app, LiveAdasActivity.class));
        long since = System.currentTimeMillis();
        // At 60 km/h (16.7 m/s) the near car's 6.8 m is 0.4 s, the TTC recorded below.
        drive(NEAR_CAR, 6);

        assertTrue(alarms.toString(), alarms.contains(9));
        assertTrue(played(R.raw.effect_fcws3));
        // Event 2 is the collision event, recorded with speed 60 and TTC 0.4.
        assertRecordedOnce("2 60 0.4 0 0 ", events(2), since);
    }

    @Test
    public void framesAreTurnedWhenThePhoneIsHeldTheOtherWayRound() throws Exception {
        // Set before the live screen opens so the preview reads the rotation when it starts.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_270);
        // The camera then sees the road upside down; a car ahead right of the centre line (12 m),
        // which read unturned would lie outside the road ahead.
        byte[] frame = road(0, 900, 440, 110, 120);
        // Swapping bytes from both ends reverses the luma plane only, turning the picture 180°:
        // (row, col) goes to (719 − row, 1279 − col), so the box at columns 900..1009, rows
        // 440..559 arrives at columns 270..379, rows 160..279. The chroma is uniform, so leaving
        // it alone changes nothing.
        for (int i = 0, j = 1280 * 720 - 1; i < j; i++, j--) {
            byte b = frame[i];
            frame[i] = frame[j];
            frame[j] = b;
        }
        pairDongle(60);
        openLive(new Intent(app, LiveAdasActivity.class));
        drive(frame, 4);
        // Found, at 12 m and 0.7 s, only if the preview turns the frame back.
        assertEquals("[2 60 0.7 0 0 ]", changes(events(2)).toString());
    }

    @Test
    public void forwardCollisionRules() throws Exception {
        pairDongle(60);
        openLive(new Intent(app, LiveAdasActivity.class));
        // 12 m at 60 km/h is 0.7 s: recorded as a caution, but only 0.5 s and less warns.
        drive(road(0, CX - 80, 400, 160, 120), 4);
        // 1.5 s: neither recorded nor warned; a near car at 20 km/h neither.
        drive(FAR_CAR, 4);
        dongle.speed = 20;
        drive(NEAR_CAR, 4);
        // None of these three runs raised an alarm.
        assertEquals(new TreeSet<Integer>(), alarms);
        assertEquals("[2 60 0.7 0 0 ]", changes(events(2)).toString());

        // The FCWS setting off: the near car is still recorded, the driver is not warned.
        CommonUtils.putPreference(app, "SharPrefKey.settings.sdrive.fcws", false);
        // Pausing and resuming the activity makes the live screen read the FCWS setting again.
        opened.get(0).pause().resume();
        dongle.speed = 60;
        drive(NEAR_CAR, 6);
        assertEquals(new TreeSet<Integer>(), alarms);
        assertFalse(played(R.raw.effect_fcws3));
        assertEquals("[2 60 0.7 0 0 , 2 60 0.4 0 0 ]", changes(events(2)).toString());
    }

    @Test
    public void laneDepartureWarningIsShownSoundedAndRecordedOnce() throws Exception {
        pairDongle(60);
        openLive(new Intent(app, LiveAdasActivity.class));
        long since = System.currentTimeMillis();
        // DRIFT_LEFT puts the left line at column 650 on the bottom row, within a few columns of
        // the centre line at 700.
        drive(DRIFT_LEFT, 6);

        assertTrue(alarms.toString(), alarms.contains(1));
        assertTrue(played(R.raw.effect_ldws));
        // Event 3 is the lane event; TTC is 0.0 and the direction column is 1 for a left drift.
        assertRecordedOnce("3 60 0.0 1 0 ", events(3), since);
    }

    @Test
    public void laneDepartureRules() throws Exception {
        pairDongle(50);
        openLive(new Intent(app, LiveAdasActivity.class));
        // Below 55 km/h a drift is neither warned nor recorded.
        drive(DRIFT_LEFT, 4);
        // At 50 km/h nothing lane-related reaches the table.
        assertEquals(0, events(3).size());
        // Drifting right warns with level 2.
        dongle.speed = 60;
        drive(road(-400, 0, 0, 0, 0), 4);
        assertEquals("[2]", alarms.toString());
        // With the left indicator on, a left drift is a lane change: recorded with the light, not warned.
        run(1000);
        alarms.clear();
        dongle.turnSignal = 1;
        drive(DRIFT_LEFT, 4);
        assertEquals(new TreeSet<Integer>(), alarms);
        // The right drift is recorded with direction 2, the indicated left drift with direction 1
        // and the light column 1.
        assertEquals("[3 60 0.0 2 0 , 3 60 0.0 1 1 ]", changes(events(3)).toString());
        // The LDWS setting off: not warned.
        dongle.turnSignal = 0;
        CommonUtils.putPreference(app, "SharPrefKey.settings.sdrive.ldws", false);
        opened.get(0).pause().resume();
        drive(DRIFT_LEFT, 4);
        assertEquals(new TreeSet<Integer>(), alarms);
    }

    @Test
    public void driveIsRecordedFromTheDongleWithGpsPointsAndANewTroubleCode() throws Exception {
        pairDongle(40);
        openLive(new Intent(app, LiveAdasActivity.class));
        for (int i = 0; i < 305; i++) {
            // Speed steps every 20 ticks (2 simulated seconds) through 40, 55, 70 and repeats;
            // ticks 0..19 give 40, 20..39 give 55, 40..59 give 70.
            dongle.speed = 40 + (i / 20) % 3 * 15;
            // The trouble code appears from tick 100 and is then reported on every later status.
            dongle.troubleCode = i >= 100 ? "P0300" : null;
            dongle.sendStatus();
            // A fix every 10 ticks, each 0.01° of latitude (about 1.1 km) north of the one before.
            if (i % 10 == 0) locate(37.5 + i * 0.001, 127.0, 15f);
            run(100);
        }

        assertEquals("70", column("drive_table", "max_speed"));
        String speeds = column("server_drive_table", "speed");
        // 305 ticks of 100 ms is just over 30 s, and 30 samples means one speed a second, two per
        // 2 s speed step, as the prefix below shows.
        assertEquals(30, speeds.split(",").length);
        assertTrue(speeds, speeds.startsWith("40,40,55,55,70,70,40"));
        assertEquals("37.5", column("server_drive_table", "latitude"));
        // The engine start, then a point for each fix 1.1 km on from the one before (the first is the reference).
        assertTrue(events(1).toString(), events(1).size() >= 30);
        assertEquals("P0300", column("dtc_table", "dtc_code"));
        // The code was reported on 205 statuses yet gives one event 5 row.
        assertEquals(1, events(5).size());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.dtc_detection_notification),
                ((TextView) dialog.findViewById(R.id.tv_custom_info)).getText().toString());
    }

    @Test
    public void ecallShowsTheContactsCountsDownAndCallsThemEachCallRecorded() throws Exception {
        openLive(new Intent(app, LiveAdasActivity.class));
        locate(37.5, 127.0, 10f);
        run(200);
        live.findViewById(R.id.layout_ecall_btn).performClick();
        assertEquals(View.VISIBLE, live.findViewById(R.id.layout_ecall).getVisibility());
        assertEquals("Ann Lee", text(R.id.txv_primary_contact_name));
        assertEquals("0101234567", text(R.id.txv_primary_contact_number));
        assertEquals("Bo Kim", text(R.id.txv_secondary_contact_name));
        assertEquals("0109876543", text(R.id.txv_secondary_contact_number));
        assertEquals("15881234", text(R.id.txv_insurance_number));
        assertEquals("Korea, Republic of, 112", text(R.id.txv_rescue_number));
        // The count the driver sees, every 100 ms, until the primary contact is called.
        StringBuilder seen = new StringBuilder(text(R.id.txv_cancel_count));
        Intent call = null;
        // At most 80 steps (8 simulated seconds); the loop ends at the first call.
        for (int t = 0; t < 80 && call == null; t++) {
            run(100);
            call = nextCall();
            String count = text(R.id.txv_cancel_count);
            if (call == null && !seen.toString().endsWith(count)) seen.append(count);
        }
        assertEquals("54321", seen.toString());
        assertEquals("tel:0101234567", call.getData().toString());
        assertEquals(View.INVISIBLE, live.findViewById(R.id.layout_ecall).getVisibility());

        int[] buttons = {R.id.txv_call_secondary_contact, R.id.txv_call_insurance, R.id.txv_call_rescue};
        String[] numbers = {"tel:0109876543", "tel:15881234", "tel:112"};
        // Each round reopens the panel and dials one of the other numbers directly.
        for (int i = 0; i < buttons.length; i++) {
            live.findViewById(R.id.layout_ecall_btn).performClick();
            live.findViewById(buttons[i]).performClick();
            assertEquals(numbers[i], nextCall().getData().toString());
        }
        run(200);
        // Four ecall events, one per call, each with GPS speed 10 m/s = 36 km/h.
        assertEquals("[4 36 0.0 0 0 , 4 36 0.0 0 0 , 4 36 0.0 0 0 , 4 36 0.0 0 0 ]", events(4).toString());
    }

    @Test
    public void ecallCancelBackAndNoInsurance() throws Exception {
        CommonUtils.putPreference(app, "SharPrefKey.insuranceContact", "");
        openLive(new Intent(app, LiveAdasActivity.class));
        live.findViewById(R.id.layout_ecall_btn).performClick();
        run(1000);
        live.findViewById(R.id.txv_cancel).performClick();
        // Six simulated seconds, longer than the five-step countdown, with no call made.
        run(6000);
        assertEquals(null, nextCall());
        // Back closes an open panel and stays on the live screen.
        live.findViewById(R.id.layout_ecall_btn).performClick();
        // Back pressed with the panel open.
        live.onBackPressed();
        assertEquals(View.INVISIBLE, live.findViewById(R.id.layout_ecall).getVisibility());
        assertFalse(live.isFinishing());
        run(6000);
        assertEquals(null, nextCall());
        // Without an insurance number its button is not offered.
        live.findViewById(R.id.layout_ecall_btn).performClick();
        // An empty insurance number leaves its button without text and not clickable.
        assertFalse(live.findViewById(R.id.txv_call_insurance).isClickable());
        assertEquals("", text(R.id.txv_call_insurance));
        run(200);
        // No call was made, so no ecall event is recorded.
        assertEquals(0, events(4).size());
    }

    @Test
    public void ecallWithTheDongleIsRecordedEvenAfterAStrayDebugSample() throws Exception {
        pairDongle(50);
        openLive(new Intent(app, LiveAdasActivity.class));
        dongle.sendStatus();
        run(200);
        // 14 m/s is 50.4 km/h from GPS, alongside the dongle's 50.
        locate(37.5, 127.0, 14f);
        run(200);
        // The dongle still streams a debug sample, as after the signal test.
        dongle.debug = true;
        // A debug sample streamed after normal status; the ecall below must still be recorded.
        assertTrue(dongle.sendSample(1));
        run(200);
        live.findViewById(R.id.layout_ecall_btn).performClick();
        live.findViewById(R.id.txv_call_rescue).performClick();
        run(200);
        assertEquals("tel:112", nextCall().getData().toString());
        assertEquals(1, events(4).size());
    }

    @Test
    public void calibrationOnFirstRunSavesTheLinesAndTheLiveScreenUsesThem() throws Exception {
        // With this false, opening the calibration screen is the first-run path, which ends by
        // starting the live screen.
        CommonUtils.putPreference(app, "first.live.run", false);
        Activity calibration = open(new Intent(app, CalibrationActivity.class), CalibrationActivity.class);
        calibration.findViewById(R.id.iv_phone_location2).performClick();
        calibration.findViewById(R.id.iv_vehicle_suv).performClick();
        // Phone position 2 and the SUV, as chosen by the two taps above.
        assertEquals("Vehicle: SUV, phone position: 2", ((TextView) calibration.findViewById(R.id.tv_phone_location_guide)).getText().toString());
        calibration.findViewById(R.id.iv_next).performClick();
        assertEquals(View.VISIBLE, calibration.findViewById(R.id.layout_calibration).getVisibility());
        // The centre line 400 px right, the bonnet line 40 px up, the vanishing line 22 px down.
        calibration.findViewById(R.id.txv_calib_center).performClick();
        for (int i = 0; i < 20; i++) press(calibration.findViewById(R.id.imgv_cal_up2));
        calibration.findViewById(R.id.txv_calib_bonnet).performClick();
        press(calibration.findViewById(R.id.imgv_cal_up2));
        press(calibration.findViewById(R.id.imgv_cal_up2));
        calibration.findViewById(R.id.txv_calib_van).performClick();
        press(calibration.findViewById(R.id.imgv_cal_down2));
        press(calibration.findViewById(R.id.imgv_cal_down1));
        calibration.findViewById(R.id.txv_calib_save).performClick();
        assertEquals(app.getString(R.string.calib_save), ShadowToast.getTextOfLatestToast());
        calibration.findViewById(R.id.txv_calib_exit).performClick();
        assertTrue(calibration.isFinishing());
        android.content.SharedPreferences prefs = android.preference.PreferenceManager.getDefaultSharedPreferences(app);
        // 1450 − 400 = 1050, the screen column of frame column CX (700 × 1.5).
        assertEquals(1450, prefs.getInt("SharPrefKey.settings.calibration.center", 0));
        // Two presses 40 px up from 900.
        assertEquals(860, prefs.getInt("SharPrefKey.settings.calibration.bonnet", 0));
        assertEquals(279 + 22, prefs.getInt("SharPrefKey.settings.calibration.vanishing", 0));
        assertEquals(2, prefs.getInt("SharPrefKey.settings.calibration.phone_location", 0));
        assertEquals(2, prefs.getInt("SharPrefKey.settings.calibration.vehicle_type", 0));

        // Saving and exiting started the live screen, which the test opens with that very intent.
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(LiveAdasActivity.class.getName(), next.getComponent().getClassName());
        pairDongle(60);
        openLive(next);
        assertNotNull(fragment());
        // A car right of the old centre: found only around the new centre line (12 m, 0.7 s).
        drive(road(0, 1040, 400, 160, 120), 4);
        assertEquals("[2 60 0.7 0 0 ]", changes(events(2)).toString());
    }

    @Test
    public void calibrationRefusesUnchangedOrCrossedLinesAndCannotBeLeftUnsaved() throws Exception {
        CommonUtils.putPreference(app, "first.live.run", false);
        Activity calibration = open(new Intent(app, CalibrationActivity.class), CalibrationActivity.class);
        calibration.findViewById(R.id.iv_next).performClick();
        // Saving without any moved line is refused.
        calibration.findViewById(R.id.txv_calib_save).performClick();
        assertEquals(app.getString(R.string.calib_nochanged), ShadowToast.getTextOfLatestToast());
        // The vanishing line moved below the bonnet line.
        calibration.findViewById(R.id.txv_calib_van).performClick();
        // 32 presses push the vanishing line below the bonnet line, which is refused too and
        // nothing is stored.
        for (int i = 0; i < 32; i++) press(calibration.findViewById(R.id.imgv_cal_down2));
        calibration.findViewById(R.id.txv_calib_save).performClick();
        assertEquals(app.getString(R.string.calib_nochanged), ShadowToast.getTextOfLatestToast());
        assertFalse(android.preference.PreferenceManager.getDefaultSharedPreferences(app).contains("SharPrefKey.settings.calibration.vanishing"));
        calibration.findViewById(R.id.txv_calib_exit).performClick();
        // Leaving without a saved calibration is refused with a toast and no live screen starts.
        calibration.onBackPressed();
        assertEquals(app.getString(R.string.calib_need_first_set), ShadowToast.getTextOfLatestToast());
        assertFalse(calibration.isFinishing());
        assertEquals(null, shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void eightTapsOnTheSpeedShowTheDebugOverlay() throws Exception {
        pairDongle(60);
        openLive(new Intent(app, LiveAdasActivity.class));
        View speed = live.findViewById(R.id.frame_speed);
        // Seven taps, then a pause: the count starts again.
        for (int i = 0; i < 7; i++) speed.performClick();
        run(3100);
        // This tap counts as the first of a new series, so eight in all follow with the next
        // seven.
        speed.performClick();
        assertEquals(View.GONE, live.findViewById(R.id.layout_debug).getVisibility());
        for (int i = 0; i < 7; i++) speed.performClick();
        assertEquals(View.VISIBLE, live.findViewById(R.id.layout_debug).getVisibility());
        // The overlay then shows the dongle's firmware, speed and the far car's 1.5 s TTC.
        drive(FAR_CAR, 3);
        assertTrue(text(R.id.txv_logprint1), text(R.id.txv_logprint1).startsWith("OBD FW version 8"));
        assertEquals("Speed : 60 Km/h", text(R.id.txv_logprint4));
        assertTrue(text(R.id.txv_logprint5), text(R.id.txv_logprint5).contains("TTC : 1.5"));
        // Every block has room: the overlay scrolls.
        assertTrue(live.findViewById(R.id.txv_logprint6).getHeight() > 0);
    }

    @Test
    public void homeKeepsOneLiveScreenAndOneCamera() throws Exception {
        openLive(new Intent(app, LiveAdasActivity.class));
        // Home tapped twice while already on the live screen.
        live.findViewById(R.id.imageView_home).performClick();
        run(200);
        live.findViewById(R.id.imageView_home).performClick();
        run(200);
        // Still one fragment and one view in the container, not one added per tap.
        assertEquals(1, ((FragmentActivity) live).getSupportFragmentManager().getFragments().size());
        assertEquals(1, ((ViewGroup) live.findViewById(R.id.container)).getChildCount());
        // The live fragment was rebuilt, so the window now holds a new preview instance.
        assertNotEquals(surface, find(live.getWindow().getDecorView()));
    }
}
