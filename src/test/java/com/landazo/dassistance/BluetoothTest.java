/*
 * Drives the Bluetooth side of the app under Robolectric against a paired dongle object. Each test
 * pairs the dongle or leaves it unpaired, starts BTService through BleUtil and the StartApp.Phone
 * helpers, and advances the main looper with run(). It then checks what the dongle received in its
 * written list, and which screens, dialogs, broadcasts and preferences follow. Time is simulated,
 * so a wait such as 2500 ms is the looper-clock budget a test allows for the link to come up.
 * Tests are grouped into user jobs first, then rules and error paths.
 */
package com.landazo.dassistance;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.landazo.dassistance.bluetooth.BTService;
import com.landazo.dassistance.bluetooth.BleUtil;
import com.landazo.dassistance.database.DriveDatabaseHelper;
import com.landazo.dassistance.database.DatabaseManager;
import com.landazo.dassistance.dongle.AoneDongle;
import com.landazo.dassistance.utility.CommonUtils;
import com.landazo.dassistance.utility.ProgressBarDialog;

import org.apache.commons.codec.binary.Base64;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BluetoothTest {
    private Application app;
    /**
     * Stays null in the tests that never pair, so link() and writesOf() may only run after
     * AoneDongle.pair has set it.
     */
    private AoneDongle dongle;

    @Before
    public void setUp() throws Exception {
        // Each test starts from an application whose databases are ready, so DatabaseManager calls
        // such as insertCarInformation work.
        app = (Application) Singletons.withDatabases();
        StartApp.Phone.prepare(app);
        // A static field outlives a single test in the same JVM, so it is cleared here and no
        // adapter from an earlier test is reused.
        First_ConnectionActivity.bluetoothAdapter = null;
    }

    /** Lets the app's clock run: the main looper in 100 ms steps. */
    private void run(long millis) throws InterruptedException {
        // millis is rounded up to whole 100 ms steps: run(250) idles at t = 0, 100 and 200, which
        // is 300 ms of looper time.
        for (long t = 0; t < millis; t += 100) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            // The short real sleep between steps lets background threads, such as the dongle's or
            // the database saves, make progress while the looper clock advances.
            Thread.sleep(1);
        }
    }

    /** The system runs the services the app started; a running BTService gets each later start too. */
    private void startServices() {
        // Service starts are not run on their own in Robolectric, so every test that needs
        // BTService running calls this after asking for the start.
        StartApp.Phone.startServices(app);
    }

    /** The link as the first-run screens leave it: BTService started, the dongle connected. */
    private void link() throws InterruptedException {
        BleUtil.startBleService(app);
        startServices();
        // 2500 ms is the budget the tests give the service to find the bonded dongle and link; the
        // assert fails the test early if the link never came up.
        run(2500);
        assertTrue(dongle.isLinked());
    }

    private void setCar() {
        // as First_CarInfoActivity's Next stores it
        DatabaseManager.getInstance().insertCarInformation("k1", "Hyundai", "Sonata", "Gasoline", "1999", "2019", "5", "258", "2");
        // Marks vehicle info as pending; vehicleInfoIsWrittenToTheDongleOnceAfterTheCarIsSet shows
        // that the service clears this flag after writing the frame.
        CommonUtils.putPreference(app, "ble.vehicle.info.updated", true);
    }

    private Activity open(Class<? extends Activity> screen) {
        return StartApp.Phone.open(new Intent(app, screen));
    }

    /** Opens the signal test as the dongle streams: a status frame arrives before its 500 ms fallback. */
    private Activity openSignalTest(Intent intent) throws InterruptedException {
        // setup() takes the activity through create, start and resume; the status frame is sent
        // only afterwards, and 300 ms is less than the 500 ms fallback, so the screen reacts to
        // the frame rather than to the timeout.
        Activity test = Robolectric.buildActivity(OBDVerificationActivity.class, intent).setup().get();
        dongle.sendStatus();
        run(300);
        return test;
    }

    private Activity openLive() {
        CommonUtils.putPreference(app, "first.live.run", true);
        return open(LiveAdasActivity.class);
    }

    private List<byte[]> writesOf(byte command) {
        List<byte[]> found = new ArrayList<>();
        // Iterates over a copy, so writes added while scanning do not disturb the loop.
        for (byte[] w : new ArrayList<>(dongle.written)) {
            // The first byte of a write is its command; empty writes are skipped so w[0] never
            // goes out of range.
            if (w.length > 0 && w[0] == command) found.add(w);
        }
        return found;
    }

    private static void clickYes() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Fails if the newest dialog was already dismissed, so the tap always lands on the dialog
        // the step expects.
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.btnYes).performClick();
        // The click's follow-up work, such as starting the settings screen, is posted, so the
        // looper is idled before the caller checks for it.
        ShadowLooper.idleMainLooper();
    }

    private Intent nextActivity() {
        // Each call consumes one started intent, so calling it twice returns the next screen, not
        // the same one.
        return shadowOf(app).getNextStartedActivity();
    }

    // ---------------------------------------------------------------- jobs

    @Test
    public void connectionScreenFindsThePairedDongleAndStartsTheLink() throws Exception {
        dongle = AoneDongle.pair(app);
        Activity screen = open(First_ConnectionActivity.class);
        // With a bonded dongle, Next is enabled and the Bluetooth toggle shows on before the link
        // exists.
        assertTrue(screen.findViewById(R.id.btn_next).isEnabled());
        assertTrue(((ToggleButton) screen.findViewById(R.id.tglBtnOnOff)).isChecked());

        startServices();
        run(2500);
        assertTrue(dongle.isLinked());

        screen.findViewById(R.id.btn_next).performClick();
        assertEquals(First_CarInfoActivity.class.getName(), nextActivity().getComponent().getClassName());
    }

    @Test
    public void connectionScreenWithNoDonglePairedOffersBluetoothSettings() throws Exception {
        Activity screen = open(First_ConnectionActivity.class);
        assertFalse(screen.findViewById(R.id.btn_next).isEnabled());
        // Without a bonded dongle the screen starts no service, and instead shows the pairing
        // question whose Yes opens the system Bluetooth settings.
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(app.getString(R.string.bluetooth_pairing_dialog),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_custom_question)).getText().toString());
        clickYes();
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, nextActivity().getAction());
    }

    @Test
    public void connectionScreenToggleSwitchesBluetoothOffAndAsksToSwitchItOn() throws Exception {
        dongle = AoneDongle.pair(app);
        Activity screen = open(First_ConnectionActivity.class);
        ToggleButton toggle = (ToggleButton) screen.findViewById(R.id.tglBtnOnOff);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

        // The first tap switches the adapter off directly and asks for nothing.
        toggle.performClick();
        assertFalse(adapter.isEnabled());
        assertFalse(toggle.isChecked());

        toggle.performClick();
        // Switching on goes through the system enable request; a cancelled answer must leave the
        // toggle unchecked.
        Intent ask = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.getAction());
        shadowOf(screen).receiveResult(ask, Activity.RESULT_CANCELED, null);
        assertFalse(toggle.isChecked());

        toggle.performClick();
        ask = shadowOf(screen).getNextStartedActivityForResult().intent;
        // The shadow adapter is enabled before RESULT_OK is handed back, so the screen's check of
        // the adapter sees it on.
        shadowOf(adapter).setEnabled(true);                                 // the user allows it
        shadowOf(screen).receiveResult(ask, Activity.RESULT_OK, null);
        assertTrue(toggle.isChecked());
    }

    @Test
    public void liveScreenShowsTheDongleSpeedAndLinkStateAndReconnects() throws Exception {
        dongle = AoneDongle.pair(app);
        Activity live = openLive();
        startServices();
        run(2500);
        ImageView linkIcon = (ImageView) live.findViewById(R.id.imgv_bt_idle_status);
        // The link icon's drawable level encodes the link state: 1 while linked, 0 once dropped,
        // as the later asserts show.
        assertEquals(1, linkIcon.getDrawable().getLevel());

        dongle.speed = 57;
        dongle.sendStatus();
        run(200);
        assertEquals("57", ((TextView) live.findViewById(R.id.txtv_speed)).getText().toString());

        dongle.disconnect();
        run(200);
        // The icon drops to level 0 within 200 ms of the disconnect, and the service then relinks
        // within the 2500 ms that follow.
        assertEquals(0, linkIcon.getDrawable().getLevel());
        run(2500);
        assertTrue(dongle.isLinked());
        assertEquals(1, linkIcon.getDrawable().getLevel());
    }

    @Test
    public void liveScreenOpenedAfterTheLinkIsUpShowsItConnected() throws Exception {
        dongle = AoneDongle.pair(app);
        link();
        Activity live = openLive();
        // A live screen opened after the link is up must read the current state, not wait for a
        // change event.
        assertEquals(1, ((ImageView) live.findViewById(R.id.imgv_bt_idle_status)).getDrawable().getLevel());
    }

    @Test
    public void vehicleInfoIsWrittenToTheDongleOnceAfterTheCarIsSet() throws Exception {
        setCar();
        dongle = AoneDongle.pair(app);
        openLive();
        startServices();
        run(2500);
        // Thirty status frames over about 3 s give the service many chances to resend; exactly one
        // vehicle-info write must result.
        for (int i = 0; i < 30; i++) {
            dongle.sendStatus();
            run(100);
        }
        // 0x10 is the command byte the vehicle-info frame starts with; the model id 258 is 1 * 256
        // + 2, hence the bytes 0, 0, 1, 2.
        List<byte[]> info = writesOf((byte) 0x10);
        assertEquals(1, info.size());
        // manufacture_id 5, year 2019 -> 19, fuel_id 2, model_id 258 as a big-endian int32
        assertArrayEquals(new byte[]{0x10, 5, 19, 2, 0, 0, 1, 2}, info.get(0));
        // After the write the pending flag is cleared, which is what keeps a later status frame
        // from sending the info again.
        assertFalse((Boolean) CommonUtils.getPreference(app, "ble.vehicle.info.updated", 1));
    }

    @Test
    public void obdVerificationRecordsFiveSignalTestsFromTheDongleSamples() throws Exception {
        setCar();
        dongle = AoneDongle.pair(app);
        link();
        dongle.speed = 0;
        dongle.eventCount = 500;
        Activity test = openSignalTest(new Intent(app, OBDVerificationActivity.class));
        // Opening the signal test with the car stopped switches the dongle's debug stream on.
        assertTrue(dongle.debug);
        test.findViewById(R.id.btn_next).performClick();               // intro -> left signal
        for (int kind = 1; kind <= 5; kind++) {
            // Each kind sets exactly one input and zeroes the rest: turn signal 1 for kind 1 and 2
            // for kind 2, brake for 3, accelerator 60 for 4, steering -90 for 5.
            dongle.turnSignal = kind == 1 ? 1 : kind == 2 ? 2 : 0;
            dongle.brake = kind == 3 ? 1 : 0;
            dongle.accelerator = kind == 4 ? 60 : 0;
            dongle.steering = kind == 5 ? -90 : 0;
            test.findViewById(R.id.btn_next).performClick();           // start this test
            // Fifty samples 100 ms apart give five seconds of data; the extra 1500 ms lets the
            // test finish and enable Next.
            for (int t = 0; t < 50; t++) {
                assertTrue(dongle.sendSample(kind));
                run(100);
            }
            run(1500);
            assertTrue(test.findViewById(R.id.btn_next).isEnabled());
            test.findViewById(R.id.btn_next).performClick();           // on to the next signal
        }
        test.findViewById(R.id.btn_next).performClick();               // exit
        ShadowLooper.idleMainLooper();
        // After the fifth signal, Next ends the test and hands over to CalibrationActivity.
        assertTrue(test.isFinishing());
        assertEquals(CalibrationActivity.class.getName(), nextActivity().getComponent().getClassName());

        Cursor c = null;
        // The rows are polled up to 40 times at 50 ms, about 2 s, because the five saves finish on
        // background threads after the screen has moved on.
        for (int wait = 0; wait < 40 && (c == null || c.getCount() < 5); wait++) {  // the saves run in the background
            if (c != null) c.close();
            Thread.sleep(50);
            c = new DriveDatabaseHelper(app).getReadableDatabase()
                    .rawQuery("SELECT kind, vehicle_id, data FROM debug_table ORDER BY kind", null);
        }
        assertEquals(5, c.getCount());
        for (int kind = 1; kind <= 5; kind++) {
            assertTrue(c.moveToNext());
            assertEquals(kind, c.getInt(0));
            assertEquals("k1", c.getString(1));
            // The data column holds the samples as Base64 strings joined with dots; split takes a
            // regex, so the dot is escaped. At least 40 of the 50 samples sent must be kept.
            String[] samples = c.getString(2).split("\\.");
            assertTrue(samples.length >= 40);
            byte[] sample = Base64.decodeBase64(samples[0]);
            // Each stored sample is a 17-byte frame whose first byte is the signal kind it was
            // recorded for.
            assertEquals(17, sample.length);
            assertEquals(kind, sample[0]);
        }
        c.close();
    }

    @Test
    public void firmwareFileReachesTheDongleFrameByFrameWithProgressOnTheSettingsScreen() throws Exception {
        dongle = AoneDongle.pair(app);
        link();
        open(SettingsDeviceActivity.class);
        final List<Integer> progress = new ArrayList<>();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                progress.add(intent.getIntExtra("com.landazo.dassistance.extra.progress", -1));
            }
        }, new IntentFilter("com.landazo.dassistance.action.fw.upgrade.progress"));

        byte[] image = new byte[1000];
        // A fixed seed makes the 1000-byte image the same on every run.
        new Random(7).nextBytes(image);
        File file = new File(app.getFilesDir(), "aone_v9.bin");
        Files.write(file.toPath(), image);
        Intent update = new Intent("com.hyic.dassistance.ble.req.update");
        update.putExtra("ble.req.update.filename", file.getPath());
        app.sendBroadcast(update);
        ShadowLooper.idleMainLooper();

        assertTrue(dongle.upgraded);
        byte[] received = dongle.firmware.toByteArray();
        // 1000 bytes need ceil(1000 / 128) = 8 frames of 128 bytes, so the dongle receives 1024
        // bytes, the last 24 of them padding.
        assertEquals(8 * 128, received.length);
        // Only the first 1000 bytes are compared; the padding content is not checked.
        assertArrayEquals(image, Arrays.copyOf(received, image.length));
        List<byte[]> frames = new ArrayList<>();
        // Firmware frames are the only 132-byte writes: 130 checked bytes plus a 2-byte checksum.
        for (byte[] w : dongle.written) if (w.length == 132) frames.add(w);
        assertEquals(9, frames.size());                                    // the header, then 8 data frames
        for (byte[] frame : frames) {
            // The checksum is stored low byte first; adding it to the byte sum must give 0 modulo
            // 65536. For example, a byte sum of 0x1234 needs the checksum 0xEDCC, because 0x1234 +
            // 0xEDCC = 0x10000.
            int sum = (frame[130] & 0xFF) | (frame[131] & 0xFF) << 8;          // -sum of bytes 0..129
            for (int i = 0; i < 130; i++) sum += frame[i] & 0xFF;
            assertEquals(0, sum & 0xFFFF);
        }
        run(200);
        // Progress broadcasts end at 100, and there is at least one for each of the 9 frames.
        assertEquals(100, (int) progress.get(progress.size() - 1));
        assertTrue(progress.size() >= 9);
        boolean shown = false;
        // The progress dialog must have been shown at some point and must be closed once the
        // upload ends.
        for (Dialog d : ShadowDialog.getShownDialogs()) shown |= d instanceof ProgressBarDialog;
        assertTrue(shown);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // After the upgrade the service links again by itself within the usual 2500 ms.
        run(2500);                                                          // the service links again
        assertTrue(dongle.isLinked());
    }

    @Test
    public void withNoDonglePairedTheServiceAsksForPairingAndYesOpensSettings() throws Exception {
        BleUtil.startBleService(app);
        startServices();
        run(200);
        // With nothing bonded, the service itself opens RebondActivity, whose Yes leads to the
        // Bluetooth settings and closes the screen.
        Intent rebond = nextActivity();
        assertEquals(RebondActivity.class.getName(), rebond.getComponent().getClassName());

        Activity screen = StartApp.Phone.open(rebond);
        assertEquals(app.getString(R.string.ble_need_rebond_cause_nodevice),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_custom_question)).getText().toString());
        clickYes();
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, nextActivity().getAction());
        assertTrue(screen.isFinishing());
    }

    // ---------------------------------------------------------------- rules and error paths

    @Test
    public void donglesNameIsMatchedTrimmedAndNamelessDevicesAreSkipped() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // A bonded device whose name was never set must be skipped rather than taken for the
        // dongle, so the service asks to rebond.
        shadowOf(adapter).setBondedDevices(Collections.singleton(adapter.getRemoteDevice("00:11:22:33:44:55")));
        BleUtil.startBleService(app);
        startServices();
        run(200);
        assertEquals(RebondActivity.class.getName(), nextActivity().getComponent().getClassName());

        dongle = AoneDongle.pair(app);
        // The name is padded with spaces, so the match only succeeds if the service trims it
        // before comparing.
        shadowOf(adapter.getBondedDevices().iterator().next()).setName(" aone ");
        // This broadcast asks the running service to search the bonded devices again.
        app.sendBroadcast(new Intent("com.hyic.dassistance.ble.req.connectdevice"));
        run(2500);
        assertTrue(dongle.isLinked());
    }

    @Test
    public void vehicleInfoNeedsACarAndStrayDebugSamplesAreSwitchedOff() throws Exception {
        // The pending flag is set with no car row stored; the service must clear it and write no
        // vehicle-info frame.
        CommonUtils.putPreference(app, "ble.vehicle.info.updated", true);  // set, but no car stored
        dongle = AoneDongle.pair(app);
        openLive();
        startServices();
        run(2500);
        dongle.sendStatus();
        run(1500);
        assertFalse((Boolean) CommonUtils.getPreference(app, "ble.vehicle.info.updated", 1));
        assertTrue(writesOf((byte) 0x10).isEmpty());

        // Debug is switched on as the signal test would leave it; a sample that arrives with no
        // test screen open makes the service switch it off within 100 ms.
        BleUtil.sendDebugOnRequest(app);                                   // left on, as by the signal test
        run(100);
        assertTrue(dongle.sendSample(1));
        run(100);
        assertFalse(dongle.debug);
    }

    @Test
    public void obdVerificationSkipsForAMovingCarAndWarnsWhenOpenedFromSettings() throws Exception {
        dongle = AoneDongle.pair(app);
        link();
        // A car moving at 30 skips the signal test straight to CalibrationActivity, with debug
        // never left on.
        dongle.speed = 30;
        Activity test = openSignalTest(new Intent(app, OBDVerificationActivity.class));
        assertTrue(test.isFinishing());
        assertFalse(dongle.debug);
        assertEquals(CalibrationActivity.class.getName(), nextActivity().getComponent().getClassName());

        // Opened from Settings, the same moving car shows the exit warning instead, and Yes closes
        // the screen without starting another one.
        test = openSignalTest(new Intent(app, OBDVerificationActivity.class).putExtra("FROM_SETTINGS", true));
        assertEquals(app.getString(R.string.obd_verification_warning_exit),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_custom_info)).getText().toString());
        clickYes();
        assertTrue(test.isFinishing());
        assertNull(nextActivity());

        // With no status frame at all, the 500 ms fallback shows the intro and keeps the screen
        // open.
        test = open(OBDVerificationActivity.class);                         // no frame: the intro shows after 500 ms
        run(600);
        assertFalse(test.isFinishing());
        assertEquals(View.VISIBLE, test.findViewById(R.id.layout_test_intro).getVisibility());
    }

    @Test
    public void firmwareUpdateNeedsTheFileAndAnUnpairedDongleAsksForPairingAfterwards() throws Exception {
        dongle = AoneDongle.pair(app);
        link();
        Intent update = new Intent("com.hyic.dassistance.ble.req.update");
        update.putExtra("ble.req.update.filename", new File(app.getFilesDir(), "missing.bin").getPath());
        app.sendBroadcast(update);
        run(200);
        // A path to a file that does not exist must not start an upload, so nothing reaches the
        // dongle.
        assertTrue(dongle.written.isEmpty());

        File file = new File(app.getFilesDir(), "aone_v9.bin");
        Files.write(file.toPath(), new byte[300]);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // An empty bond set after the upload makes the service ask for pairing again, with the
        // upgrade reason rather than the no-device reason.
        shadowOf(adapter).setBondedDevices(Collections.<android.bluetooth.BluetoothDevice>emptySet());  // the new firmware drops the bond
        update.putExtra("ble.req.update.filename", file.getPath());
        app.sendBroadcast(update);
        run(200);
        assertTrue(dongle.upgraded);
        Intent rebond = nextActivity();
        assertEquals(RebondActivity.class.getName(), rebond.getComponent().getClassName());
        StartApp.Phone.open(rebond);
        assertEquals(app.getString(R.string.ble_need_rebond_cause_upgrade),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_custom_question)).getText().toString());
    }

    @Test
    public void bluetoothSwitchedOffDropsTheLinkAndSwitchedOnRestoresIt() throws Exception {
        dongle = AoneDongle.pair(app);
        link();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(false);
        // A TURNING_OFF broadcast drops the link within 200 ms.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_TURNING_OFF));
        run(200);
        assertFalse(dongle.isLinked());

        // The TURNING_ON broadcast arrives while the adapter still reports off, so the first
        // attempt fails; once the adapter is enabled, the service's 30 s recheck links it.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_TURNING_ON));
        run(2500);
        assertFalse(dongle.isLinked());                                     // still off: the service checks again in 30 s
        shadowOf(adapter).setEnabled(true);
        run(30000);
        assertTrue(dongle.isLinked());
    }

    @Test
    public void aServiceStoppedWhileBluetoothIsOffLooksNoFurther() throws Exception {
        dongle = AoneDongle.pair(app);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(false);
        // startCommand(0, 1) delivers one start with no flags and start id 1 while Bluetooth is
        // off.
        ServiceController<BTService> service = Robolectric.buildService(BTService.class).create().startCommand(0, 1);
        run(1000);
        // The service is destroyed before its 30 s recheck is due; with Bluetooth back on, 31 s
        // later no link may appear, so the pending recheck must not outlive the service.
        service.destroy();
        shadowOf(adapter).setEnabled(true);
        run(31000);
        assertFalse(dongle.isLinked());
    }
}
