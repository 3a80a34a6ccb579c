/*
 * Takes drive-related intents one at a time and turns each into database rows through the
 * DriveDatabaseManager singleton, choosing a handler by the intent action. Every handler shares
 * state kept in static fields that persist between intents: the last saved GPS point,
 * repeat-suppression state for forward-collision and lane-departure events, running trip counters,
 * a speed history for acceleration detection, and a window that averages speed and MAF. OBD
 * packets drive a per-trip pipeline. Engine on/off changes reset the trip. Each sample updates the
 * counters. Every 50 samples a drive row is inserted or updated, and every 300 samples a window
 * row is saved. Fault codes and per-vehicle debug rows are deduplicated by lists seeded from
 * stored records.
 */
package com.landazo.dassistance.service;

import android.app.IntentService;
import android.content.Intent;
import android.location.Location;
import android.util.Log;

import com.landazo.dassistance.database.DriveDatabaseHelper;
import com.landazo.dassistance.database.DriveDatabaseManager;
import com.landazo.dassistance.database.DriveRecord;
import com.landazo.dassistance.obd.ObdPacket;

import java.util.ArrayDeque;

public class DriveInfoService extends IntentService {
    private static final String TAG = DriveInfoService.class.getSimpleName();

    /**
     * The last GPS point that was saved. If either coordinate is 0.0, handleGps treats it as
     * having no earlier point.
     */
    private static double lastLatitude = 0.0;
    private static double lastLongitude = 0.0;
    /**
     * The speed level, event level and time of the last FCWS intent, used to suppress repeated
     * rows.
     */
    private static int lastSpeedLevel = 0;
    private static int lastFcwsEvent = 0;
    private static long lastFcwsTime = 0;
    /**
     * The speed level, time, warning state and direction of the last LDWS intent, used to suppress
     * repeated rows.
     */
    private static int lastLdwsSpeedLevel = 0;
    private static long lastLdwsTime = 0;
    private static boolean lastLdwsWarning = false;
    private static int lastLdwsDirection = 0;
    /**
     * Taken at the first sample of each 50-sample block, but only written when a new drive row is
     * inserted.
     */
    private static String tripId = "";
    private static String tripDate = "";
    private static int sampleCounter = 0;
    /**
     * Holds -1 until a drive_table row exists for the trip. While it is -1, a flush inserts a row;
     * after that, a flush updates this row.
     */
    private static int driveRowId = -1;
    /**
     * The aggregates for the current 50-sample block. resetDriveCounters clears them after each
     * flush.
     */
    private static float distance = 0.0f;
    private static float fuelConsumption = 0.0f;
    private static int speedSum = 0;
    private static int nonZeroSpeedCount = 0;
    private static int maxSpeed = 0;
    private static long lastSampleTime = 0;
    private static int speedAbove100Count = 0;
    private static int speed80To100Count = 0;
    private static int speed60To80Count = 0;
    private static int speed1To60Count = 0;
    private static int speedIdleCount = 0;
    private static int accelerationCount = 0;
    private static int decelerationCount = 0;
    /**
     * Up to the last 10 running-engine speeds, compared against each new speed to detect
     * acceleration or deceleration.
     */
    private static ArrayDeque<Integer> recentSpeeds = new ArrayDeque<>(10);
    private static boolean engineRunning = false;
    private static boolean prevEngineRunning = false;
    /**
     * The number of consecutive packets that firmware 7 or older reported as running while idle
     * out of gear.
     */
    private static int engineOffStreak = 0;
    /**
     * Fault codes already reported in this trip, plus a "BUILD" marker that shows the list has
     * been seeded from today's stored codes.
     */
    private static ArrayDeque<String> reportedDtcs = new ArrayDeque<>();
    /**
     * Vehicle IDs that already have a debug row, plus a "BUILD" marker. resetTripState does not
     * clear this list.
     */
    private static ArrayDeque<String> reportedLospIds = new ArrayDeque<>();
    /**
     * The state of the current averaging window. Samples are summed in groups of 10, and up to 30
     * group averages are queued before the window is saved.
     */
    private static int windowSampleCount = 0;
    private static String windowTripId = "";
    private static String windowTripDate = "";
    private static int windowAccelCount = 0;
    private static int windowDecelCount = 0;
    private static int windowSpeedSum = 0;
    private static int windowMafSum = 0;
    private static String windowStartLatitude = "";
    private static String windowStartLongitude = "";
    private static ArrayDeque<String> windowSpeeds = new ArrayDeque<>(30);
    private static ArrayDeque<String> windowMafs = new ArrayDeque<>(30);
    private static long lastEventTimeMillis = 0;
    private static long lastHandleTimeMillis = 0;

    public DriveInfoService() {
        super("DriveInfoService");
    }

    /**
     * Maps a speed to a level from 1 to 6: above 100 gives 6, 81 to 100 gives 5, down to 20 or
     * below (including negatives), which gives 1. For example, 85 gives 5. FCWS and LDWS treat a
     * change of level as a new situation.
     */
    private int speedLevel(int speed) {
        if (speed > 100) {
            return 6;
        } else if (speed > 80 && speed <= 100) {
            return 5;
        } else if (speed > 60 && speed <= 80) {
            return 4;
        } else if (speed > 40 && speed <= 60) {
            return 3;
        } else if (speed > 20 && speed <= 40) {
            return 2;
        } else {
            return 1;
        }
    }

    /**
     * Starts a new trip. driveRowId is set to -1, so the next flush inserts a fresh row.
     * lastSampleTime is set to 0, so the next sample skips the gap check. The GPS point and DTC
     * list are cleared. tripId, the window trip fields, the FCWS/LDWS suppression state,
     * prevEngineRunning and the LOSP list are kept.
     */
    public static void resetTripState() {
        driveRowId = -1;
        engineOffStreak = 0;
        lastSampleTime = 0;
        recentSpeeds.clear();
        reportedDtcs.clear();
        lastLatitude = 0.0;
        lastLongitude = 0.0;
        resetDriveCounters();
        windowSpeeds.clear();
        windowMafs.clear();
        windowSampleCount = 0;
        windowAccelCount = 0;
        windowDecelCount = 0;
        windowSpeedSum = 0;
        windowMafSum = 0;
    }

    /**
     * Saves a type-1 event only when the vehicle has moved more than 500 m from the last saved
     * point, or when the forced-save flag is set. The first fix after a reset is only stored,
     * unless the save is forced. A forced save with no earlier point measures from (0,0), and the
     * row is written anyway.
     */
    private void handleGps(Intent intent) {
        boolean timedOut = intent.getBooleanExtra("extra.gps.forcedsave", false);
        String uniqueId = intent.getStringExtra("extra.vehicle.unique_id");
        double latitude = intent.getDoubleExtra("extra.gps.latitude", 0.0);
        double longitude = intent.getDoubleExtra("extra.gps.longitude", 0.0);
        int speed = intent.getIntExtra("extra.speed", 0);
        boolean engineRunning = intent.getBooleanExtra("extra.obd.run", true);
        ObdPacket obdPacket = (ObdPacket) intent.getSerializableExtra("extra.obd.data");
        if (timedOut || (lastLatitude != 0.0 && lastLongitude != 0.0)) {
            Location lastLocation = new Location("");
            lastLocation.setLatitude(lastLatitude);
            lastLocation.setLongitude(lastLongitude);
            Location currentLocation = new Location("");
            currentLocation.setLatitude(latitude);
            currentLocation.setLongitude(longitude);
            if (lastLocation.distanceTo(currentLocation) > 500.0f || timedOut) {
                lastLatitude = latitude;
                lastLongitude = longitude;
                // The saved point becomes the reference for the next 500 m test.
                DriveDatabaseManager.getInstance().insertDriveEvent(uniqueId, 1, speed,
                        2, latitude, longitude, 0.0f, 0, 0, "",
                        engineRunning ? 1 : 0, obdPacket != null ? obdPacket.getEncodedData() : "");
            }
        } else {
            lastLatitude = latitude;
            lastLongitude = longitude;
        }
    }

    /**
     * Joins each deque into a comma-separated string. pop drains each deque from the head, so the
     * values keep the order in which they were added. For example, speeds [45, 50] become "45,50".
     * Nothing is written unless both deques hold values.
     */
    private void saveWindow(String tripId, String tripDate, String uniqueId, String startLatitude,
                            String startLongitude, int accelCount, int decelCount,
                            ArrayDeque<String> speeds, ArrayDeque<String> mafs) {
        StringBuilder speedBuilder = new StringBuilder();
        StringBuilder mafBuilder = new StringBuilder();
        int speedSize;
        if (speeds.size() > 0 && mafs.size() > 0) {
            speedSize = speeds.size();
            for (int i = 0; i < speedSize; i++) {
                speedBuilder.append(speeds.pop());
                if (i < speedSize - 1) {
                    speedBuilder.append(",");
                }
            }
            int mafSize = mafs.size();
            for (int i = 0; i < mafSize; i++) {
                mafBuilder.append(mafs.pop());
                if (i < mafSize - 1) {
                    mafBuilder.append(",");
                }
            }
            DriveDatabaseManager.getInstance().insertServerDrive(tripId, tripDate, uniqueId,
                    startLatitude, startLongitude, accelCount, decelCount, speedBuilder.toString(), mafBuilder.toString());
        }
    }

    /**
     * Clears the 50-sample block aggregates. Because sampleCounter returns to 0, the next sample
     * counts as the first of a new block and takes a fresh tripId.
     */
    private static void resetDriveCounters() {
        distance = 0.0f;
        nonZeroSpeedCount = 0;
        fuelConsumption = 0.0f;
        speedSum = 0;
        maxSpeed = 0;
        accelerationCount = 0;
        decelerationCount = 0;
        speedAbove100Count = 0;
        speed80To100Count = 0;
        speed60To80Count = 0;
        speed1To60Count = 0;
        speedIdleCount = 0;
        sampleCounter = 0;
    }

    /**
     * Writes a type-4 event for every e-call intent, with no suppression of repeats.
     */
    private void handleEcall(Intent intent) {
        String uniqueId = intent.getStringExtra("extra.vehicle.unique_id");
        double latitude = intent.getDoubleExtra("extra.gps.latitude", 0.0);
        double longitude = intent.getDoubleExtra("extra.gps.longitude", 0.0);
        int speed = intent.getIntExtra("extra.speed", 0);
        boolean engineRunning = intent.getBooleanExtra("extra.obd.run", true);
        ObdPacket obdPacket = (ObdPacket) intent.getSerializableExtra("extra.obd.data");
        // With the engine running, the value written is the packet's speed; without a packet it is
        // the speed extra.
        DriveDatabaseManager.getInstance().insertDriveEvent(uniqueId, 4,
                engineRunning && obdPacket != null ? obdPacket.getSpeed() : speed, engineRunning ? 1 : 2,
                latitude, longitude, 0.0f, 0, 0, "", engineRunning ? 1 : 0,
                obdPacket != null ? obdPacket.getEncodedData() : "");
    }

    /**
     * Maps FCWS events 7, 8 and 9 to levels 1, 2 and 3; any other value maps to 0. A type-2 row is
     * written when the speed level or event level changes, or when more than 2000 ms have passed
     * since the previous FCWS intent. lastFcwsTime is updated on every intent, so an unchanged
     * event arriving at least every 2 s writes no further rows. TTC is floored to one decimal, for
     * example 2.37 becomes 2.3.
     */
    private void handleFcws(Intent intent) {
        String uniqueId = intent.getStringExtra("extra.vehicle.unique_id");
        double latitude = intent.getDoubleExtra("extra.gps.latitude", 0.0);
        double longitude = intent.getDoubleExtra("extra.gps.longitude", 0.0);
        int speed = intent.getIntExtra("extra.speed", 0);
        boolean engineRunning = intent.getBooleanExtra("extra.obd.run", true);
        ObdPacket obdPacket = (ObdPacket) intent.getSerializableExtra("extra.obd.data");
        int fcwsEvent = intent.getIntExtra("extra.vision.fcws.event", 0);
        float ttc = intent.getFloatExtra("extra.vision.ttc", 0.0f);
        long currentTimeMillis = System.currentTimeMillis();
        int eventLevel;
        switch (fcwsEvent) {
            case 7:
                eventLevel = 1;
                break;
            case 8:
                eventLevel = 2;
                break;
            case 9:
                eventLevel = 3;
                break;
            default:
                eventLevel = 0;
                break;
        }
        int currentSpeedLevel = speedLevel(speed);
        if (lastSpeedLevel != currentSpeedLevel || lastFcwsEvent != eventLevel
                || currentTimeMillis - lastFcwsTime > 2000) {
            DriveDatabaseManager.getInstance().insertDriveEvent(uniqueId, 2, speed, engineRunning ? 1 : 2, latitude, longitude,
                    (float) (Math.floor(ttc * 10.0f) / 10.0), 0, 0, "",
                    engineRunning ? 1 : 0, obdPacket != null ? obdPacket.getEncodedData() : "");
        }
        lastSpeedLevel = currentSpeedLevel;
        lastFcwsEvent = eventLevel;
        lastFcwsTime = currentTimeMillis;
    }

    /**
     * Lane direction 1 or 2 is kept as is; any other value becomes 0. A warning is present when
     * the direction is 1 and the light setting is not 1, or the direction is 2 and the light
     * setting is not 2. For example, direction 1 with light setting 0 is a warning, and direction
     * 1 with light setting 1 is not. A row is written on any change of speed level, warning or
     * direction, or after more than 2000 ms since the previous LDWS intent.
     */
    private void handleLdws(Intent intent) {
        String uniqueId = intent.getStringExtra("extra.vehicle.unique_id");
        double latitude = intent.getDoubleExtra("extra.gps.latitude", 0.0);
        double longitude = intent.getDoubleExtra("extra.gps.longitude", 0.0);
        int speed = intent.getIntExtra("extra.speed", 0);
        boolean engineRunning = intent.getBooleanExtra("extra.obd.run", true);
        ObdPacket obdPacket = (ObdPacket) intent.getSerializableExtra("extra.obd.data");
        int lightSetting = intent.getIntExtra("extra.obd.light.direction", 0);
        long currentTimeMillis = System.currentTimeMillis();
        int ldwsDirection = intent.getIntExtra("extra.vision.ldws.direction", 0);
        int direction;
        switch (ldwsDirection) {
            case 1:
                direction = 1;
                break;
            case 2:
                direction = 2;
                break;
            default:
                direction = 0;
                break;
        }
        boolean warningPresent;
        if (lightSetting != 1 && direction == 1) {
            warningPresent = true;
        } else if (lightSetting != 2 && direction == 2) {
            warningPresent = true;
        } else {
            warningPresent = false;
        }
        int currentSpeedLevel = speedLevel(speed);
        if (lastLdwsSpeedLevel != currentSpeedLevel || lastLdwsWarning != warningPresent
                || lastLdwsDirection != direction || currentTimeMillis - lastLdwsTime > 2000) {
            DriveDatabaseManager.getInstance().insertDriveEvent(uniqueId, 3, speed,
                    engineRunning ? 1 : 2, latitude, longitude, 0.0f, direction, lightSetting, "",
                    engineRunning ? 1 : 0, obdPacket != null ? obdPacket.getEncodedData() : "");
        }
        lastLdwsSpeedLevel = currentSpeedLevel;
        lastLdwsTime = currentTimeMillis;
        lastLdwsWarning = warningPresent;
        lastLdwsDirection = direction;
    }

    /**
     * The packet extra is required here, because it is dereferenced without a check. Only samples
     * taken while the engine runs feed the trip statistics.
     */
    private void handleDriveInfo(Intent intent) {
        String uniqueId = intent.getStringExtra("extra.vehicle.unique_id");
        int fuelType = intent.getIntExtra("extra.vehicle.fuel_type", 1);
        ObdPacket obdPacket = (ObdPacket) intent.getSerializableExtra("extra.obd.data");
        double latitude = intent.getDoubleExtra("extra.gps.latitude", 0.0);
        double longitude = intent.getDoubleExtra("extra.gps.longitude", 0.0);
        int speed = obdPacket.getSpeed();
        // The static engine state is recomputed from every packet and compared with
        // prevEngineRunning below.
        engineRunning = obdPacket.getStartStopFlag() == 1;
        // With firmware version 7 or less, a packet reporting running with zero events and a gear
        // position other than "D" adds to a streak. The first ten such packets only count. From the
        // eleventh on, the engine is treated as off. Any other packet resets the streak.
        if (obdPacket.getFirmwareVersion() <= 7) {
            if (engineRunning && obdPacket.getEventCount() == 0 && !"D".equals(obdPacket.getGearPosition())) {
                if (engineOffStreak < 10) {
                    engineOffStreak++;
                } else {
                    engineRunning = false;
                }
            } else {
                engineOffStreak = 0;
            }
        }
        // Both on and off transitions clear the trip state and log one type-1 event carrying speed.
        boolean engineToggle = false;
        if (engineRunning && !prevEngineRunning) {
            resetTripState();
            engineToggle = true;
            Log.d(TAG, "Engine On");
        } else if (!engineRunning && prevEngineRunning) {
            resetTripState();
            Log.d(TAG, "Engine Off");
            engineToggle = true;
        }
        if (engineToggle) {
            // This engine toggle row passes fixed flag values of 2 and 1, whatever the packet
            // says.
            DriveDatabaseManager.getInstance().insertDriveEvent(uniqueId, 1, speed, 2,
                    latitude, longitude, 0.0f, 0, 0, "", 1, "");
        }
        if (engineRunning) {
            long sampleTime = System.currentTimeMillis();
            long timeDiff = sampleTime - lastSampleTime;
            // A first sample, where lastSampleTime is 0, skips the gap check. A gap of more than 3
            // minutes starts a whole new trip. A gap of more than 2 s drops the unflushed block,
            // the speed history and the current window, but keeps the same drive row.
            if (lastSampleTime != 0) {
                if (timeDiff > 180000) {
                    resetTripState();
                } else if (timeDiff > 2000) {
                    resetDriveCounters();
                    recentSpeeds.clear();
                    windowSpeeds.clear();
                    windowMafs.clear();
                    windowSampleCount = 0;
                    windowAccelCount = 0;
                    windowDecelCount = 0;
                    windowSpeedSum = 0;
                    windowMafSum = 0;
                }
            }
            // These bands are counted on the speed value: above 100, 81 to 100, 61 to 80, 1 to 60,
            // and 0 or below.
            if (speed > 100) {
                speedAbove100Count++;
            } else if (speed > 80 && speed <= 100) {
                speed80To100Count++;
            } else if (speed > 60 && speed <= 80) {
                speed60To80Count++;
            } else if (speed > 0 && speed <= 60) {
                speed1To60Count++;
            } else {
                speedIdleCount++;
            }
            // Each sample adds speed/36000, e.g. 72 adds 0.002.
            distance += speed / 36000.0f;
            // Adds this sample's fuel from the packet for the vehicle's fuel type, which defaults
            // to 1.
            fuelConsumption += obdPacket.calcFuelConsumption(fuelType);
            // Zero speeds are left out of the average, so stopped time does not pull it down.
            if (speed != 0) {
                speedSum += speed;
                nonZeroSpeedCount++;
            }
            if (maxSpeed < speed) {
                maxSpeed = speed;
            }
            // Scans the history from oldest to newest and stops at the first speed that differs by
            // 11 or more. For example, with history [50, 55] and speed 62, 62 ≥ 61 counts as one
            // acceleration.
            boolean accelDecelDetected = false;
            for (int recent : recentSpeeds) {
                if (speed >= recent + 11) {
                    accelDecelDetected = true;
                    accelerationCount++;
                    windowAccelCount++;
                    break;
                } else if (speed + 11 <= recent) {
                    accelDecelDetected = true;
                    decelerationCount++;
                    windowDecelCount++;
                    break;
                }
            }
            // Clearing the history after a detection stops the same change being counted again on
            // the next samples. Otherwise the history is capped at 10 by dropping the oldest
            // speed.
            if (accelDecelDetected) {
                recentSpeeds.clear();
            } else if (recentSpeeds.size() == 10) {
                recentSpeeds.removeFirst();
            }
            recentSpeeds.addLast(speed);
            windowSpeedSum += speed;
            windowMafSum += obdPacket.getMaf();
            windowSampleCount++;
            // Every 10 samples, the integer averages of the speed and the MAF are queued,
            // e.g. a sum of 455 gives "45". At 30 queued averages (300 samples) the window is
            // saved and restarted.
            if (windowSampleCount >= 10) {
                windowSpeeds.addLast(String.valueOf(windowSpeedSum / 10));
                windowMafs.addLast(String.valueOf(windowMafSum / 10));
                windowSampleCount = 0;
                windowSpeedSum = 0;
                windowMafSum = 0;
                if (windowSpeeds.size() == 30) {
                    saveWindow(windowTripId, windowTripDate, uniqueId, windowStartLatitude, windowStartLongitude, windowAccelCount, windowDecelCount, windowSpeeds, windowMafs);
                    windowAccelCount = 0;
                    windowDecelCount = 0;
                    windowSpeeds.clear();
                    windowMafs.clear();
                }
            } else if (windowSampleCount == 1 && windowSpeeds.size() == 0) {
                windowTripId = DriveDatabaseManager.getInstance().getCurrentTimestamp();
                windowTripDate = DriveDatabaseManager.getInstance().getCurrentLocalTime();
                windowStartLatitude = String.valueOf(Math.floor(latitude * 1000000.0) / 1000000.0);
                windowStartLongitude = String.valueOf(Math.floor(longitude * 1000000.0) / 1000000.0);
            } else if ("0.0".equals(windowStartLatitude)) {
                windowStartLatitude = String.valueOf(Math.floor(latitude * 1000000.0) / 1000000.0);
                windowStartLongitude = String.valueOf(Math.floor(longitude * 1000000.0) / 1000000.0);
            }
            // Every 50th sample replaces speedSum with the average over non-zero samples, for
            // example 2400 over 40 samples gives 60, and writes the block. If the insert fails
            // with -1, driveRowId stays -1 and the next block tries to insert again. The counters
            // are cleared after each write, so each write carries only that block's values.
            sampleCounter++;
            if (sampleCounter >= 50) {
                sampleCounter = 0;
                if (nonZeroSpeedCount > 0) {
                    speedSum /= nonZeroSpeedCount;
                } else {
                    speedSum = 0;
                }
                if (driveRowId == -1) {
                    long result = DriveDatabaseManager.getInstance().insertDrive(tripId, tripDate, distance, fuelConsumption, speedSum, maxSpeed, accelerationCount, decelerationCount, speedAbove100Count, speed80To100Count, speed60To80Count, speed1To60Count, speedIdleCount);
                    if (result != -1) {
                        // The new row's ID is read back as the latest _id in drive_table.
                        driveRowId = DriveDatabaseManager.getInstance().getLatestInt("drive_table", "_id");
                    }
                } else {
                    DriveDatabaseManager.getInstance().updateDriveRecord(driveRowId, distance, fuelConsumption, speedSum, maxSpeed, accelerationCount, decelerationCount, speedAbove100Count, speed80To100Count, speed60To80Count, speed1To60Count, speedIdleCount);
                }
                resetDriveCounters();
            } else if (sampleCounter == 1) {
                tripId = DriveDatabaseManager.getInstance().getCurrentTimestamp();
                tripDate = DriveDatabaseManager.getInstance().getCurrentLocalTime();
            }
            // Set only while the engine runs, so time spent with the engine off never counts as a
            // sample gap.
            lastSampleTime = sampleTime;
            String dtcCode = obdPacket.getDtcCode();
            if (dtcCode != null) {
                // Seeded once per trip with today's stored codes, so a code already saved today is
                // not reported again.
                if (reportedDtcs.size() == 0) {
                    reportedDtcs.addLast("BUILD");
                    for (DriveRecord record : DriveDatabaseManager.getInstance().getTodayDtcs()) {
                        reportedDtcs.addLast(record.getMemo());
                    }
                }
                if (!reportedDtcs.contains(dtcCode)) {
                    reportedDtcs.addLast(dtcCode);
                    DriveDatabaseManager.getInstance().insertDtc(uniqueId, dtcCode);
                    DriveDatabaseManager.getInstance().insertDriveEvent(uniqueId, 5, speed, 1,
                            latitude, longitude, 0.0f, 0, 0, dtcCode, 1, obdPacket.getEncodedData());
                    // The broadcast goes only to dynamically registered receivers.
                    Intent broadcast = new Intent("com.landazo.dassistance.action.dtc.detection");
                    broadcast.setFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
                    sendBroadcast(broadcast);
                }
            }
        }
        // Recorded last, so the next packet can detect an on or off change.
        prevEngineRunning = engineRunning;
    }

    /**
     * Writes at most one debug row for each vehicle ID while the static list lasts, skipping IDs
     * that already have stored debug rows. Intents without a packet or an ID are ignored.
     */
    private void handleObdLosp(Intent intent) {
        String uniqueId = intent.getStringExtra("extra.vehicle.unique_id");
        ObdPacket obdPacket = (ObdPacket) intent.getSerializableExtra("extra.obd.data");
        if (obdPacket != null) {
            if (uniqueId != null) {
                if (reportedLospIds.size() == 0) {
                    reportedLospIds.addLast("BUILD");
                    for (String id : DriveDatabaseManager.getInstance().getDebugVehicleIds()) {
                        reportedLospIds.addLast(id);
                    }
                }
                if (!reportedLospIds.contains(uniqueId)) {
                    reportedLospIds.addLast(uniqueId);
                    DriveDatabaseManager.getInstance().insertDebug(uniqueId, 6, obdPacket.getEncodedData());
                }
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs before dispatch, so the singleton is set before any handler calls getInstance.
        // Intents with other actions do nothing else.
        DriveDatabaseManager.initializeInstance(new DriveDatabaseHelper(getApplicationContext()));
        if ("com.landazo.dassistance.action.drive.info".equals(intent.getAction())) {
            handleDriveInfo(intent);
        } else if ("com.landazo.dassistance.action.drive.ldws".equals(intent.getAction())) {
            handleLdws(intent);
        } else if ("com.landazo.dassistance.action.drive.fcws".equals(intent.getAction())) {
            handleFcws(intent);
        } else if ("com.landazo.dassistance.action.drive.gps".equals(intent.getAction())) {
            handleGps(intent);
        } else if ("com.landazo.dassistance.action.drive.ecall".equals(intent.getAction())) {
            handleEcall(intent);
        } else if ("com.landazo.dassistance.action.drive.obd_losp".equals(intent.getAction())) {
            handleObdLosp(intent);
        }
    }
}
