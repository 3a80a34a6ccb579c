/*
 * Runs the app's server-facing jobs end to end under Robolectric: the car-information screen
 * loading its catalogue, the firmware check and download, and the background log upload service.
 * Each test gets a fresh application and an ApiServer on the port taken from the app's own
 * versions URL, so the app's real endpoints reach it. Tests act through views and touch events,
 * then poll the main looper with waitFor, idle or runSendLogs, because the jobs finish on other
 * threads. Assertions read the local databases, preferences, toasts, dialogs, broadcasts and what
 * the server recorded.
 */
package com.landazo.dassistance;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.landazo.dassistance.bluetooth.BTService;
import com.landazo.dassistance.database.DriveDatabaseHelper;
import com.landazo.dassistance.database.DatabaseManager;
import com.landazo.dassistance.database.DriveDatabaseManager;
import com.landazo.dassistance.database.DriveSession;
import com.landazo.dassistance.dongle.AoneDongle;
import com.landazo.dassistance.network.ApiEndpoints;
import com.landazo.dassistance.server.ApiServer;
import com.landazo.dassistance.service.SendLogsService;
import com.landazo.dassistance.utility.CommonUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The jobs that talk to the API server (the stand-in ApiServer), run as a user runs them. */
@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {
    /**
     * Read once from ApiEndpoints.versionsUrl so the server listens exactly where the app will
     * call; a malformed URL makes port() throw, which fails class initialisation before any test
     * runs.
     */
    private static final int PORT = port();
    /**
     * Tests that stop the server set this to null, so tearDown does not stop it a second time.
     */
    private ApiServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        // The cast is needed because fresh() is not declared to return Application; every later
        // call uses this instance as the Context.
        app = (Application) Singletons.fresh();
        StartApp.Phone.prepare(app);
        SendLogsService.setState(1);
        // Started last, so it is already listening before any screen or service is opened.
        server = ApiServer.start(PORT);
    }

    @After
    public void tearDown() {
        // The dongle is static on StartApp.Phone, so it is cleared here or the next test would
        // open screens with this test's dongle.
        StartApp.Phone.dongle = null;
        if (server != null) {
            server.stop();
        }
    }

    // ---- car info setup ----

    @Test
    public void carInfoComesFromTheServerIsCachedAndSaved() throws Exception {
        Activity screen = StartApp.Phone.open(new Intent(app, First_CarInfoActivity.class));
        // The engine label is picked as shown in the list, with its unit, while the saved row
        // below holds only the number.
        pickCar(screen, "Hyundai", "Sonata", "Gasoline", "2497cc", "2020");
        screen.findViewById(R.id.btn_next).performClick();
        idle();

        ArrayList<String> car = DatabaseManager.getInstance().getAllCarInformation();
        // subList(1, 10) skips the first column; the leading ID and the last three values are not
        // among the choices and come from the server's catalogue row for the picked car.
        assertEquals(Arrays.asList("1002", "Hyundai", "Sonata", "Gasoline", "2497", "2020", "1", "101", "1"), car.subList(1, 10));
        // The whole brand list from the server is cached, not only the chosen model; sorting makes
        // the check independent of the order it was stored in.
        assertEquals(Arrays.asList("Avante", "Sonata", "Tucson"), sorted(DatabaseManager.getInstance().getModelsByManufacture("Hyundai")));
        // The third argument is 1 wherever a boolean preference is read and 2 wherever an int is
        // read in this class.
        assertEquals(true, CommonUtils.getPreference(app, "ble.vehicle.info.updated", 1));
        assertEquals(First_ContactActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void carInfoValidationAndServerErrors() throws Exception {
        Activity screen = StartApp.Phone.open(new Intent(app, First_CarInfoActivity.class));
        // With nothing picked the brand check fails first; with brand and model but no fuel, the
        // fuel check fails and no next screen is started.
        screen.findViewById(R.id.btn_next).performClick();
        assertEquals(app.getString(R.string.car_infor_validity_brand), ShadowToast.getTextOfLatestToast());

        pickCar(screen, "Toyota", "Camry");
        screen.findViewById(R.id.btn_next).performClick();
        assertEquals(app.getString(R.string.car_infor_validity_fuel), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());

        // the server gone: the brand list can't come, the user is told to check the network
        server.stop();
        // Null so tearDown skips stop on a server that is already stopped.
        server = null;
        Activity again = StartApp.Phone.open(new Intent(app, First_CarInfoActivity.class));
        tapRow((RecyclerView) again.findViewById(R.id.rv_vehicle), 0);
        // waitFor gives up silently after about 5 s, so the assertion on the next line is what
        // reports a missing toast.
        waitFor(() -> app.getString(R.string.login_network_check).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(app.getString(R.string.login_network_check), ShadowToast.getTextOfLatestToast());
        // The progress frame shown for the request must be hidden again after the failure.
        assertEquals(View.GONE, again.findViewById(R.id.frame_server_retrieve_progress).getVisibility());
    }

    @Test
    public void aNewerCatalogueReplacesTheCachedCarsAndTheSameOneKeepsThem() throws Exception {
        Singletons.withDatabases();
        // One item with eight entries, the full length an item needs to be accepted.
        JSONArray pony = new JSONArray("[[\"9001\",\"Pony\",\"Gasoline\",\"1439\",\"1990\",\"1\",\"199\",\"1\"]]");
        DatabaseManager.getInstance().insertVehicleList("Hyundai", pony);
        DatabaseManager.getInstance().saveVersion("tableCarList", "2");
        // The cache is marked as version 2, so opening the screen loads the server's catalogue 3
        // and the inserted extra model disappears.
        assertEquals(Arrays.asList("Avante", "Sonata", "Tucson"), modelsShownFor("Hyundai"));   // catalogue 3 > 2

        // Inserted again after the replacement; now the cached version equals the server's, so the
        // cache is kept and the extra model is listed with the server's ones.
        DatabaseManager.getInstance().insertVehicleList("Hyundai", pony);
        assertEquals(Arrays.asList("Avante", "Pony", "Sonata", "Tucson"), modelsShownFor("Hyundai"));   // 3 = 3: cache kept

        // an item with fewer than eight entries rolls the whole batch back
        assertFalse(DatabaseManager.getInstance().insertVehicleList("Lada", new JSONArray(
                "[[\"9101\",\"Niva\",\"Gasoline\",\"1690\",\"2018\",\"4\",\"401\",\"1\"],[\"9102\",\"Vesta\"]]")));
        // The batch returns false and not even its first, complete item stays, so a failed batch
        // leaves the table as it was.
        assertTrue(DatabaseManager.getInstance().getModelsByManufacture("Lada").isEmpty());
    }

    // ---- firmware ----

    @Test
    public void liveScreenTellsOfANewerFirmware() throws Exception {
        // The dongle reports firmware 8; the drive stops as soon as any dialog appears, otherwise
        // after about 4 s.
        driveWithDongle(8, () -> ShadowDialog.getLatestDialog() != null);
        // The version reported by the dongle is stored, and the newer one on the server raises the
        // dialog and sets new_check.
        assertEquals(8, CommonUtils.getPreference(app, "SharPrefKey.settings.firm.obdversion", 2));
        assertNotNull(ShadowDialog.getLatestDialog());
        assertEquals(app.getString(R.string.setting_firmware_found_new_version),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_custom_info)).getText().toString());
        assertEquals(true, CommonUtils.getPreference(app, "SharPrefKey.settings.firm.new_check", 1));
    }

    @Test
    public void deviceSettingsDownloadsTheNewerFirmwareAndTheDongleGetsIt() throws Exception {
        // Stored version 8 makes the server's firmware newer, which the screen then shows as the
        // latest version.
        CommonUtils.putPreference(app, "SharPrefKey.settings.firm.obdversion", 8);
        AoneDongle dongle = AoneDongle.pair(app);
        // The Bluetooth service must link to the paired dongle before the menu is used, or the
        // download would have nowhere to go.
        Robolectric.buildService(BTService.class).create().startCommand(0, 1);
        waitFor(dongle::isLinked);

        Activity screen = StartApp.Phone.open(new Intent(app, SettingsDeviceActivity.class));
        // Row 1 of the device menu starts the firmware check; the wait ends once the dongle
        // reports it was upgraded.
        tapRow((RecyclerView) screen.findViewById(R.id.rv_settings_device_menu), 1);
        waitFor(() -> dongle.upgraded);

        assertTrue(StartApp.Phone.texts(screen).contains("Latest version 9"));
        // The first dialog shown is the download dialog, and it must end at full progress.
        Dialog download = ShadowDialog.getShownDialogs().get(0);
        assertEquals(app.getString(R.string.setting_firmware_download), ((TextView) download.findViewById(R.id.txtv_title)).getText().toString());
        assertEquals(100, ((ProgressBar) download.findViewById(R.id.progressbar1)).getProgress());
        assertEquals("100%", ((TextView) download.findViewById(R.id.txtv_percent)).getText().toString());
        // get() throws if no update broadcast was sent, which fails the test there.
        Intent update = shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> "com.hyic.dassistance.ble.req.update".equals(i.getAction())).findFirst().get();
        // The file named in the broadcast and the bytes the dongle received must both equal the
        // server's firmware exactly.
        assertArrayEquals(server.firmware(), Files.readAllBytes(Paths.get(update.getStringExtra("ble.req.update.filename"))));
        assertTrue(dongle.upgraded);
        assertArrayEquals(server.firmware(), dongle.firmware.toByteArray());
    }

    @Test
    public void firmwareUpToDateOrServerDown() throws Exception {
        // A supplier that never returns true makes the drive last the full 40 steps of 100 ms.
        driveWithDongle(9, () -> false);                       // the live screen asks the server, and says nothing
        assertEquals(9, CommonUtils.getPreference(app, "SharPrefKey.settings.firm.obdversion", 2));
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(false, CommonUtils.getPreference(app, "SharPrefKey.settings.firm.new_check", 1));

        Activity screen = StartApp.Phone.open(new Intent(app, SettingsDeviceActivity.class));
        // An up-to-date dongle is shown as a plain version, without the latest-version wording.
        assertTrue(StartApp.Phone.texts(screen).contains("Version 9"));
        // Reset so the wait below reacts only to a toast raised by this tap.
        ShadowToast.reset();
        tapRow((RecyclerView) screen.findViewById(R.id.rv_settings_device_menu), 1);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(app.getString(R.string.setting_firmware_update_latest), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
        // When already up to date nothing is downloaded, so no update broadcast goes out.
        assertFalse(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "com.hyic.dassistance.ble.req.update".equals(i.getAction())));

        server.stop();
        server = null;
        ShadowToast.reset();
        tapRow((RecyclerView) screen.findViewById(R.id.rv_settings_device_menu), 1);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        // With the server down the toast is the common error text with the network check text
        // appended directly.
        assertEquals(app.getString(R.string.common_error) + app.getString(R.string.login_network_check), ShadowToast.getTextOfLatestToast());
        // The progress layout ends INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.layout_progress).getVisibility());
    }

    // ---- log upload ----

    @Test
    public void sendLogsServiceStartedByTheAppUploadsEverything() throws Exception {
        CommonUtils.putPreference(app, "first.live.run", true);
        ActivityController<LiveAdasActivity> live = Robolectric.buildActivity(LiveAdasActivity.class).setup();
        // Pausing and stopping takes the app out of the front, which the upload service needs
        // before it sends anything.
        live.pause().stop();                                   // the user leaves the app
        DriveDatabaseManager logs = loginAndLogs();

        // The live screen schedules the first upload alarm 10 minutes ahead.
        assertEquals(10, minutesToAlarm());
        // After a full upload the service still schedules a 5-minute alarm for its next run.
        assertEquals(5, runSendLogs());                        // the next run finds nothing left

        // Exactly one user registration, and its sid is saved as the local register ID.
        assertEquals(1, server.sids().size());
        JSONObject user = server.user(server.sids().get(0));
        assertEquals("ann@example.com", user.getString("email"));
        assertEquals("1", user.getString("appVersion"));
        assertEquals(server.sids().get(0), DatabaseManager.getInstance().getRegisterId());
        JSONObject drive = server.uploads("drive").get(0);
        assertEquals(server.sids().get(0), drive.getString("sid"));
        assertEquals(2, drive.getJSONArray("list").length());
        assertEquals("v2", drive.getJSONArray("list").getJSONObject(1).getString("speed"));
        assertEquals("3", server.uploads("event").get(0).getJSONArray("list").getJSONObject(0).getString("event"));
        // The single debug entry is split at the dot into two list items.
        assertEquals("[\"AAA\",\"BBB\"]", server.uploads("obdDebug").get(0).getJSONArray("list").toString());
        DriveSession marks = logs.getLatestSend();
        // The drive mark moves to the start time of the later drive, and the event and debug marks
        // move off their initial value.
        assertEquals("2024-05-01 10:00:10", marks.getDriveDate());
        assertNotEquals("1900-01-01 00:00:00", marks.getEventDate());
        assertNotEquals("1900-01-01 00:00:00", marks.getDebugDate());
    }

    @Test
    public void sendLogsWithTheServerDownOrTheAppInFrontKeepsAllAndTriesLater() throws Exception {
        DriveDatabaseManager logs = loginAndLogs();
        // Gives runSendLogs an alarm to fire, since no live screen scheduled one here.
        SendLogsService.scheduleRetry(app, 10);                // as the live screen does
        server.stop();
        server = null;
        assertEquals(5, runSendLogs());
        // With the server down nothing moves: the mark keeps its initial value, both drives stay
        // pending, the register ID stays "0", and a retry is set.
        assertEquals("1900-01-01 00:00:00", logs.getLatestSend().getDriveDate());
        assertEquals(2, logs.getServerDrivesSince("1900-01-01 00:00:00").size());
        assertEquals("0", DatabaseManager.getInstance().getRegisterId());

        // Restarted on the same port, since the app's URLs are fixed.
        server = ApiServer.start(PORT);
        CommonUtils.putPreference(app, "first.live.run", true);
        ActivityController<LiveAdasActivity> front = Robolectric.buildActivity(LiveAdasActivity.class).setup();
        assertEquals(5, runSendLogs());                        // the app is in front: nothing is sent
        assertTrue(server.sids().isEmpty());

        // Only after the app leaves the front does the same run upload, and the drive mark
        // advances.
        front.pause().stop();
        assertEquals(5, runSendLogs());
        assertEquals(1, server.uploads("drive").size());
        assertEquals("2024-05-01 10:00:10", logs.getLatestSend().getDriveDate());
    }

    @Test
    public void sendLogsRetrievesAndUpdatesTheUserOrRegistersAgain() throws Exception {
        loginAndLogs();
        SendLogsService.scheduleRetry(app, 10);
        assertEquals(5, runSendLogs());
        String sid = DatabaseManager.getInstance().getRegisterId();
        // Before any firmware preference is written here, the registered user holds "0" as its
        // firmware version.
        assertEquals("0", server.user(sid).getString("firmwareVersion"));

        CommonUtils.putPreference(app, "SharPrefKey.settings.firm.obdversion", 8);   // a new dongle firmware
        // -1 means no alarm is left: with nothing pending, a run only updates the user and
        // schedules no retry.
        assertEquals(-1, runSendLogs());                       // all sent: no retry
        // The same sid is reused and its record is updated with the new firmware version.
        assertEquals(Arrays.asList(sid), server.sids());
        assertEquals("8", server.user(sid).getString("firmwareVersion"));

        server.stop();                                          // the server forgot its users
        // A fresh server has no users, so the stored sid is unknown to it; the app registers again
        // and stores the new sid.
        server = ApiServer.start(PORT);
        SendLogsService.scheduleRetry(app, 10);
        runSendLogs();
        assertEquals(1, server.sids().size());
        assertNotEquals(sid, server.sids().get(0));
        assertEquals(server.sids().get(0), DatabaseManager.getInstance().getRegisterId());
    }

    // ---- helpers ----

    private static int port() {
        try {
            // getPort returns -1 when the URL names no explicit port.
            return new URL(ApiEndpoints.versionsUrl).getPort();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Seeds a logged-in user and pending logs: two drives, one event and one debug entry; the log
     * manager is initialised after the user is inserted.
     */
    private DriveDatabaseManager loginAndLogs() throws Exception {
        Singletons.withDatabases();
        DatabaseManager.getInstance().insertLoginInfo("google", "123", "Ann", "Lee", "http://pic", "ann@example.com", "");
        DriveDatabaseManager.initializeInstance(new DriveDatabaseHelper(app));
        DriveDatabaseManager logs = DriveDatabaseManager.getInstance();
        logs.insertServerDrive("2024-05-01 10:00:00", "2024-05-01 12:00:00", "1006", "37.5", "127.0", 1, 0, "v1", "m1");
        logs.insertServerDrive("2024-05-01 10:00:10", "2024-05-01 12:00:10", "1006", "37.5", "127.0", 0, 2, "v2", "m2");
        logs.insertDriveEvent("1006", 3, 60, 1, 37.5, 127.0, 1.5f, 0, 0, "", 0, "");
        logs.insertDebug("1006", 2, "AAA.BBB");
        return logs;
    }

    /** Fires the pending alarm as the phone does, runs the service until it stops itself; returns the minutes to the next alarm, -1 for none. */
    private long runSendLogs() throws Exception {
        // getNextScheduledAlarm also removes the alarm, so minutesToAlarm later sees only what
        // this run scheduled.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertNotNull(alarm);
        Intent intent = shadowOf(alarm.operation).getSavedIntent();
        // The service is built with the intent saved in the alarm's PendingIntent, as the phone
        // would deliver it.
        ServiceController<SendLogsService> service = Robolectric.buildService(SendLogsService.class, intent).create().startCommand(0, 1);
        // Up to 1000 steps of 10 ms, about 10 s, idling the main looper each step so work posted
        // from other threads runs.
        for (int i = 0; i < 1000 && !shadowOf(service.get()).isStoppedBySelf(); i++) {
            Thread.sleep(10);
            idle();
        }
        // Fails if the service never stopped itself within the limit.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        return minutesToAlarm();
    }

    private long minutesToAlarm() {
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
        // Milliseconds to the trigger, in minutes, rounded: 599,400 ms gives 9.99, which rounds to
        // 10.
        return alarm == null ? -1 : Math.round((alarm.getTriggerAtMs() - System.currentTimeMillis()) / 60000.0);
    }

    /** Opens the live screen with the dongle paired and the services it starts, and drives about 4 s or until done. */
    private void driveWithDongle(int firmwareVersion, BooleanSupplier done) throws Exception {
        AoneDongle dongle = AoneDongle.pair(app);
        // Set before the live screen opens, so the version is the one read during the drive.
        dongle.firmwareVersion = firmwareVersion;
        CommonUtils.putPreference(app, "first.live.run", true);
        StartApp.Phone.dongle = dongle;
        StartApp.Phone.open(new Intent(app, LiveAdasActivity.class));
        // At most 40 steps of 100 ms, about 4 s, ending early once done holds.
        for (int i = 0; i < 40 && !done.getAsBoolean(); i++) {
            StartApp.Phone.settle(app, 100);
        }
    }

    /** Brand, then model, then ... as the user picks them on the car screen. */
    private static void pickCar(Activity screen, String... choices) throws Exception {
        // Row 0 opens the option list; each following choice waits for its own list before it is
        // tapped.
        tapRow((RecyclerView) screen.findViewById(R.id.rv_vehicle), 0);
        for (String choice : choices) {
            choose(screen, choice);
        }
    }

    /** Waits for the option list, then taps the named row. */
    private static void choose(Activity screen, String choice) throws Exception {
        ListView list = screen.findViewById(R.id.listview_vehicle);
        // Options are loaded asynchronously, so the wait needs the popup visible and the named row
        // present.
        waitFor(() -> screen.findViewById(R.id.frame_list_popup).getVisibility() == View.VISIBLE && options(list).contains(choice));
        int position = options(list).indexOf(choice);
        // If the wait timed out, the message lists what was shown instead.
        assertTrue(choice + " in " + options(list), position >= 0);
        // Each click uses a freshly built row view from the adapter, so it does not depend on what
        // the ListView has laid out.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle();
    }

    private static ArrayList<String> options(ListView list) {
        ArrayList<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row's text is read from a view the adapter builds, not from the ListView's
            // children.
            texts.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.txtv_desc)).getText().toString());
        }
        return texts;
    }

    /** Opens the car screen, picks the brand and returns the models it then lists. */
    private ArrayList<String> modelsShownFor(String brand) throws Exception {
        Activity screen = StartApp.Phone.open(new Intent(app, First_CarInfoActivity.class));
        pickCar(screen, brand);
        ListView list = screen.findViewById(R.id.listview_vehicle);
        // Waits only for the popup to show, so it returns whatever is listed at that point.
        waitFor(() -> screen.findViewById(R.id.frame_list_popup).getVisibility() == View.VISIBLE);
        return options(list);
    }

    private static ArrayList<String> sorted(ArrayList<String> list) {
        ArrayList<String> copy = new ArrayList<>(list);
        // A null comparator sorts in natural order; the copy leaves the caller's list unchanged.
        copy.sort(null);
        return copy;
    }

    private static void idle() {
        // Runs main-looper tasks that are due within the next 20 ms.
        ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Gives up silently after 500 steps of 10 ms, about 5 s; callers assert afterwards.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
    }

    private static void tapRow(RecyclerView list, int position) {
        // Idling first lets the RecyclerView lay out its rows; findViewByPosition returns null for
        // a row not laid out, and this method then throws.
        idle();
        View row = list.getLayoutManager().findViewByPosition(position);
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // A down and an up at the row's centre, 50 ms apart, reach the RecyclerView as a single
        // tap.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }
}
