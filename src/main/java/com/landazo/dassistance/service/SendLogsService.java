/*
 * Runs as a started Android service that, while the app is in the background and a network is
 * available, registers or refreshes the logged-in user with a server and then uploads drive, event
 * and debug records in that order. MessageHandler, on its own handler thread, drives each step as
 * a message. Jobs built there go into ProducerThread's pending list, move into the bounded
 * jobQueue, and run on the executor through ConsumerThread, which posts each reply back as
 * MESSAGE_PARSE_RESPONSE. After each accepted upload the last sent mark is written to the current
 * send row, and the chain ends by deleting older rows and calling stopService. Unless all three
 * done flags are set, stopService books another start five minutes later, and the static state
 * keeps a second start from beginning while a run is active.
 */
package com.landazo.dassistance.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.landazo.dassistance.application.SmartPhoneApplication;
import com.landazo.dassistance.database.DatabaseHelper;
import com.landazo.dassistance.database.DriveDatabaseHelper;
import com.landazo.dassistance.database.DatabaseManager;
import com.landazo.dassistance.database.DriveDatabaseManager;
import com.landazo.dassistance.database.DebugRecord;
import com.landazo.dassistance.database.DriveEvent;
import com.landazo.dassistance.database.DriveLog;
import com.landazo.dassistance.database.DriveSession;
import com.landazo.dassistance.database.UserInfo;
import com.landazo.dassistance.network.ApiEndpoints;
import com.landazo.dassistance.network.JsonPutTask;
import com.landazo.dassistance.network.LogUploadRequest;
import com.landazo.dassistance.network.RegisterUserRequest;
import com.landazo.dassistance.network.RetrieveUserRequest;
import com.landazo.dassistance.utility.CommonUtils;
import com.landazo.dassistance.utility.NetworkUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SendLogsService extends Service {
    private static final String TAG = SendLogsService.class.getSimpleName();

    /**
     * Message codes handled by MessageHandler; each step posts the next code to the same handler,
     * so the steps run one after another on the handler thread.
     */
    public final static int MESSAGE_LOGS_THREAD_START = 101;
    public final static int MESSAGE_CHECK_USER_REGISTER = 102;
    public final static int MESSAGE_DO_USER_REGISTER = 103;
    public final static int MESSAGE_DO_USER_RETRIEVE = 104;
    public final static int MESSAGE_DO_USER_MODIFY = 105;
    public final static int MESSAGE_PARSE_RESPONSE = 106;
    public final static int MESSAGE_SEND_DRIVE_LOGS = 107;
    public final static int MESSAGE_SEND_EVENT_LOGS = 108;
    public final static int MESSAGE_SEND_OBD_LOGS = 109;
    public final static int MESSAGE_DELETE_OLD_LOGS = 110;

    /**
     * Job ids carried in JobRequest and then in the result Bundle under "jobID", where they choose
     * which branch of MESSAGE_PARSE_RESPONSE reads the server reply.
     */
    private final static int JOB_ID_USER_REGISTER = 1;
    private final static int JOB_ID_USER_RETRIEVE = 2;
    private final static int JOB_ID_USER_MODIFY = 3;
    private final static int JOB_ID_SEND_DRIVE_LOG = 4;
    private final static int JOB_ID_SEND_EVENT_LOG = 5;
    private final static int JOB_ID_SEND_OBD_LOG = 6;

    /**
     * Run flag: 0 while a run is active, 1 when idle; onStartCommand starts a run only when it is
     * not 0, and onDestroy puts it back to 1.
     */
    public static int state = 1;
    /**
     * Created for each run in onStartCommand and shut down in onDestroy.
     */
    private ExecutorService executor;
    private HandlerThread handlerThread = null;
    private Handler handler = null;
    /**
     * Bounded to 10 entries: ProducerThread blocks in put while it is full, and ConsumerThread
     * blocks in take while it is empty.
     */
    private BlockingQueue<JobRequest> jobQueue = new LinkedBlockingQueue<>(10);
    private ConsumerThread consumerThread = null;
    private ProducerThread producerThread = null;
    /**
     * Latest send row, read again at the start of each send step; the upload response branches
     * write their marks to this row's id.
     */
    DriveSession currentSession;
    /**
     * Each flag is set only when its step finds nothing to send, or when no send row exists. A run
     * that uploads anything leaves that flag false, so stopService books another run.
     */
    private boolean driveDone = false;
    private boolean eventDone = false;
    private boolean obdDone = false;

    /**
     * Both accessors are static synchronized, so they share the class lock.
     */
    public static synchronized int getState() {
        return SendLogsService.state;
    }

    /**
     * Returns the line-one number the telephony service reports, or an empty string when it
     * reports none; the result goes into the register payload as mobileNumber.
     */
    public static String getPhoneNumber(Context context) {
        TelephonyManager telephonyManager =
                (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager.getLine1Number() != null) {
            return telephonyManager.getLine1Number();
        } else {
            return "";
        }
    }
    public static synchronized void setState(int state) {
        SendLogsService.state = state;
    }

    /**
     * Books a one-shot start of this service the given number of minutes from now, in wall-clock
     * RTC time, which does not wake a sleeping device; with minutes = 5 at 10:00 the alarm fires
     * at 10:05. Request code 0 with FLAG_UPDATE_CURRENT yields the same PendingIntent each time,
     * so AlarmManager.set replaces a retry already booked instead of adding a second one.
     */
    public static void scheduleRetry(Context context, int minutes) {
        final AlarmManager mgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, SendLogsService.class);
        PendingIntent sender = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.add(Calendar.MINUTE, minutes);
        mgr.set(AlarmManager.RTC, calendar.getTimeInMillis(), sender);
    }

    /**
     * Wraps one debug record in an upload payload and queues it as an OBD job. The record's extra
     * value travels in the JobRequest and is written to debug_table_send only after the server
     * replies success.
     */
    private void sendObdLog(DebugRecord debugRecord) {
        JSONObject json = null;
        try {
            json = new JSONObject();
            json.put("sid", DatabaseManager.getInstance().getRegisterId());
            json.put("item", "obdDebug");
            json.put("debugKind", String.valueOf(debugRecord.getDebugKind()));
            json.put("carId", debugRecord.getCarId());
            json.put("timeZone", debugRecord.getTimeZone());
            json.put("sendDate", DriveDatabaseManager.getInstance().getCurrentLocalTime());
            json.put("localTime", debugRecord.getLocalTime());
            // Data is split into the list by buildObdList.
            json.put("list", buildObdList(debugRecord));

        } catch (JSONException e) {
            e.printStackTrace();
            // a partially built payload is not sent
            json = null;

        } finally {
            if (json != null) {
                JobRequest request = new JobRequest();
                request.jobId = JOB_ID_SEND_OBD_LOG;
                request.task = new LogUploadRequest(json, ApiEndpoints.logsUrl);
                request.extra = debugRecord.getExtra();
                // The job is only added to the pending list here; ProducerThread moves it into
                // jobQueue on its next pass, up to 500 ms later.
                producerThread.enqueue(request);
            }
        }
    }

    /**
     * Sends a batch of events as one payload. carId and timeZone are read from the first event, so
     * the caller passes a non-empty list.
     */
    private void sendEventLog(ArrayList<DriveEvent> list) {
        JSONObject json = null;
        try {
            json = new JSONObject();
            json.put("sid", DatabaseManager.getInstance().getRegisterId());
            json.put("item", "event");
            json.put("carId", list.get(0).getCarId());
            json.put("timeZone", list.get(0).getTimeZone());
            json.put("sendDate", DriveDatabaseManager.getInstance().getCurrentLocalTime());
            json.put("list", buildEventList(list));

        } catch (JSONException e) {
            e.printStackTrace();
            // a partially built payload is not sent
            json = null;

        } finally {
            if (json != null) {
                JobRequest request = new JobRequest();
                request.jobId = JOB_ID_SEND_EVENT_LOG;
                request.task = new LogUploadRequest(json, ApiEndpoints.logsUrl);
                // The last event's utcTime becomes the job's extra. For a batch of three events,
                // the third one's utcTime is stored as event_table_send once the server accepts
                // the batch.
                request.extra = list.get(list.size() - 1).getUtcTime();
                producerThread.enqueue(request);
            }
        }
    }

    /**
     * Returns true only when the reply has a token. That token is stored as the register id of the
     * logged-in user, and a non-empty local device token is also flagged as registered. A reply
     * without a token, or a JSON failure, gives false, and the register branch then stops the
     * service.
     */
    private boolean saveToken(JSONObject json) {
        boolean result = false;
        try {
            if (json.has("token")) {
                UserInfo userInfo = DatabaseManager.getInstance().getLoginInfo();
                String userId = userInfo.getId();
                DatabaseManager.getInstance().updateRegisterId(userId, json.getString("token"));
                if (!"".equals(userInfo.getDeviceToken())) {
                    DatabaseManager.getInstance().updateRegDeviceToken(userId, true);
                }

                result = true;
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Returns the package versionCode as text, so 42 gives "42", or "0" when the package lookup
     * fails.
     */
    private String getAppVersion(Context context) {
        String version = "0";
        try {
            version = String.valueOf(context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0).versionCode);
        } catch (PackageManager.NameNotFoundException e) {
        }
        return version;
    }

    /**
     * A kind-6 record is sent as one element holding the whole data string. Other kinds are split
     * on dots, so "12.5.7" gives ["12","5","7"], and because StringTokenizer drops empty pieces,
     * "1..2" gives ["1","2"].
     */
    private JSONArray buildObdList(DebugRecord debugRecord) {
        JSONArray array = new JSONArray();
        if (debugRecord.getDebugKind() == 6) {
            array.put(debugRecord.getData());

        } else {
            StringTokenizer list = new StringTokenizer(debugRecord.getData(), ".");
            while (list.hasMoreElements()) {
                array.put(list.nextToken());
            }
        }

        return array;
    }

    /**
     * Builds one JSON object per event. Fields wrapped in String.valueOf are sent as strings and
     * the rest keep their own types. A JSONException stops the loop, and the events added so far
     * are returned.
     */
    private JSONArray buildEventList(ArrayList<DriveEvent> list) {
        JSONArray array = new JSONArray();
        try {
            for (DriveEvent event : list) {
                JSONObject json = new JSONObject();
                json.put("event", String.valueOf(event.getEvent()));
                json.put("utcTime", event.getUtcTime());
                json.put("localTime", event.getLocalTime());
                json.put("speed", String.valueOf(event.getSpeed()));
                json.put("speedKind", String.valueOf(event.getSpeedKind()));
                json.put("latitude", event.getLatitude());
                json.put("longitude", event.getLongitude());
                json.put("ttc", event.getTtc());
                json.put("ldwsDirection", String.valueOf(event.getLdwsDirection()));
                json.put("obdDirection", String.valueOf(event.getObdDirection()));
                json.put("troubleCode", event.getTroubleCode());
                json.put("obdStatus", String.valueOf(event.getObdStatus()));
                json.put("obdData", event.getObdData());
                array.put(json);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return array;
    }

    /**
     * Compares the user record returned by the server with this device and returns only the fields
     * that differ or are missing there: OS release, app versionCode, firmware version and device
     * token. A server osVersion "12" on a device with release "13" puts osVersion "13" into the
     * result. A reply without _id yields an empty object, which the retrieve branch treats as
     * nothing to change.
     */
    private JSONObject buildUserUpdate(JSONObject json) {
        JSONObject result = null;
        UserInfo userInfo = DatabaseManager.getInstance().getLoginInfo();
        try {
            result = new JSONObject();
            if (json.has("_id")) {
                if (json.has("osVersion")) {
                    if (!Build.VERSION.RELEASE.equals(json.getString("osVersion"))) {
                        result.put("osVersion", Build.VERSION.RELEASE);
                    }
                } else {
                    result.put("osVersion", Build.VERSION.RELEASE);
                }

                String appVersion = getAppVersion(getApplicationContext());
                if (json.has("appVersion")) {
                    if (!appVersion.equals(json.getString("appVersion"))) {
                        result.put("appVersion", appVersion);
                    }
                } else {
                    result.put("appVersion", appVersion);
                }

                String firmVersion = getFirmwareVersion();
                if (json.has("firmwareVersion")) {
                    if (!firmVersion.equals(json.getString("firmwareVersion"))) {
                        result.put("firmwareVersion", firmVersion);
                    }
                } else {
                    result.put("firmwareVersion", firmVersion);
                }

                // A missing server deviceToken is filled in only when the local token is
                // non-empty; a differing server value is replaced by the local token.
                if (json.has("deviceToken")) {
                    if (!userInfo.getDeviceToken().equals(json.getString("deviceToken"))) {
                        result.put("deviceToken", userInfo.getDeviceToken());
                    }
                } else {
                    if (!"".equals(userInfo.getDeviceToken())) {
                        result.put("deviceToken", userInfo.getDeviceToken());
                    }
                }

            } else {
                Log.e(TAG, "FAIL response JSON : "+ json.toString());

            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // result is created before any field is added, so even after a JSONException the caller
        // gets the fields put so far rather than null.
        return result;
    }

    /**
     * Same payload shape as the event upload, with item "drive". The last record's utcTime is
     * carried as extra and saved as drive_table_send after the server accepts the batch.
     */
    private void sendDriveLog(ArrayList<DriveLog> list) {
        JSONObject json = null;
        try {
            json = new JSONObject();
            json.put("sid", DatabaseManager.getInstance().getRegisterId());
            json.put("item", "drive");
            json.put("carId", list.get(0).getCarId());
            json.put("timeZone", list.get(0).getTimeZone());
            json.put("sendDate", DriveDatabaseManager.getInstance().getCurrentLocalTime());
            json.put("list", buildDriveList(list));

        } catch (JSONException e) {
            e.printStackTrace();
            // a partially built payload is not sent
            json = null;

        } finally {
            if (json != null) {
                JobRequest request = new JobRequest();
                request.jobId = JOB_ID_SEND_DRIVE_LOG;
                request.task = new LogUploadRequest(json, ApiEndpoints.logsUrl);
                request.extra = list.get(list.size() - 1).getUtcTime();
                producerThread.enqueue(request);
            }
        }
    }

    /**
     * One object per drive record; as in buildEventList, a JSONException ends the loop and the
     * partial array is returned.
     */
    private JSONArray buildDriveList(ArrayList<DriveLog> list) {
        JSONArray array = new JSONArray();
        try {
            for (DriveLog log : list ) {
                JSONObject json = new JSONObject();
                json.put("utcTime", log.getUtcTime());
                json.put("localTime", log.getLocalTime());
                json.put("latitude", log.getLatitude());
                json.put("longitude", log.getLongitude());
                json.put("accel", log.getAccel());
                json.put("decel", log.getDecel());
                json.put("speed", log.getSpeed());
                json.put("maf", log.getMaf());
                array.put(json);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return array;
    }

    /**
     * Returns null when no login info is stored or building fails, and MESSAGE_DO_USER_REGISTER
     * then stops the service. Device fields come from Build, the package, the OBD firmware
     * preference, the line-one number and the network country code.
     */
    private JSONObject buildUserRegisterData() {
        JSONObject json = null;
        UserInfo userInfo = DatabaseManager.getInstance().getLoginInfo();
        final TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (userInfo != null) {
            try {
                json = new JSONObject();
                json.put("socialType", userInfo.getSocialType());
                json.put("socialCode", userInfo.getSocialCode());
                json.put("email", userInfo.getEmail());
                json.put("firstName", userInfo.getFirstName());
                json.put("lastName", userInfo.getLastName());
                json.put("profileImage", userInfo.getPictureUrl());
                json.put("model", Build.MODEL);
                json.put("osVersion", Build.VERSION.RELEASE);
                json.put("appVersion", getAppVersion(getApplicationContext()));
                json.put("firmwareVersion", getFirmwareVersion());
                json.put("mobileNumber", getPhoneNumber(getApplicationContext()));
                json.put("location", tm.getNetworkCountryIso());
                // The device token is added only when it is non-empty.
                if (!"".equals(userInfo.getDeviceToken())) {
                    json.put("deviceToken", userInfo.getDeviceToken());
                }

            } catch (JSONException e) {
                e.printStackTrace();
                json = null;
            }
        }
        return json;
    }

    /**
     * Reads the stored OBD firmware version as an Integer, with 2 passed as the default, and
     * returns it as text.
     */
    private String getFirmwareVersion() {
        return String.valueOf((
                (Integer) CommonUtils.getPreference(getApplicationContext(),
                        "SharPrefKey.settings.firm.obdversion", 2)).intValue());
    }

    /**
     * First upload step. It re-reads the send row and sends every drive record since the row's
     * drive date as one batch. With no records it marks drives done and posts the event step at
     * once. When no send row exists, all three flags are set, so stopService books no retry.
     */
    private void sendDriveLogs() {
        // The foreground check runs again at each step, so a run started in the background stops
        // once the app is opened, and books a retry because the flags are not all set.
        if (SmartPhoneApplication.getInstance().isInForeground()) {
            stopService();
            return;
        }

        currentSession = DriveDatabaseManager.getInstance().getLatestSend();
        if (currentSession == null) {
            driveDone = true;
            eventDone = true;
            obdDone = true;
            stopService();
            return;
        }

        ArrayList<DriveLog> list = DriveDatabaseManager.getInstance().getServerDrivesSince(
                currentSession.getDriveDate());
        if (list.size() > 0) {
            sendDriveLog(list);
        } else {
            driveDone = true;
            handler.sendMessage(Message.obtain(handler, MESSAGE_SEND_EVENT_LOGS));
        }
    }

    /**
     * Same pattern as sendDriveLogs, for events after the row's event date; with none left it
     * moves on to the OBD step.
     */
    private void sendEventLogs() {
        if (SmartPhoneApplication.getInstance().isInForeground()) {
            stopService();
            return;
        }

        currentSession = DriveDatabaseManager.getInstance().getLatestSend();
        if (currentSession == null) {
            driveDone = true;
            eventDone = true;
            obdDone = true;
            stopService();
            return;
        }

        ArrayList<DriveEvent> list = DriveDatabaseManager.getInstance().getDriveEventsSince(
                currentSession.getEventDate());
        if (list.size() > 0) {
            sendEventLog(list);
        } else {
            eventDone = true;
            handler.sendMessage(Message.obtain(handler, MESSAGE_SEND_OBD_LOGS));
        }
    }

    /**
     * Sends at most one debug record per run, the one getDebugSince returns for the row's debug
     * date. When none is returned it marks OBD done and goes on to deletion.
     */
    private void sendObdLogs() {
        if (SmartPhoneApplication.getInstance().isInForeground()) {
            stopService();
            return;
        }

        currentSession = DriveDatabaseManager.getInstance().getLatestSend();
        if (currentSession == null) {
            driveDone = true;
            eventDone = true;
            obdDone = true;
            stopService();
            return;
        }

        DebugRecord debugRecord = DriveDatabaseManager.getInstance().getDebugSince(
                currentSession.getDebugDate());
        if (debugRecord != null) {
            sendObdLog(debugRecord);
        } else {
            obdDone = true;
            handler.sendMessage(Message.obtain(handler, MESSAGE_DELETE_OLD_LOGS));
        }
    }

    /**
     * True only when every source was found empty in this run. A run that uploaded a drive batch
     * leaves driveDone false and so gets a retry.
     */
    private boolean isAllDone() {
        return driveDone && eventDone && obdDone;
    }

    /**
     * Ends the run from any branch. Unless all three sources were found empty, another start is
     * booked five minutes later; a foreground or offline start books it too, since the flags are
     * still false then. stopSelf then leads to onDestroy.
     */
    public void stopService() {
        Log.d(TAG, "stopSendLogService");
        if (!isAllDone()) {
            Log.d(TAG, "retry next time!!!");
            scheduleRetry(getApplicationContext(), 5);
        }
        stopSelf();
    }

    /**
     * Binding is refused; the service runs only through start requests, including the retry alarm.
     */
    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not support Bind");
    }

    @Override
    public void onCreate() {
        Log.i(TAG, "onCreate()");
        super.onCreate();
    }

    /**
     * Tears down in order: cancels queued executor tasks and interrupts running ones, interrupts
     * the producer and consumer, drops pending handler messages and ends the handler thread's
     * looper. setState(1) comes last, so the next onStartCommand can begin a new run.
     */
    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy()");
        super.onDestroy();

        if (executor != null) {
            // shutdownNow returns the tasks that never started; their count is only logged.
            List<Runnable> runnableList = executor.shutdownNow();
            Log.i(TAG, "canceled runnable num : " + runnableList.size());
            executor = null;
        }
        if (producerThread != null) {
            producerThread.cancel();
            producerThread = null;
        }
        if (consumerThread != null) {
            consumerThread.cancel();
            consumerThread = null;
        }
        if (handler != null) {
            // Passing null removes every pending message and callback, so no queued step runs
            // after teardown.
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        if (handlerThread != null) {
            // quit ends the looper, so handleMessage is not called again, and interrupt also wakes
            // the thread if it is blocked.
            handlerThread.quit();
            handlerThread.interrupt();
            handlerThread = null;
        }
        setState(1);
    }

    /**
     * Starts a run only when the app is in the background and no run is active. With a connection
     * it builds the executor, the handler thread and its MessageHandler, opens both databases and
     * posts MESSAGE_LOGS_THREAD_START; without one it stops at once.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "onStartCommand");

        if (SmartPhoneApplication.getInstance().isInForeground()) {
            stopService();
            return START_NOT_STICKY;
        }

        if (getState() != 0) {
            // Marking the run active before any work means a second start arriving meanwhile only
            // returns START_NOT_STICKY.
            setState(0);

            if( NetworkUtil.getConnectivityStatus(getApplicationContext())
                    != NetworkUtil.TYPE_NOT_CONNECTED) {
                // Ten pool threads are created, though the consumer waits on each task before
                // submitting the next.
                executor = Executors.newFixedThreadPool(10, new ExecutorsThreadFactory());
                handlerThread = new HandlerThread("LogsServiceThread");
                handlerThread.start();
                handler = new MessageHandler(handlerThread.getLooper());

                // Both database managers are initialised before the first message is posted,
                // because every step reads them through getInstance.
                DatabaseManager.initializeInstance(new DatabaseHelper(getApplicationContext()));
                DriveDatabaseManager.initializeInstance(new DriveDatabaseHelper(getApplicationContext()));

                // On a first run with no send row, one is inserted with an early date, so the send
                // steps find a row and query from that date.
                currentSession = DriveDatabaseManager.getInstance().getLatestSend();
                if (currentSession == null) {
                    DriveDatabaseManager.getInstance().insertSendRow("1900-01-01 00:00:00");
                }

                handler.sendMessage(Message.obtain(handler, MESSAGE_LOGS_THREAD_START));

            } else {
                stopService();

            }
        }

        // START_NOT_STICKY keeps the system from recreating the service after it is killed; later
        // runs come from scheduleRetry.
        return START_NOT_STICKY;
    }

    /**
     * Feeds the bounded jobQueue from an unbounded pending list, so enqueue calls from the handler
     * thread never block. Each pass moves at most one job and then sleeps 500 ms, so three jobs
     * queued together reach jobQueue at about 0, 500 and 1000 ms.
     */
    public class ProducerThread extends Thread {

        /**
         * Vector's methods are synchronized, so enqueue on the handler thread and removal on this
         * thread can overlap.
         */
        Vector<JobRequest> pending;
        Handler handler;

        ProducerThread(Handler handler) {
            super("ServerProducerThread");
            this.handler = handler;
            this.pending = new Vector<>();
        }

        public void cancel() {
            interrupt();
        }

        public void enqueue(JobRequest request) {
            pending.addElement(request);
        }

        public void run() {
            try {
                while (!Thread.currentThread().isInterrupted()) {
                    try {
                        if (pending.size() > 0) {
                            // The job is removed from pending only after put returns; put blocks
                            // while jobQueue holds 10 jobs.
                            SendLogsService.this.jobQueue.put(pending.firstElement());
                            pending.remove(0);
                        }

                    } catch (InterruptedException | NoSuchElementException e) {
                        e.printStackTrace();
                    }

                    // wait for another task
                    Thread.sleep(500);
                }

            } catch (InterruptedException ie) {

            }
        }
    }

    /**
     * Takes each job from jobQueue, runs its task on the executor and waits for the reply before
     * taking the next, so jobs run one at a time in queue order. Each reply goes back to the
     * handler thread as MESSAGE_PARSE_RESPONSE, with jobID, extra and either response or exception
     * in the Bundle.
     */
    public class ConsumerThread extends Thread {

        Handler handler;

        ConsumerThread(Handler handler) {
            super("ServerConsumerThread");
            this.handler = handler;
        }

        public void cancel() {
            interrupt();
        }

        public void run() {
            try {
                while (!Thread.currentThread().isInterrupted()) {
                    // take blocks until a job arrives; an interrupt from cancel here ends the
                    // thread through the outer catch.
                    JobRequest request = SendLogsService.this.jobQueue.take();
                    Future<JSONObject> responseJSON = executor.submit(request.task);
                    Message msg = Message.obtain(handler, MESSAGE_PARSE_RESPONSE);
                    Bundle bundle = new Bundle();
                    bundle.putInt("jobID", request.jobId);
                    bundle.putString("extra", request.extra);
                    try {
                        JSONObject result = responseJSON.get();
                        // A null reply becomes an empty string, which fails JSON parsing in every
                        // response branch and so stops the service.
                        String responseStr = "";
                        if (result != null) {
                            responseStr = result.toString();
                        }
                        bundle.putString("response", responseStr);
                    } catch (InterruptedException | ExecutionException e) {
                        e.printStackTrace();
                        // An interrupt is kept, so the sleep below ends the loop.
                        if (e instanceof InterruptedException) Thread.currentThread().interrupt();
                        // When an exception is stored, no response key is put, so the branches
                        // that read only response get null and stop.
                        bundle.putSerializable("exception", e);
                    }
                    msg.setData(bundle);
                    handler.sendMessage(msg);
                    Thread.sleep(500);
                }
            } catch (InterruptedException ie) {
            }
        }
    }

    /**
     * Runs every step on the handler thread's looper, so the done flags are only set from this one
     * thread.
     */
    public class MessageHandler extends Handler {
        MessageHandler(Looper looper) {
            super(looper);
        }

        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_LOGS_THREAD_START:
                {
                    Log.i(TAG, "MESSAGE_LOGS_THREAD_START");

                    // Both worker threads run until onDestroy interrupts them.
                    consumerThread = new ConsumerThread(this);
                    consumerThread.start();

                    producerThread = new ProducerThread(this);
                    producerThread.start();

                    sendMessage(Message.obtain(this, MESSAGE_CHECK_USER_REGISTER));
                    break;
                }

                case MESSAGE_CHECK_USER_REGISTER:
                {
                    Log.i(TAG, "MESSAGE_CHECK_USER_REGISTER");

                    // With a register id the user record is fetched; without one a registration is
                    // sent; with no login info the run ends.
                    if (DatabaseManager.getInstance().hasLoginInfo()) {
                        if (DatabaseManager.getInstance().hasRegisterId()) {
                            sendMessage(Message.obtain(this, MESSAGE_DO_USER_RETRIEVE));
                        } else {
                            sendMessage(Message.obtain(this, MESSAGE_DO_USER_REGISTER));
                        }

                    } else {
                        Log.e(TAG, "Login info not exist. finish");
                        stopService();
                    }
                    break;
                }

                case MESSAGE_DO_USER_REGISTER:
                {
                    Log.i(TAG, "MESSAGE_DO_USER_REGISTER");
                    JSONObject json = buildUserRegisterData();
                    if (json != null) {
                        JobRequest request = new JobRequest();
                        request.jobId = JOB_ID_USER_REGISTER;
                        request.task = new RegisterUserRequest(json, ApiEndpoints.usersUrl);
                        producerThread.enqueue(request);
                    } else {
                        Log.e(TAG, "makeUserRegisterData failed. finish");
                        stopService();
                    }
                    break;
                }

                case MESSAGE_DO_USER_RETRIEVE:
                {
                    Log.i(TAG, "MESSAGE_DO_USER_RETRIEVE");

                    JobRequest request = new JobRequest();
                    request.jobId = JOB_ID_USER_RETRIEVE;
                    request.task = new RetrieveUserRequest(
                            DatabaseManager.getInstance().getRegisterId(), ApiEndpoints.userUrl);
                    producerThread.enqueue(request);
                    break;
                }

                case MESSAGE_DO_USER_MODIFY:
                {
                    Log.i(TAG, "MESSAGE_DO_USER_MODIFY");

                    // The JSON arrives as text under "json", put there by the retrieve branch, and
                    // is parsed again here.
                    Bundle bundle = msg.getData();
                    try {
                        JSONObject json = new JSONObject(bundle.getString("json"));

                        JobRequest request = new JobRequest();
                        request.jobId = JOB_ID_USER_MODIFY;
                        // The change set is sent with the register id to the user detail endpoint.
                        request.task = new JsonPutTask(json, DatabaseManager.getInstance().getRegisterId(),
                                ApiEndpoints.userDetailUrl);
                        producerThread.enqueue(request);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                }

                case MESSAGE_PARSE_RESPONSE:
                {
                    Log.i(TAG, "MESSAGE_PARSE_RESPONSE");

                    JSONObject json;
                    Bundle bundle = msg.getData();
                    // newMsg is sent only by branches that continue the chain, each setting its
                    // own what.
                    Message newMsg = Message.obtain(this);
                    switch (bundle.getInt("jobID")) {
                        case JOB_ID_USER_REGISTER:
                        {
                            Log.i(TAG, "JOB_ID_USER_REGISTER");

                            // A failed task leaves an exception in the bundle. Any failure or
                            // non-success reply ends the run here, and a reply without a token
                            // also stops it through saveToken's false result.
                            Exception exception = (Exception)bundle.getSerializable("exception");
                            if (exception != null) {
                                Log.e(TAG, "Error"  + exception.getMessage());
                                stopService();

                            } else {
                                String responseStr = bundle.getString("response");
                                if (responseStr != null) {
                                    try {
                                        json = new JSONObject(responseStr);
                                        String result = json.getString("result");
                                        if ("success".equals(result)) {
                                            Log.i(TAG, "register success");
                                            if (saveToken(json)) {
                                                Log.i(TAG, "get token success");
                                                newMsg.what = MESSAGE_SEND_DRIVE_LOGS;
                                                sendMessage(newMsg);

                                            } else {
                                                stopService();
                                            }

                                        } else {
                                            Log.e(TAG, "register fail : " + responseStr);
                                            stopService();
                                        }

                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        stopService();
                                    }

                                } else {
                                    Log.e(TAG, "response is null");
                                    stopService();
                                }
                            }
                            break;
                        }

                        case JOB_ID_USER_RETRIEVE:
                        {
                            Log.i(TAG, "JOB_ID_USER_RETRIEVE");

                            Exception exception = (Exception)bundle.getSerializable("exception");
                            if (exception != null) {
                                Log.e(TAG, "Error"  + exception.getMessage());
                                stopService();

                            } else {
                                String responseStr = bundle.getString("response");
                                if (responseStr != null) {
                                    try {
                                        json = new JSONObject(responseStr);
                                        String result = json.getString("result");
                                        if ("success".equals(result)) {
                                            Log.i(TAG, "retrieve success");
                                            // A non-empty change set is passed on as text for
                                            // MESSAGE_DO_USER_MODIFY. An empty one, as when every
                                            // field already matches, skips straight to the drive
                                            // upload.
                                            JSONObject newJSON = buildUserUpdate(json);
                                            if (newJSON != null && newJSON.length() > 0) {
                                                bundle = new Bundle();
                                                newMsg.what = MESSAGE_DO_USER_MODIFY;
                                                // The String is stored with putSerializable, and
                                                // getString in the modify step reads it back because
                                                // the stored object is a String.
                                                bundle.putSerializable("json", newJSON.toString());
                                                newMsg.setData(bundle);

                                            } else {
                                                newMsg.what = MESSAGE_SEND_DRIVE_LOGS;

                                            }
                                            sendMessage(newMsg);

                                        } else {
                                            // A non-success retrieve falls back to registering the
                                            // user again instead of stopping.
                                            Log.w(TAG, "retrieve fail : " + responseStr);
                                            newMsg.what = MESSAGE_DO_USER_REGISTER;
                                            sendMessage(newMsg);
                                        }

                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        stopService();
                                    }

                                } else {
                                    Log.e(TAG, "response is null");
                                    stopService();
                                }
                            }
                            break;
                        }

                        case JOB_ID_USER_MODIFY:
                        {
                            Log.i(TAG, "JOB_ID_USER_MODIFY");

                            // This branch does not read the exception; a failed task leaves
                            // response null, and the run ends below.
                            String responseStr = bundle.getString("response");
                            if (responseStr != null) {
                                try {
                                    json = new JSONObject(responseStr);
                                    String result = json.getString("result");
                                    if ("success".equals(result)) {
                                        Log.i(TAG, "modify success");
                                        newMsg.what = MESSAGE_SEND_DRIVE_LOGS;
                                        sendMessage(newMsg);

                                    } else {
                                        Log.e(TAG, "modify fail : " + responseStr);
                                        stopService();
                                    }

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    stopService();
                                }

                            } else {
                                Log.e(TAG, "response is null");
                                stopService();

                            }
                            break;
                        }

                        case JOB_ID_SEND_DRIVE_LOG:
                        {
                            Log.i(TAG, "JOB_ID_SEND_DRIVE_LOG");

                            String responseStr = bundle.getString("response");
                            if (responseStr != null) {
                                try {
                                    json = new JSONObject(responseStr);
                                    String result = json.getString("result");
                                    if ("success".equals(result)) {
                                        Log.i(TAG, "send drive_log success");
                                        // Writes the batch's last utcTime, carried as extra, into
                                        // drive_table_send of the current send row. This happens
                                        // only after a success reply, so the stored mark advances
                                        // only for batches the server accepted.
                                        DriveDatabaseManager.getInstance().updateSendColumn(
                                                currentSession.getId(),
                                                "drive_table_send", bundle.getString("extra"));
                                        // Success moves on to events, not back to drives, so a run
                                        // sends one drive batch. Further batches wait for the
                                        // retry that stopService books, because driveDone stays
                                        // false.
                                        newMsg.what = MESSAGE_SEND_EVENT_LOGS;
                                        sendMessage(newMsg);

                                    } else {
                                        Log.e(TAG, "send drive_log fail : " + responseStr);
                                        stopService();
                                    }

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    stopService();
                                }

                            } else {
                                Log.e(TAG, "response is null");
                                stopService();

                            }
                            break;
                        }

                        case JOB_ID_SEND_EVENT_LOG:
                        {
                            Log.i(TAG, "JOB_ID_SEND_EVENT_LOG");

                            String responseStr = bundle.getString("response");
                            if (responseStr != null) {
                                try {
                                    json = new JSONObject(responseStr);
                                    String result = json.getString("result");
                                    if ("success".equals(result)) {
                                        Log.i(TAG, "send event_log success");
                                        // Same rule for events: the last event's utcTime goes into
                                        // event_table_send only after the server accepts the
                                        // batch.
                                        DriveDatabaseManager.getInstance().updateSendColumn(
                                                currentSession.getId(),
                                                "event_table_send", bundle.getString("extra"));
                                        newMsg.what = MESSAGE_SEND_OBD_LOGS;
                                        sendMessage(newMsg);

                                    } else {
                                        Log.e(TAG, "send event_log fail : " + responseStr);
                                        stopService();
                                    }

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    stopService();
                                }

                            } else {
                                Log.e(TAG, "response is null");
                                stopService();

                            }
                            break;
                        }

                        case JOB_ID_SEND_OBD_LOG:
                        {
                            Log.i(TAG, "JOB_ID_SEND_OBD_LOG");

                            String responseStr = bundle.getString("response");
                            if (responseStr != null) {
                                try {
                                    json = new JSONObject(responseStr);
                                    String result = json.getString("result");
                                    if ("success".equals(result)) {
                                        Log.i(TAG, "send obd_log success");
                                        DriveDatabaseManager.getInstance().updateSendColumn(
                                                currentSession.getId(),
                                                "debug_table_send", bundle.getString("extra"));
                                        // After an accepted debug record the chain goes to
                                        // deletion; further debug records wait for the next run.
                                        newMsg.what = MESSAGE_DELETE_OLD_LOGS;
                                        sendMessage(newMsg);

                                    } else {
                                        Log.e(TAG, "send obd_log fail : " + responseStr);
                                        stopService();
                                    }

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    stopService();
                                }

                            } else {
                                Log.e(TAG, "response is null");
                                stopService();

                            }
                            break;
                        }
                    }
                    break;
                }

                case MESSAGE_SEND_DRIVE_LOGS:
                {
                    Log.i(TAG, "MESSAGE_SEND_DRIVE_LOGS");
                    sendDriveLogs();
                    break;
                }

                case MESSAGE_SEND_EVENT_LOGS:
                {
                    Log.i(TAG, "MESSAGE_SEND_EVENT_LOGS");
                    sendEventLogs();
                    break;
                }

                case MESSAGE_SEND_OBD_LOGS:
                {
                    Log.i(TAG, "MESSAGE_SEND_OBD_LOGS");
                    sendObdLogs();
                    break;
                }

                case MESSAGE_DELETE_OLD_LOGS:
                {
                    Log.i(TAG, "MESSAGE_DELETE_OLD_LOGS");

                    // Re-reads the send row and passes its drive and debug dates to the delete
                    // calls. This step runs both after an OBD upload and when no debug record was
                    // left.
                    currentSession = DriveDatabaseManager.getInstance().getLatestSend();
                    if (currentSession != null) {
                        DriveDatabaseManager.getInstance().deleteOldServerDrives(
                                currentSession.getDriveDate());
                        DriveDatabaseManager.getInstance().deleteOldDebug(
                                currentSession.getDebugDate());
                    }
                    // Whether a retry is booked depends on the flags set earlier in this run.
                    stopService();
                    break;
                }
            }
        }
    }

    /**
     * One unit of work passed from the handler thread to the consumer. jobId picks the response
     * branch, and task is the Callable run on the executor, whose result is read as the reply
     * JSON. extra is the mark saved after an upload succeeds and stays null for the user jobs.
     */
    public class JobRequest {
        public int jobId;
        public String extra;
        public Callable task;
    }
}
