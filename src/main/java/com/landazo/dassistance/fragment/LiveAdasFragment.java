/*
 * Runs a live driver-assistance screen: a camera preview with a vision detector sits under an
 * inflated layout showing speed, battery, Bluetooth state, a clock and an address. Speed comes
 * either from OBD packets passed to onBluetoothIntent or from GPS fixes passed to onLocation. Each
 * speed value is shown, fed to the preview for forward-collision and lane checks, and matching
 * events go to DriveInfoService as intents carrying the vehicle id, coordinates and latest OBD
 * packet. onCreate must run before onCreateView, because the preview it builds is added to the
 * view. onStart builds the warning manager, e-call panel, message handler and receivers, and
 * onStop tears them down. A hidden debug overlay, opened by repeated taps on the speed area,
 * mirrors location, OBD, battery, CPU temperature and detector output while it exists.
 */
package com.landazo.dassistance.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.Typeface;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.landazo.dassistance.LiveAdasActivity;
import com.landazo.dassistance.R;
import com.landazo.dassistance.adapter.DialogHelper;
import com.landazo.dassistance.bluetooth.BleUtil;
import com.landazo.dassistance.call.AdasWarningManager;
import com.landazo.dassistance.call.EcallPanel;
import com.landazo.dassistance.call.ObdLogView;
import com.landazo.dassistance.callback.BackPressHandler;
import com.landazo.dassistance.camera.CamPreviewSurface;
import com.landazo.dassistance.network.ApiEndpoints;
import com.landazo.dassistance.network.ChartCallback;
import com.landazo.dassistance.network.ResponseCallback;
import com.landazo.dassistance.obd.ObdPacket;
import com.landazo.dassistance.service.DriveInfoService;
import com.landazo.dassistance.utility.CommonUtils;
import com.landazo.dassistance.utility.DeviceLog;
import com.landazo.dassistance.utility.DimenUtils;
import com.landazo.dassistance.utility.NetworkUtil;
import com.landazo.dassistance.utility.PhonePermission;
import com.landazo.dassistance.vpart.DetectorUnion;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class LiveAdasFragment extends android.support.v4.app.Fragment implements LiveAdasActivity.IntentListener, LiveAdasActivity.DriveEventListener, BackPressHandler {

    /**
     * Message codes for commandHandler: msgQueryVehicle asks the vehicle for its info over
     * Bluetooth, and msgResetClick clears the tap counter.
     */
    private final int msgStart = 2100;
    private final int msgQueryVehicle = 2101;
    private final int msgResetClick = 2102;

    /**
     * Static, so the last applied rotation and the tap count outlive a single fragment instance
     * and are shared by every instance.
     */
    private static int lastRotation = -1;
    private static int clickCount = 0;

    /**
     * Non-null exactly while the debug overlay is shown, and every path that writes to it checks
     * for null first.
     */
    private ObdLogView calibrationOverlay = null;
    private TextView gpsAddressText;
    private TextView speedText;
    private TextView speedUnitText;
    private TextView ecallText;
    private TextView batteryText;
    private ImageView btStatusIcon;
    private ImageView batteryIcon;
    private FrameLayout emergencyFrame;
    /**
     * Latest GPS speed in km/h from onLocation; this is the speed sendEcall reports.
     */
    public int speedKmh;
    private int screenWidth = 0;
    private int screenHeight = 0;

    public CamPreviewSurface cameraView = null;
    private DetectorUnion detectorUnion;
    private View rootView;

    /**
     * btConnected follows the Bluetooth connect and disconnect actions. obdReceived is set by each
     * accepted drive-data packet and cleared by the next GPS fix, and driveReady is their
     * conjunction as computed in that fix.
     */
    private boolean btConnected = false;
    private boolean driveReady = false;
    private boolean obdReceived = false;
    private ObdPacket obdPacket;

    private AdasWarningManager alertSender = null;

    private EcallPanel ecallPanel = null;

    Context context = null;

    /**
     * Compared with 1 in onBackPressed to decide whether the back press turns off the e-call
     * panel.
     */
    public int mode = 0;

    /**
     * Decide whether FCWS and LDWS warnings may sound; they are reread in onResume, and events are
     * reported to the service either way.
     */
    private boolean ldwsEnabled = false;
    private boolean fcwsEnabled = false;
    private OrientationEventListener orientationListener = null;
    /**
     * Light direction from OBD, held briefly by processVisionData so that lane warnings toward
     * that side are suppressed.
     */
    private int lastLightDirection = 0;

    /**
     * Firmware version request in flight; every callback outcome clears it, and onPause or onStop
     * cancel it.
     */
    private ChartCallback firmwareCheckTask = null;

    /**
     * 0 means a km/h display and any other value means mph; read in bindViews.
     */
    private int units = 0;
    private String vehicleId = null;
    private int fuelType = 1;
    private Timer timer = null;
    private TimerTask timerTask = null;
    private DetectorTask detectorTask = null;

    /**
     * Millisecond timestamps of the last FVSA warning and the last light-direction update, used to
     * throttle both.
     */
    private long lastAlertTime = 0;
    private long lastLightTime = 0;

    private String mParam1;
    private String mParam2;
    /**
     * Latest coordinates from onLocation, attached to every service intent sent from here.
     */
    public double latitude = 0;
    public double longitude = 0;
    private String gpsAddress = "";
    /**
     * Set once onAddress delivers an address; after that, updateSearchingText stops overwriting
     * the address text.
     */
    private boolean gpsAddressSet = false;

    /**
     * One-shot flags, so the firmware version is stored and vehicle info requested only for the
     * first accepted OBD packet of this instance.
     */
    private boolean obdVersionSaved = false;
    private boolean vehicleInfoChecked = false;
    private CommandHandler commandHandler = null;

    /**
     * tickCount cycles from 0 to tickLimit - 1 and paces the searching animation.
     */
    private int tickCount = 0;
    private int tickLimit = 120;

    public static LiveAdasFragment newInstance() {
        LiveAdasFragment fragment = new LiveAdasFragment();
        return fragment;
    }

    /**
     * Every terminal callback nulls firmwareCheckTask, so a non-null value means a request is
     * still running.
     */
    private ResponseCallback firmwareCallback = new ResponseCallback() {
        @Override
        public void onFinish() {
            firmwareCheckTask = null;
        }

        @Override
        public void onProgress(int totalBytes) {
        }

        @Override
        public void onError(Throwable throwable) {
            Log.w("LiveAdasFragment", "[onFailure] message : " + throwable.getMessage() + ", cause" + throwable.getCause());
            firmwareCheckTask = null;
        }

        @Override
        public void onSuccess(JSONObject jsonResult) {
            handleFirmwareResponse(jsonResult);
            firmwareCheckTask = null;
        }
    };

    public LiveAdasFragment() {
    }

    /**
     * Needs commandHandler, which exists only after startMessageLoop in onStart; a delay of zero
     * or less posts the message immediately.
     */
    private void sendDelayedMessage(int what, int arg1, int arg2, int delay) {
        Message msg = commandHandler.obtainMessage(what, arg1, arg2);
        if (delay > 0) {
            commandHandler.sendMessageDelayed(msg, delay);
        } else {
            commandHandler.sendMessage(msg);
        }
    }

    /**
     * Bound to the thread that created it in onStart, so the vehicle request and the click reset
     * run there.
     */
    public class CommandHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            int what = msg.what;
            switch (what) {
                case msgQueryVehicle:
                    BleUtil.sendVehicleInfoRequest(getContext());
                    break;
                case msgResetClick:
                    clickCount = 0;
                    break;
            }
        }
    }

    /**
     * With units 0 the raw km/h value is shown; otherwise it is divided by 1.609344 and truncated,
     * so 100 km/h shows as 62 mph. processVisionData always receives the unconverted km/h speed.
     */
    private void updateSpeed(int speed, boolean obdExist) {
        if (units == 0) {
            speedText.setText(String.valueOf(speed));
            speedUnitText.setText(getString(R.string.km_per_hour));
        } else {
            speedText.setText(String.valueOf((int) (speed / 1.609344)));
            speedUnitText.setText(getString(R.string.mile_per_hour));
        }

        processVisionData(speed, obdExist, obdPacket);
    }

    /**
     * Feeds the speed to the preview, then acts on three detector outputs: a time to collision,
     * the FVSA flag and the lane departure side. obdVal is read only when obdExist is true.
     */
    private void processVisionData(int speed, boolean obdExist, ObdPacket obdVal) {
        long curTime = System.currentTimeMillis();

        // updateSpeed returns a time to collision; only positive values under 10 count, and only
        // at speeds above 20.
        float ttc = cameraView.updateSpeed(speed);
        if (speed > 20 && ttc < 10.0 && ttc > 0) {

            // Levels 7 to 9 are all reported to the service, but only level 9 raises a warning,
            // and only with FCWS enabled.
            int fcMode = DimenUtils.toLevelFromRatio(ttc);
            if (fcMode >= 7 && fcMode <= 9) {

                if (fcwsEnabled && fcMode == 9) {
                    alertSender.startWarning(fcMode);
                }

                // The FCWS intent carries the vehicle id, speed, coordinates, level and ttc, plus
                // either the OBD packet or an obd.run false marker.
                Intent intent = new Intent(context, DriveInfoService.class);
                intent.setAction("com.landazo.dassistance.action.drive.fcws");
                intent.putExtra("extra.vehicle.unique_id", vehicleId);
                intent.putExtra("extra.speed", speed);
                intent.putExtra("extra.gps.latitude", latitude);
                intent.putExtra("extra.gps.longitude", longitude);
                intent.putExtra("extra.vision.fcws.event", fcMode);
                intent.putExtra("extra.vision.ttc", ttc);

                if (obdExist) {
                    intent.putExtra("extra.obd.data", obdVal);
                } else {
                    intent.putExtra("extra.obd.run", Boolean.FALSE);
                }
                context.startService(intent);
            }
        }

        int FVSAres = cameraView.get_FVSA();
        Log.d("AdasVision", "" + FVSAres);

        // FVSA result 1 raises warning 5 at most once per 3000 ms. For example, after a warning at
        // 0 ms, a flag at 2500 ms is skipped and one at 3100 ms warns again.
        long timeDiff = curTime - lastAlertTime;
        if (FVSAres == 1 && timeDiff > 3000) {
            alertSender.startWarning(5);
            lastAlertTime = curTime;
        }

        int lightDir = 0;
        if (obdExist) {
            lightDir = obdVal.getLightDirection();
        }

        // Without OBD the held direction becomes 0. With OBD, a new non-zero direction is stored
        // at once, but a return to 0 is accepted only 1500 ms after the last update. A light seen
        // at 1000 ms still counts at 2200 ms and is cleared at 2500 ms.
        timeDiff = curTime - lastLightTime;
        if (!obdExist
                || lastLightDirection == 0
                || lightDir != 0
                || timeDiff >= 1500) {

            lastLightDirection = lightDir;
            lastLightTime = curTime;
        }

        int ldwsMode = cameraView.get_LDWS();
        Log.d("AdasVision", "" + ttc + "" + ldwsMode);

        if (calibrationOverlay != null) {
            calibrationOverlay.setTtcAndLane(ttc, ldwsMode);
        }

        // Lane events need a speed of at least 55. A departure to side 1 or 2 warns only when the
        // held light direction is not that same value, and the event goes to the service even when
        // LDWS warnings are off.
        if (ldwsMode != 0 && speed >= 55) {
            if (ldwsEnabled) {
                if (lastLightDirection != 1 && ldwsMode == 1) {
                    alertSender.startWarning(1);
                } else if (lastLightDirection != 2 && ldwsMode == 2) {
                    alertSender.startWarning(2);
                }
            }

            Intent intent = new Intent(context, DriveInfoService.class);
            intent.setAction("com.landazo.dassistance.action.drive.ldws");
            intent.putExtra("extra.vehicle.unique_id", vehicleId);
            intent.putExtra("extra.speed", speed);
            intent.putExtra("extra.gps.latitude", latitude);
            intent.putExtra("extra.gps.longitude", longitude);
            intent.putExtra("extra.vision.ldws.direction", ldwsMode);
            if (obdExist) {
                intent.putExtra("extra.obd.data", obdVal);
                intent.putExtra("extra.obd.light.direction", obdVal.getLightDirection());
            } else {
                intent.putExtra("extra.obd.run", Boolean.FALSE);
            }
            context.startService(intent);
        }
    }

    /**
     * Showing reuses or creates the overlay and schedules a CPU temperature read every second,
     * starting after one second; hiding hides the overlay and drops the reference.
     */
    private void toggleOverlay(View view, boolean show) {

        if (show && view != null) {
            if (calibrationOverlay == null) {
                calibrationOverlay = new ObdLogView(view);
            }
            calibrationOverlay.setDebugVisible(true);

            if (timerTask == null) {
                timerTask = new TimerTask() {
                    @Override
                    public void run() {
                        // Runs on the Timer thread. The null check covers the overlay being
                        // dropped between ticks, and catching exceptions keeps one failure from
                        // ending the timer thread.
                        try {
                            if (calibrationOverlay != null) {
                                calibrationOverlay.setCpuTemp(DeviceLog.readCpuTemperature());
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                };
            }

            if (timer == null) {
                timer = new Timer();
            }
            timer.schedule(timerTask, 1000, 1000);
        } else {
            if (calibrationOverlay != null) {
                calibrationOverlay.setDebugVisible(false);
                calibrationOverlay = null;
            }
        }
    }

    /**
     * Compares the stored OBD firmware version with the server's firmware-version, which arrives
     * as a string. For example, stored 3 and server "4" shows the update dialog and sets
     * new_check, which stops onBluetoothIntent from starting further checks.
     */
    private void handleFirmwareResponse(JSONObject jsonResult) {
        int obdVersion = (Integer) CommonUtils.getPreference(getContext(), "SharPrefKey.settings.firm.obdversion", 2);

        try {
            if (jsonResult.has("result")) {
                if ("success".equals(jsonResult.getString("result"))) {
                    if (jsonResult.has("firmware-version")) {
                        int serverVersion = Integer.parseInt(jsonResult.getString("firmware-version"));

                        if (obdVersion < serverVersion) {
                            showFirmwareDialog();
                            CommonUtils.putPreference(getContext(), "SharPrefKey.settings.firm.new_check", true);
                        }
                    }
                } else {
                    Log.w("LiveAdasFragment", "result is not success");
                }
            } else {
                Log.e("LiveAdasFragment", "result key not exist");
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Captures the screen size that initDetector uses later, and creates the preview with a fixed
     * 1280x720 frame scaled to that size.
     */
    private void initCameraView() {
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        screenWidth = size.x;
        screenHeight = size.y;
        Log.d("TAG_VISION", "size.x=== " + size.x + "   size.y=== " + size.y);
        cameraView = new CamPreviewSurface(getActivity(), 1280, 720);
        cameraView.updateScale(screenWidth, screenHeight);
    }

    /**
     * Needs context and rootView, so it runs from onCreateView after inflation.
     */
    private void bindViews() {
        Typeface typefaceLight = Typeface.createFromAsset(context.getAssets(), "fonts/HYGothic_A1_400.otf");
        Typeface typefaceMedium = Typeface.createFromAsset(context.getAssets(), "fonts/HYGothic_A1_600.otf");
        Typeface typefaceBold = Typeface.createFromAsset(context.getAssets(), "fonts/HYGothic_A1_800.otf");

        CommonUtils.applyTypeface(rootView, typefaceLight);

        gpsAddressText = (TextView) rootView.findViewById(R.id.txtv_auto_gps_address);

        speedText = (TextView) rootView.findViewById(R.id.txtv_speed);
        speedUnitText = (TextView) rootView.findViewById(R.id.txtv_speedunit);
        ecallText = (TextView) rootView.findViewById(R.id.txtv_ecall_btn);
        batteryText = (TextView) rootView.findViewById(R.id.txt_auto_top_battery);

        speedText.setTypeface(typefaceBold);
        speedUnitText.setTypeface(typefaceBold);
        ecallText.setTypeface(typefaceMedium);

        btStatusIcon = (ImageView) rootView.findViewById(R.id.imgv_bt_idle_status);
        batteryIcon = (ImageView) rootView.findViewById(R.id.imgv_auto_battery_status);

        emergencyFrame = (FrameLayout) rootView.findViewById(R.id.frame_emergency);

        // The display starts at 0 in the stored unit; later values arrive through updateSpeed.
        units = (Integer) CommonUtils.getPreference(context, "SharPrefKey.settings.units.length", 2);
        if (units == 0) {
            speedText.setText(String.valueOf(0));
            speedUnitText.setText(getString(R.string.km_per_hour));
        } else {
            speedText.setText(String.valueOf(0));
            speedUnitText.setText(getString(R.string.mile_per_hour));
        }

        TextView clock = (TextView) rootView.findViewById(R.id.txt_auto_top_clock);
        Date now = new Date(System.currentTimeMillis());
        String month = new SimpleDateFormat("", Locale.US).format(now);
        String day = new SimpleDateFormat("", Locale.US).format(now);

        clock.setText(month + day);

        FrameLayout speedLayout = (FrameLayout) rootView.findViewById(R.id.frame_speed);
        speedLayout.setSoundEffectsEnabled(false);
        // Tapping the speed area eight times within the reset delay shows the debug overlay
        speedLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Taps are ignored while the overlay is shown. The first tap sets the count to 1
                // and schedules a reset 3000 ms later; taps two to seven raise it to 7, and the
                // eighth opens the overlay. If the reset fires first, counting starts over.
                if (calibrationOverlay == null) {
                    if (clickCount == 0) {
                        clickCount++;
                        sendDelayedMessage(msgResetClick, 0, 0, 3000);
                    } else if (clickCount == 7) {
                        clickCount = 0;
                        toggleOverlay(rootView, true);
                    } else {
                        clickCount++;
                    }
                }
            }
        });

        ImageView mapImage = (ImageView) rootView.findViewById(R.id.imageView_map);
        ImageView callImage = (ImageView) rootView.findViewById(R.id.imageView_call);
        ImageView homeImage = (ImageView) rootView.findViewById(R.id.imageView_home);
        ImageView musicImage = (ImageView) rootView.findViewById(R.id.imageView_music);
        ImageView appImage = (ImageView) rootView.findViewById(R.id.imageView_apps);

        // All five menu icons share the activity's click listener, and the home icon gets the
        // selected background.
        mapImage.setOnClickListener(((LiveAdasActivity) getActivity()).onClickListener);
        callImage.setOnClickListener(((LiveAdasActivity) getActivity()).onClickListener);
        homeImage.setOnClickListener(((LiveAdasActivity) getActivity()).onClickListener);
        musicImage.setOnClickListener(((LiveAdasActivity) getActivity()).onClickListener);
        appImage.setOnClickListener(((LiveAdasActivity) getActivity()).onClickListener);
        homeImage.setBackgroundResource(R.drawable.menu_adas_a);

    }

    /**
     * Last shown battery state, kept to skip repeated updates
     */
    private int lastBatteryLevel = -1;
    private boolean lastCharging = false;

    /**
     * Redraws only when the level or the charging state changes. Levels map to six steps (up to
     * 10, 30, 50, 70, 90 and 100 give 0 to 5), and charging adds 6, so 45% while charging gives
     * level 8.
     */
    private void updateBatteryLevel(int batteryLevel, boolean charging) {

        if (lastBatteryLevel != batteryLevel || lastCharging != charging) {
            int indicatorIndex = 0;

            if (batteryLevel <= 10) {
                indicatorIndex = 0;
            } else if (batteryLevel <= 30) {
                indicatorIndex = 1;
            } else if (batteryLevel <= 50) {
                indicatorIndex = 2;
            } else if (batteryLevel <= 70) {
                indicatorIndex = 3;
            } else if (batteryLevel <= 90) {
                indicatorIndex = 4;
            } else if (batteryLevel <= 100) {
                indicatorIndex = 5;
            }

            if (charging) {
                indicatorIndex += 6;
            }

            batteryIcon.setImageLevel(indicatorIndex);

            String label = getString(R.string.n_percent, batteryLevel);
            batteryText.setText(label);

            lastBatteryLevel = batteryLevel;
            lastCharging = charging;
        }
    }

    /**
     * Temperature and health go only to the debug overlay.
     */
    private BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
                int batteryTemper = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0);
                int batteryLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
                int maxLevel = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
                int health = intent.getIntExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_UNKNOWN);
                int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
                boolean charging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                        status == BatteryManager.BATTERY_STATUS_FULL;

                // Scales the raw level to a percentage with integer math; level 3 on a scale of 4
                // gives 75, which selects icon level 4.
                int batteryLevelPercent = batteryLevel * 100 / maxLevel;

                updateBatteryLevel(batteryLevelPercent, charging);

                if (calibrationOverlay != null) {
                    calibrationOverlay.setBatteryState(batteryTemper, health);
                }
            }
        }
    };

    /**
     * Registered in onStart and unregistered in onStop; unregistering a receiver that is not
     * registered throws IllegalArgumentException.
     */
    private void registerBatteryReceiver(Context context) {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_BATTERY_CHANGED);
        context.registerReceiver(batteryReceiver, filter);
    }

    private void unregisterBatteryReceiver(Context context) {
        context.unregisterReceiver(batteryReceiver);
    }

    /**
     * Creates the handler before anything sends through it; the start message is delayed by 1000
     * ms.
     */
    private void startMessageLoop() {
        commandHandler = new CommandHandler();
        sendDelayedMessage(msgStart, 0, 0, 1000);
    }

    /**
     * When the stored vehicle-info flag is set, requests vehicle info one second later and clears
     * the flag, so each setting of the flag yields one request.
     */
    private void checkVehicleInfo() {
        if ((Boolean) CommonUtils.getPreference(context, "ble.vehicle.info.updated", 1)) {
            sendDelayedMessage(msgQueryVehicle, 0, 0, 1000);
            CommonUtils.putPreference(context, "ble.vehicle.info.updated", false);
        }
    }

    /**
     * Runs the version query asynchronously; results come back through firmwareCallback.
     */
    private void checkFirmware() {
        firmwareCheckTask = new ChartCallback(firmwareCallback);
        firmwareCheckTask.execute(ApiEndpoints.versionsUrl);
    }

    private void showFirmwareDialog() {
        new DialogHelper(getActivity(), new NoopHandler()).showNotification(getString(R.string.setting_firmware_found_new_version));
    }

    /**
     * Given to notification dialogs; no message leads to any action.
     */
    private static class NoopHandler extends Handler {
        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);

            if (message.what == 1) {
            }
        }
    }

    private void registerDtcReceiver(Context context) {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.landazo.dassistance.action.dtc.detection");
        context.registerReceiver(dtcReceiver, filter);
    }

    private void unregisterDtcReceiver(Context context) {
        context.unregisterReceiver(dtcReceiver);
    }

    /**
     * Each DTC detection broadcast shows a notification dialog over the host activity.
     */
    private BroadcastReceiver dtcReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.landazo.dassistance.action.dtc.detection".equals(intent.getAction())) {
                new DialogHelper(getActivity(), new NoopHandler()).showNotification(getString(R.string.dtc_detection_notification));
            }
        }
    };

    /**
     * The camera preview sits at index 0 under the inflated layout at index 1. The same preview
     * survives view recreation, so it is first detached from any previous parent, because a view
     * that has a parent cannot be added again.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Log.d("LiveAdasFragment", "onCreateView");

        rootView = inflater.inflate(R.layout.fragment_live_adas, container, false);

        FrameLayout layout = new FrameLayout(context);
        if (cameraView.getParent() != null) {
            ((ViewGroup) cameraView.getParent()).removeView(cameraView);
        }

        layout.addView(cameraView, 0, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));
        layout.addView(rootView, 1, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));

        bindViews();

        return layout;
    }

    /**
     * Stores the fix, then decides which source drives the speed display. If Bluetooth is
     * connected and an OBD drive packet arrived since the previous fix, the fix goes to the
     * service as a GPS event and obdReceived is consumed. Otherwise the GPS speed updates the
     * display and the vision checks, with no OBD data.
     */
    @Override
    public void onLocation(double latitude, double longitude, int speed) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.speedKmh = speed;

        if (calibrationOverlay != null) {
            calibrationOverlay.showLocation(latitude, longitude, speed);
        }

        // Recomputed on every fix, and sendEcall uses whatever value the latest fix left.
        driveReady = btConnected && obdReceived;
        if (driveReady) {
            obdReceived = false;
            Intent intent = new Intent(context, DriveInfoService.class);
            intent.setAction("com.landazo.dassistance.action.drive.gps");
            intent.putExtra("extra.vehicle.unique_id", vehicleId);
            intent.putExtra("extra.speed", speedKmh);
            intent.putExtra("extra.gps.latitude", latitude);
            intent.putExtra("extra.gps.longitude", longitude);
            context.startService(intent);
        } else {
            Log.i("AdasVision", "setSpeed() by GPS > " + speed);
            updateSpeed(speedKmh, false);
        }
    }

    @Override
    public void onAttach(Context context) {
        Log.d("LiveAdasFragment", "onAttach");
        super.onAttach(context);
    }

    /**
     * Handles OBD samples and Bluetooth connection state. Samples of 40 bytes or more are split by
     * flags: 161 goes to the service as a LOSP event, 0x91 is handled as drive data, and anything
     * else is dropped. Shorter samples trigger a debug-off request.
     */
    @Override
    public void onBluetoothIntent(Intent intent) {
        String actionName = intent.getAction();
        if ("btservice.noti.sample".equals(actionName)) {
            byte[] packet = intent.getByteArrayExtra("btservice.noti.sample.object");
            int packetLen = packet.length;

            // Parsed and stored before the length check, so obdPacket holds the last sample
            // received, whatever its length or flags.
            obdPacket = new ObdPacket(packet);
            if (packetLen >= 40) {
                // 161 marks a LOSP state packet
                if (obdPacket.getFlags() == 161) {
                    Intent serviceIntent = new Intent(context, DriveInfoService.class);
                    serviceIntent.setAction("com.landazo.dassistance.action.drive.obd_losp");
                    serviceIntent.putExtra("extra.vehicle.unique_id", vehicleId);
                    serviceIntent.putExtra("extra.obd.data", obdPacket);
                    context.startService(serviceIntent);
                    return;
                }
                // Only 0x91 frames carry drive data (the same test as LiveAdasActivity)
                if (obdPacket.getFlags() != 0x91) {
                    return;
                }

                if (calibrationOverlay != null) {
                    calibrationOverlay.showObdData(obdPacket, fuelType);
                }

                Intent serviceIntent = new Intent(context, DriveInfoService.class);
                serviceIntent.setAction("com.landazo.dassistance.action.drive.info");
                serviceIntent.putExtra("extra.vehicle.unique_id", vehicleId);
                serviceIntent.putExtra("extra.vehicle.fuel_type", fuelType);
                serviceIntent.putExtra("extra.gps.latitude", latitude);
                serviceIntent.putExtra("extra.gps.longitude", longitude);
                serviceIntent.putExtra("extra.obd.data", obdPacket);
                context.startService(serviceIntent);

                // Marks that OBD supplied the speed, so the next GPS fix reports position instead
                // of overriding the displayed speed.
                obdReceived = true;

                updateSpeed(obdPacket.getSpeed(), true);

                if (!vehicleInfoChecked) {
                    vehicleInfoChecked = true;

                    checkVehicleInfo();
                }

                if (!obdVersionSaved) {
                    obdVersionSaved = true;

                    CommonUtils.putPreference(
                            context,
                            "SharPrefKey.settings.firm.obdversion",
                            obdPacket.getFirmwareVersion());

                    // A firmware check runs only when no newer version has been flagged yet and a
                    // network is available.
                    if (!(Boolean) (CommonUtils.getPreference(context, "SharPrefKey.settings.firm.new_check", 1))
                            && NetworkUtil.getConnectivityStatus(getContext()) != NetworkUtil.TYPE_NOT_CONNECTED) {
                        checkFirmware();
                    }
                }

            } else {
                BleUtil.sendDebugOffRequest(getContext());
            }
        } else if ("com.hyic.dassistance.ble.noti.connected".equals(actionName) || "com.hyic.dassistance.ble.res.connected".equals(actionName)) {
            // The connected and disconnected actions each come in two forms; both set the flag and
            // the icon level, 1 or 0.
            btConnected = true;
            btStatusIcon.setImageLevel(1);
        } else if ("com.hyic.dassistance.ble.noti.disconnected".equals(actionName) || "com.hyic.dassistance.ble.res.disconnected".equals(actionName)) {
            btConnected = false;
            btStatusIcon.setImageLevel(0);
        }
    }

    /**
     * Runs on the DetectorTask background thread. It validates the stored calibration lines and
     * writes back defaults for any that are out of range. It then scales the lines to the detector
     * frame and passes them, with the cascade paths, phone location and vehicle type, to a new
     * DetectorUnion.
     */
    private void initDetector() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getContext());

        // On a 1920x1080 screen both scales are 1.5, so a stored bonnet line of 600 becomes 400
        // and a center line of 960 becomes 640.
        double widthScale = (double) screenWidth / 1280.0;
        double heightScale = (double) screenHeight / 720.0;

        int BonnetLine = (Integer) CommonUtils.getPreference(context, "SharPrefKey.settings.calibration.bonnet", 2);
        int VanishingLine = (Integer) CommonUtils.getPreference(context, "SharPrefKey.settings.calibration.vanishing", 2);
        int CenterLine = (Integer) CommonUtils.getPreference(context, "SharPrefKey.settings.calibration.center", 2);

        int standardBonnetLine = DimenUtils.getDp50(getContext());

        int leftThreshold = DimenUtils.toLevel(screenWidth);
        int rightThreshold = DimenUtils.fromLevel(screenWidth);

        // Out-of-range stored lines are reset to their defaults
        if (standardBonnetLine > BonnetLine || screenHeight < BonnetLine) {
            BonnetLine = DimenUtils.getDp300(getContext());
            CommonUtils.putPreference(getContext(), "SharPrefKey.settings.calibration.bonnet", BonnetLine);
        }

        // The vanishing line uses the same bounds as the bonnet line.
        if (standardBonnetLine > VanishingLine || screenHeight < VanishingLine) {
            VanishingLine = DimenUtils.getDp93(getContext());
            CommonUtils.putPreference(getContext(), "SharPrefKey.settings.calibration.vanishing", VanishingLine);
        }

        if (leftThreshold > CenterLine || rightThreshold < CenterLine) {
            CenterLine = DimenUtils.getDp350(getContext());
            CommonUtils.putPreference(getContext(), "SharPrefKey.settings.calibration.center", CenterLine);
        }

        // Scale the lines from screen coordinates to the 1280x720 detector frame
        int NBonnetLine = (int) ((double) BonnetLine / heightScale);
        int NVanishingLine = (int) ((double) VanishingLine / heightScale);
        int NCenterLine = (int) ((double) CenterLine / widthScale);

        int camPos = pref.getInt("SharPrefKey.settings.calibration.phone_location", 1);
        int vehicleType = pref.getInt("SharPrefKey.settings.calibration.vehicle_type", 1);

        Log.d("AdasVision", "=============  width : " + screenWidth + "   height :  " + screenHeight + "  ======================");
        Log.d("AdasVision", "=============  NBonnet_line : " + BonnetLine + "" + VanishingLine + "  NCenter_line : " + CenterLine + "   ======================");
        Log.d("AdasVision", "&&&&&&&&&&&&&&&&&&   width : 1280   height :  720   &&&&&&&&&&&&&&&&&&&&&&&&&");
        Log.d("AdasVision", "&&&&&&&&&&&&&&&&&&   Bonnet_line : " + NBonnetLine + "" + NVanishingLine + "   Center_line : " + NCenterLine);
        Log.d("AdasVision", "&&&&&&&&&&&&&&&&&&   scale : " + heightScale + " cameraPos : " + camPos + " vehicleType : " + vehicleType);

        // The detector works in the same 1280x720 frame as the preview.
        detectorUnion = new DetectorUnion(1280, 720,
                    ((LiveAdasActivity) getActivity()).getCascadePath(),
                    ((LiveAdasActivity) getActivity()).getNightCascadePath(),
                    NVanishingLine, NBonnetLine, NCenterLine,
                    camPos, vehicleType);
    }

    /**
     * Keeps detector construction off the main thread; onPostExecute runs on the main thread and
     * attaches the detector only if the preview still exists.
     */
    private class DetectorTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            initDetector();

            return null;
        }


        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            if (cameraView != null) {
                cameraView.setDetectorUnion(detectorUnion);
            }
        }


        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onCancelled(Void result) {
            super.onCancelled(result);
        }


        @Override
        protected void onPreExecute() {

            super.onPreExecute();
        }
    }

    /**
     * The application context and camera preview made here are used by onCreateView and bindViews,
     * and the vehicle id and fuel type are fixed here from the activity for this instance.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        Log.d("LiveAdasFragment", "onCreate");
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            mParam1 = getArguments().getString("param1");
            mParam2 = getArguments().getString("param2");
        }

        context = getActivity().getApplicationContext();

        initCameraView();

        vehicleId = ((LiveAdasActivity) getActivity()).getVehicleUniqueId();
        fuelType = ((LiveAdasActivity) getActivity()).getFuelType();

        // Fires on sensor changes but acts only when the display rotation differs from the last
        // applied one; onResume enables it and onPause disables it.
        orientationListener = new OrientationEventListener(getContext(), SensorManager.SENSOR_DELAY_NORMAL) {

            @Override
            public void onOrientationChanged(int orientation) {
                if (cameraView != null) {
                    int nowRotation = getActivity().getWindowManager().getDefaultDisplay().getRotation();

                    if (lastRotation != nowRotation) {
                        cameraView.setCameraDisplayOrientation(nowRotation);

                        lastRotation = nowRotation;
                    }
                }
            }
        };

    }

    /**
     * Writes to the view directly, so it must be called on the main thread after the view exists.
     */
    @Override
    public void onAddress(String address) {
        gpsAddressSet = true;
        gpsAddress = address;
        gpsAddressText.setText(gpsAddress);
    }

    /**
     * Sends an e-call event with the latest GPS speed and coordinates; OBD data is attached only
     * if the latest fix found drive data ready.
     */
    public void sendEcall() {
        Intent intent = new Intent(context, DriveInfoService.class);
        intent.setAction("com.landazo.dassistance.action.drive.ecall");
        intent.putExtra("extra.vehicle.unique_id", vehicleId);
        intent.putExtra("extra.speed", speedKmh);
        intent.putExtra("extra.gps.latitude", latitude);
        intent.putExtra("extra.gps.longitude", longitude);
        if (!driveReady) {
            intent.putExtra("extra.obd.run", Boolean.FALSE);
        } else {
            intent.putExtra("extra.obd.data", obdPacket);
        }
        context.startService(intent);
    }

    /**
     * Each call advances the tick, and the dots change every two calls. For example, tick 5 gives
     * val 2 and three dots, and the tick wraps to 0 after 119.
     */
    public void updateSearchingText() {
        String searching;
        int val;

        tickCount++;
        if (tickCount >= tickLimit) {
            tickCount = 0;
        }

        if (!gpsAddressSet) {
            // Animate one to four trailing dots
            val = (tickCount / 2) % 4;
            searching = getString(R.string.searching_for_location);

            for (int n = 0; n <= val; n++) {
                searching += ".";
            }

            gpsAddressText.setText(searching);
        }
    }

    @Override
    public void showToast() {
        Toast.makeText(context, "", Toast.LENGTH_LONG).show();
    }

    /**
     * Dials only when the phone is idle and the call permission is held; without the permission
     * nothing happens, and a busy line shows a toast.
     */
    public void makeCall(String number) {
        TelephonyManager mgr = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);

        if (mgr.getCallState() == TelephonyManager.CALL_STATE_IDLE) {
            Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (PhonePermission.hasCallPermission(context)) {
                startActivity(intent);
            }
        } else {
            Toast.makeText(context, getString(R.string.call_not_sent), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onEmptyCallback() {
    }

    /**
     * Returns true to consume the back press only when mode is 1, after turning the e-call panel
     * off.
     */
    @Override
    public boolean onBackPressed() {
        Log.v("LiveAdasFragment", " onBackPressed ");
        boolean ecallDismissed = false;

        if (mode == 1) {
            ecallDismissed = true;
            ecallPanel.setEcallActive(false);
        }

        return ecallDismissed;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.d("LiveAdasFragment", "onActivityCreated");
    }

    /**
     * getView must be non-null here for EcallPanel. The activity listeners are set after the
     * handler exists, because their callbacks can send messages through it.
     */
    @Override
    public void onStart() {
        super.onStart();
        Log.d("LiveAdasFragment", "onStart");

        // A new detector build starts on every start, and onStop cancels it.
        detectorTask = new DetectorTask();
        detectorTask.execute();

        alertSender = new AdasWarningManager(this, context);
        ecallPanel = new EcallPanel(this, context, getView());

        startMessageLoop();

        btConnected = ((LiveAdasActivity) getActivity()).isBleConnected();
        if (btConnected) {
            btStatusIcon.setImageLevel(1);
        } else {
            btStatusIcon.setImageLevel(0);
        }

        ((LiveAdasActivity) getActivity()).setIntentListener(this);
        ((LiveAdasActivity) getActivity()).setDriveEventListener(this);

        registerBatteryReceiver(context);
        registerDtcReceiver(context);
    }

    /**
     * Undoes onStart. Listeners are cleared first so that no activity callbacks reach parts being
     * released; then pending messages are dropped and the overlay, warning manager, e-call panel,
     * tasks and receivers are released.
     */
    @Override
    public void onStop() {

        Log.d("LiveAdasFragment", "onStop");
        super.onStop();
        ((LiveAdasActivity) getActivity()).setIntentListener(null);
        ((LiveAdasActivity) getActivity()).setDriveEventListener(null);

        // Drops any pending vehicle request or click reset.
        commandHandler.removeCallbacksAndMessages(null);

        if (calibrationOverlay != null) {
            calibrationOverlay.setDebugVisible(false);
            calibrationOverlay = null;

            if (timer != null) {
                timer.cancel();
                timer = null;
            }

            if (timerTask != null) {
                timerTask.cancel();
                timerTask = null;
            }
        }

        if (alertSender != null) {
            alertSender.release();
            alertSender = null;
        }

        if (ecallPanel != null) {
            ecallPanel.stopClock();
            ecallPanel = null;
        }

        if (firmwareCheckTask != null) {
            firmwareCheckTask.cancel(true);
            firmwareCheckTask = null;
        }

        if (detectorTask != null) {
            detectorTask.cancel(true);
            detectorTask = null;
        }

        unregisterBatteryReceiver(context);
        unregisterDtcReceiver(context);
    }

    /**
     * The warning flags are reread here so that setting changes take effect on return.
     */
    @Override
    public void onResume() {
        super.onResume();

        Log.d("LiveAdasFragment", "onResume");

        if (orientationListener.canDetectOrientation()) {
            orientationListener.enable();
        }

        ldwsEnabled = (Boolean) CommonUtils.getPreference(context, "SharPrefKey.settings.sdrive.ldws", 1);
        fcwsEnabled = (Boolean) CommonUtils.getPreference(context, "SharPrefKey.settings.sdrive.fcws", 1);

        Log.i("LiveAdasFragment", "" + fcwsEnabled + "" + ldwsEnabled);
    }


    @Override
    public void onPause() {

        Log.d("LiveAdasFragment", "onPause");
        super.onPause();

        if (orientationListener != null) {
            orientationListener.disable();
        }

        // A firmware request still running is cancelled when the fragment leaves the foreground.
        if (firmwareCheckTask != null) {
            firmwareCheckTask.cancel(true);
            firmwareCheckTask = null;
        }
    }

    /**
     * The preview outlives the views and is released only here, matching its creation in onCreate.
     */
    @Override
    public void onDestroy() {

        Log.d("LiveAdasFragment", "onDestroy");
        super.onDestroy();

        if (orientationListener != null) {
            orientationListener.disable();
            orientationListener = null;
        }

        if (cameraView != null) {
            cameraView.release();
            cameraView = null;
        }
    }
}
