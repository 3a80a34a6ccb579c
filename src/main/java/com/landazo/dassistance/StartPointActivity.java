/*
 * Runs the launch sequence: it brings the bundled country list into the local database, walks the
 * user through a fixed chain of runtime permissions, makes sure Bluetooth and GPS are on, and then
 * opens the next screen based on EULA, login and setup state. Steps hand off through
 * MessageHandler messages handled on the main thread: a delayed update check starts
 * countryUpdateTask in the background, and the end of that task schedules the permission chain.
 * Each permission step either moves straight to the next one or waits for
 * onRequestPermissionsResult to resume the chain, and any denial ends the process. The
 * "toGpsSettingPage" preference together with pausedForGpsSetting lets onResume restart the
 * feature checks after the user comes back from location settings.
 */
package com.landazo.dassistance;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.landazo.dassistance.database.DatabaseHelper;
import com.landazo.dassistance.database.DatabaseManager;
import com.landazo.dassistance.model.CountryListVersion;
import com.landazo.dassistance.utility.AssetReader;
import com.landazo.dassistance.utility.CommonUtils;

import org.json.JSONArray;

/**
 * The screen finishes itself once startNextScreen launches the next screen, or when a permission
 * or the Bluetooth enable request is refused.
 */
public class StartPointActivity extends Activity {

    /**
     * Tag for every log line of this screen, taken from the class's simple name.
     */
    private static final String logTag = StartPointActivity.class.getSimpleName();

    /**
     * Filled by checkBluetoothFeature from the system BluetoothManager. It is null until that
     * check runs and stays null on a device without an adapter; being static, its value outlives
     * this activity instance.
     */
    public static BluetoothAdapter bluetoothAdapter = null;

    /**
     * Created in startDataLoading on the main thread, so every message is handled there, including
     * those sent from the background country task. It is null until onCreate reaches
     * startDataLoading, and sendStatusMessage needs it set.
     */
    private MessageHandler handler = null;

    /**
     * Message codes for MessageHandler, used as case labels, so they must stay constant
     * expressions. UPDATE_CHECK leads to the country task, which emits UPDATE_STATUS and then
     * PERMISSION_CHECK; GPS_CHECK is sent once GPS is on.
     */
    private final int UPDATE_CHECK_WHAT = 1001;
    private final int UPDATE_STATUS_WHAT = 1011;
    private final int PERMISSION_CHECK_WHAT = 2011;
    private final int GPS_CHECK_WHAT = 1012;

    /**
     * Request code for the system "enable Bluetooth" dialog, matched in onActivityResult. The
     * permission request codes below arrive in onRequestPermissionsResult instead.
     */
    private int bluetoothEnableRequestCode = 1;

    /**
     * Preference key whose true value means checkGpsFeature sent the user to location settings. It
     * is set false again once GPS is found on, and in onDestroy.
     */
    private final String gpsSettingKey = "toGpsSettingPage";

    /**
     * True only when the flag was already set as this screen paused, that is when location settings
     * covered it. onResume right after checkGpsFeature opened settings must not open them again.
     */
    private boolean pausedForGpsSetting = false;

    /**
     * Each permission step has its own code, so onRequestPermissionsResult knows which step an
     * answer belongs to and which step follows. As constant variables these codes can serve as
     * switch case labels.
     */
    private final int bluetoothRequestCode = 100;
    private final int bluetoothAdminRequestCode = 110;
    private final int cameraRequestCode = 200;
    private final int coarseLocationRequestCode = 300;
    private final int fineLocationRequestCode = 310;
    private final int callPhoneRequestCode = 400;
    private final int writeStorageRequestCode = 500;
    private final int recordAudioRequestCode = 600;
    private final int readContactsRequestCode = 610;

    /**
     * Receives step messages on the thread that created it, which is the main thread (see
     * startDataLoading). Toasts and permission dialogs triggered from the background task
     * therefore run on the main thread.
     */
    public class MessageHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {

            super.handleMessage(msg);

            // Codes not listed here are ignored.
            switch (msg.what) {

                case UPDATE_CHECK_WHAT:

                    Log.i(logTag, "[Loading info] Update Check");
                    // The database work leaves the main thread here; AsyncTask.execute runs the
                    // Runnable on AsyncTask's shared serial executor.
                    AsyncTask.execute(countryUpdateTask);

                    break;

                case UPDATE_STATUS_WHAT:

                    // Status messages are only logged. arg1 carries the data type and arg2 the
                    // stage.
                    Log.i(logTag, "[Loading info] " + getStatusText(msg.arg1, msg.arg2));

                    break;

                case PERMISSION_CHECK_WHAT:

                    Log.i(logTag, "[Loading info] " + getString(R.string.checking_permissino));

                    // Starts the permission chain; each request step calls the next once its
                    // permission is held.
                    requestBluetoothPermission();

                    break;

                case GPS_CHECK_WHAT:

                    // GPS is on at this point, so the launch checks are complete.
                    startNextScreen();
                    break;
            }
        }
    }

    /**
     * Runs off the main thread. It compares the version bundled in the app's assets with the
     * version stored for the country table, and reloads the table only when the asset version is
     * higher. Either way it ends by scheduling the permission check.
     */
    private final Runnable countryUpdateTask = new Runnable() {

        @Override
        public void run() {

            CountryListVersion deviceVersion = AssetReader.readCountry(getApplicationContext());
            String currentVersion = DatabaseManager.getInstance().getVersionCode("countryListTable");

            // A missing or non-numeric stored version leaves cVer at 0, so any asset version above
            // 0 triggers a reload.
            int cVer = 0;
            try {
                cVer = Integer.parseInt(currentVersion);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            int dVer = deviceVersion.getValue();

            Log.i(logTag, "Country : file version : " + dVer + " DB version : " + cVer);

            // Example: asset version 3 against stored "2" reloads the table; stored "3" or "4"
            // skips it.
            if (dVer > cVer) {

                Log.i(logTag, "Country Update Run");

                // type 1 = country data, status 2 = updating
                sendStatusMessage(UPDATE_STATUS_WHAT, 1, 2, 0);

                // The old rows are removed before the new list is inserted, so the two lists are
                // never mixed in the table.
                DatabaseManager.getInstance().clearTable("countryListTable");
                // The version is saved only if the insert succeeds. After a failed insert the
                // stored version stays behind, so the next launch tries again.
                if (updateCountryData()) {

                    DatabaseManager.getInstance().saveVersion("countryListTable", String.valueOf(dVer));
                }

                // type 1 = country data, status 3 = updated
                sendStatusMessage(UPDATE_STATUS_WHAT, 1, 3, 0);
            }

            Log.i(logTag, "[Loading info] Data check done!");

            // 500 ms later the handler starts the permission chain on the main thread. This
            // happens whether or not an update ran.
            sendStatusMessage(PERMISSION_CHECK_WHAT, 0, 0, 500);
        }
    };

    /**
     * Builds a log label from a data-type code (1 to 5) and a stage code (1 to 3). Example: type 1
     * with status 2 gives "[Country Base Data] Updating"; a code outside these ranges contributes
     * an empty part.
     */
    private String getStatusText(int type, int status) {

        String statusText = "";
        String statusTypeText = "";

        switch (type) {

            case 1:

                statusTypeText = "[Country Base Data]";
                break;

            case 2:

                statusTypeText = "[Support Vehicle Base Data]";
                break;

            case 3:

                statusTypeText = "[Vehicle Base Data]";
                break;

            case 4:

                statusTypeText = "[Navigation Base Data]";
                break;

            case 5:

                statusTypeText = "[Maintenance Base Data]";
                break;
        }

        switch (status) {

            case 1:

                statusText = "Checking";
                break;

            case 2:

                statusText = "Updating";
                break;

            case 3:

                statusText = "Updated";
                break;
        }

        return statusTypeText + " " + statusText;
    }

    /**
     * Wraps what, arg1 and arg2 in a message taken from the handler's pool. A delay of 0 or less
     * sends it at once; a positive delay schedules it that many milliseconds ahead. The background
     * task can call this too, since the handler queues the message on its own thread.
     */
    private void sendStatusMessage(int what, int arg1, int arg2, int timeDelayMs) {

        Message msg = handler.obtainMessage(what, arg1, arg2);

        if (timeDelayMs > 0) {

            handler.sendMessageDelayed(msg, timeDelayMs);

        } else {

            handler.sendMessage(msg);
        }
    }

    /**
     * Writes one boolean to the app's default shared preferences, the same store that
     * isReturnedFromGpsSetting reads.
     */
    private void saveBooleanPreference(String key, boolean value) {

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(StartPointActivity.this);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putBoolean(key, value);
        // commit writes synchronously, and its returned success flag is not checked.
        editor.commit();
    }

    /**
     * Called once from onCreate. Creating the handler here binds it to the main thread, and the
     * first step waits 1000 ms.
     */
    private void startDataLoading() {

        handler = new MessageHandler();

        Log.i(logTag, "[Loading info] Loading Database..");

        sendStatusMessage(UPDATE_CHECK_WHAT, 0, 0, 1000);
    }

    /**
     * Picks the next screen in this order: the EULA screen until the agreement is stored, then
     * login until the database holds login info, then first-connection setup until it is marked
     * complete, and otherwise the live screen. Example: EULA accepted and logged in, but setup not
     * complete, leads to First_ConnectionActivity.
     */
    private void startNextScreen() {

        Intent intent;
        if (isEulaAccepted()) {
            if (!isLoggedIn()) {

                intent = new Intent(StartPointActivity.this, LoginActivity.class);

            } else {

                if (isFirstSetupComplete()) {

                    intent = new Intent(StartPointActivity.this, LiveAdasActivity.class);

                } else {

                    intent = new Intent(StartPointActivity.this, First_ConnectionActivity.class);
                }

            }
        } else {

            intent = new Intent(StartPointActivity.this, First_EulaActivity.class);
        }

        // The flags ask the system to clear the task and any activities above the target. finish
        // then removes this screen so that Back does not return to it.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        startActivity(intent);
        finish();
    }

    /**
     * Reads the stored EULA agreement through CommonUtils; the returned value is cast and unboxed
     * to boolean.
     */
    private boolean isEulaAccepted() {

        boolean eulaAgreement = (boolean) CommonUtils.getPreference(this, "SharPrefKey.eula.agreement", 1);

        return eulaAgreement;
    }

    private boolean isFirstSetupComplete() {

        boolean firstSetupCompleted = (boolean) CommonUtils.getPreference(this, "first_setting_complete", 1);
        return firstSetupCompleted;
    }

    /**
     * Logged-in state comes from the database, not from preferences.
     */
    private boolean isLoggedIn() {

        return DatabaseManager.getInstance().hasLoginInfo();
    }

    /**
     * Second-to-last launch check. If there is no adapter or it is off, the user is asked to
     * enable Bluetooth and the chain resumes in onActivityResult; otherwise it moves on to the GPS
     * check. onResume also calls this after a return from location settings, so it can run more
     * than once.
     */
    private void checkBluetoothFeature() {

        Log.i(logTag, "faetureCheckBluetooth() called");

        Log.i(logTag, "[Loading info] " + getString(R.string.checking_feature));

        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();

        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {

            Toast.makeText(getApplicationContext(), R.string.feature_need_cause, Toast.LENGTH_LONG).show();
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, bluetoothEnableRequestCode);

        } else {

            checkGpsFeature();
        }
    }

    /**
     * Last launch check. With GPS off it sets the preference flag, opens location settings and
     * stops; onResume picks up again from checkBluetoothFeature when the user returns. With GPS on
     * it clears the flag and posts GPS_CHECK_WHAT, which opens the next screen.
     */
    private void checkGpsFeature() {

        Log.i(logTag, "featueCheckGPS() called");

        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {

            // The flag is set before settings open, so that onPause, which runs as settings cover
            // this screen, records it in pausedForGpsSetting.
            saveBooleanPreference(gpsSettingKey, true);

            Toast.makeText(getApplicationContext(), R.string.feature_need_cause, Toast.LENGTH_LONG).show();
            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            startActivity(intent);

        } else {

            saveBooleanPreference(gpsSettingKey, false);
            // Posted rather than called directly, so startNextScreen runs after the current step
            // returns.
            sendStatusMessage(GPS_CHECK_WHAT, 0, 0, 0);
        }
    }

    /**
     * Reads the GPS settings flag, which is false if it was never written.
     */
    private boolean isReturnedFromGpsSetting() {

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(StartPointActivity.this);
        boolean gpsSetting = sharedPrefs.getBoolean(gpsSettingKey, false);
        return gpsSetting;
    }

    /**
     * First link of the permission chain: Bluetooth, Bluetooth admin, camera, coarse and fine
     * location, call phone, write storage, record audio, then read contacts. Every link follows
     * the same pattern. Below API level M it goes straight to the next link. From M on, it moves
     * on if the permission is held; otherwise it shows a toast when the system says a rationale is
     * warranted, then asks for the permission and leaves onRequestPermissionsResult to continue.
     */
    private void requestBluetoothPermission() {

        Log.i(logTag, "checkBluetoothPermission() called");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            // The rationale flag is read before the grant check, but it only matters when the
            // permission is missing.
            boolean result = shouldShowRequestPermissionRationale(Manifest.permission.BLUETOOTH);
            if (checkSelfPermission(Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED) {

                if (result) {

                    Toast.makeText(this, R.string.permission_needs_description, Toast.LENGTH_LONG).show();
                }

                requestPermissions(new String[]{Manifest.permission.BLUETOOTH}, bluetoothRequestCode);

            } else {

                // The permission is already held, so the chain continues without a dialog.
                requestBluetoothAdminPermission();
            }
        } else {

            // Before M, permissions are granted at install time, so the chain continues directly.
            requestBluetoothAdminPermission();
        }
    }

    /**
     * Second link, same pattern; a held permission or a pre-M device leads to the camera step.
     */
    private void requestBluetoothAdminPermission() {

        Log.i(logTag, "checkBtAdminPermission() called");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            boolean result = shouldShowRequestPermissionRationale(Manifest.permission.BLUETOOTH_ADMIN);
            if (checkSelfPermission(Manifest.permission.BLUETOOTH_ADMIN) != PackageManager.PERMISSION_GRANTED) {

                if (result) {

                    Toast.makeText(this, R.string.permission_needs_description, Toast.LENGTH_LONG).show();
                }

                requestPermissions(new String[]{Manifest.permission.BLUETOOTH_ADMIN}, bluetoothAdminRequestCode);

            } else {

                requestCameraPermission();
            }
        } else {

            requestCameraPermission();
        }
    }

    /**
     * Third link; continues to coarse location.
     */
    private void requestCameraPermission() {

        Log.i(logTag, "checkCameraPermission() called");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            boolean result = shouldShowRequestPermissionRationale(Manifest.permission.CAMERA);
            if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {

                if (result) {

                    Toast.makeText(this, R.string.permission_needs_description, Toast.LENGTH_LONG).show();
                }

                requestPermissions(new String[]{Manifest.permission.CAMERA}, cameraRequestCode);

            } else {

                requestCoarseLocationPermission();
            }
        } else {

            requestCoarseLocationPermission();
        }
    }

    /**
     * Fourth link; continues to fine location.
     */
    private void requestCoarseLocationPermission() {

        Log.i(logTag, "checkCoarseLocationPermission() called");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            boolean result = shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION);
            if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

                if (result) {

                    Toast.makeText(this, R.string.permission_needs_description, Toast.LENGTH_LONG).show();
                }

                requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, coarseLocationRequestCode);

            } else {

                requestFineLocationPermission();
            }
        } else {

            requestFineLocationPermission();
        }
    }

    /**
     * Fifth link; continues to the call permission.
     */
    private void requestFineLocationPermission() {

        Log.i(logTag, "checkFineLocationPermission() called");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            boolean result = shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION);
            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

                if (result) {

                    Toast.makeText(this, R.string.permission_needs_description, Toast.LENGTH_LONG).show();
                }

                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, fineLocationRequestCode);

            } else {

                requestCallPhonePermission();
            }
        } else {

            requestCallPhonePermission();
        }
    }

    /**
     * Sixth link; continues to write storage.
     */
    private void requestCallPhonePermission() {

        Log.i(logTag, "checkCallPermission() called");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            boolean result = shouldShowRequestPermissionRationale(Manifest.permission.CALL_PHONE);
            if (checkSelfPermission(Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {

                if (result) {

                    Toast.makeText(this, R.string.permission_needs_description, Toast.LENGTH_LONG).show();
                }

                requestPermissions(new String[]{Manifest.permission.CALL_PHONE}, callPhoneRequestCode);

            } else {

                requestWriteStoragePermission();
            }
        } else {

            requestWriteStoragePermission();
        }
    }

    /**
     * Seventh link; continues to record audio.
     */
    private void requestWriteStoragePermission() {

        Log.i(logTag, "checkWriteStoragePermission() called");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            boolean result = shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

                if (result) {

                    Toast.makeText(this, R.string.permission_needs_description, Toast.LENGTH_LONG).show();
                }

                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, writeStorageRequestCode);

            } else {

                requestRecordAudioPermission();
            }
        } else {

            requestRecordAudioPermission();
        }
    }

    /**
     * Eighth link; continues to read contacts.
     */
    private void requestRecordAudioPermission() {

        Log.i(logTag, "checkRecordAudioPermission() called");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            boolean result = shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO);
            if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {

                if (result) {

                    Toast.makeText(this, R.string.permission_needs_description, Toast.LENGTH_LONG).show();
                }

                requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, recordAudioRequestCode);

            } else {

                requestReadContactsPermission();
            }
        } else {

            requestReadContactsPermission();
        }
    }

    /**
     * Last permission link. Once read contacts is held, the chain hands over to the Bluetooth
     * feature check.
     */
    private void requestReadContactsPermission() {

        Log.i(logTag, "checkReadContactsPermission() called");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            boolean result = shouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS);
            if (checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {

                if (result) {

                    Toast.makeText(this, R.string.permission_needs_description, Toast.LENGTH_LONG).show();
                }

                requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, readContactsRequestCode);

            } else {

                checkBluetoothFeature();
            }
        } else {

            checkBluetoothFeature();
        }
    }

    /**
     * Ends the app after a refusal: it finishes this screen and then kills the whole process, so
     * no other screen of the app keeps running.
     */
    private void exitOnPermissionDenied() {

        Toast.makeText(this, R.string.permission_denied_noti, Toast.LENGTH_LONG).show();
        finish();
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * Loads the country list from the app's assets and inserts it. The insert's boolean result
     * decides whether the new version is recorded.
     */
    private boolean updateCountryData() {

        JSONArray countryArray = AssetReader.readCountryList(getApplicationContext());
        return DatabaseManager.getInstance().insertCountryList(countryArray);
    }

    /**
     * Only the Bluetooth enable dialog is handled here. Any result other than RESULT_OK, including
     * a cancel, is treated like a denied permission and ends the app.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == bluetoothEnableRequestCode) {

            if (resultCode == Activity.RESULT_OK) {

                checkGpsFeature();

            } else {

                exitOnPermissionDenied();
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Log.i(logTag, "onCreate() called");

        // requestWindowFeature must come before setContentView, so the window is set up first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_start_point);

        // The database singleton must be initialized before the country task and isLoggedIn call
        // DatabaseManager.getInstance().
        DatabaseManager.initializeInstance(new DatabaseHelper(getApplicationContext()));

        startDataLoading();
    }

    /**
     * Clearing the flag here stops a later launch from treating its first resume as a return from
     * location settings.
     */
    @Override
    protected void onDestroy() {

        super.onDestroy();
        saveBooleanPreference(gpsSettingKey, false);
    }

    /**
     * Continues the permission chain by mapping each request code to the step after it. A denied
     * result ends the app, and so does an empty result array, which the system delivers when a
     * request is interrupted.
     */
    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        Log.i(logTag, "onRequestPermissionsResult() requestCode=" + requestCode + ", result="
                + (grantResults.length > 0 ? String.valueOf(grantResults[0]) : "none"));

        // Request codes not listed here fall through untouched.
        switch (requestCode) {

            case bluetoothRequestCode:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    requestBluetoothAdminPermission();

                } else {

                    exitOnPermissionDenied();
                }

                break;

            case bluetoothAdminRequestCode:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    requestCameraPermission();

                } else {

                    exitOnPermissionDenied();
                }

                break;

            case cameraRequestCode:

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    requestCoarseLocationPermission();

                } else {

                    exitOnPermissionDenied();
                }

                break;

            case coarseLocationRequestCode:

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    requestFineLocationPermission();

                } else {

                    exitOnPermissionDenied();
                }

                break;

            case fineLocationRequestCode:

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    requestCallPhonePermission();

                } else {

                    exitOnPermissionDenied();
                }

                break;

            case callPhoneRequestCode:

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    requestWriteStoragePermission();

                } else {

                    exitOnPermissionDenied();
                }

                break;

            case writeStorageRequestCode:

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    requestRecordAudioPermission();

                } else {

                    exitOnPermissionDenied();
                }

                break;

            case recordAudioRequestCode:

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    requestReadContactsPermission();

                } else {

                    exitOnPermissionDenied();
                }

                break;

            case readContactsRequestCode:

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    checkBluetoothFeature();

                } else {

                    exitOnPermissionDenied();
                }

                break;
        }
    }

    /**
     * Runs on every resume, including the first one after onCreate. At that point
     * pausedForGpsSetting is still false, so nothing happens.
     */
    @Override
    protected void onResume() {

        super.onResume();

        Log.i(logTag, "onResume() called");

        Log.i(logTag, "isCameFromGpsSetting() return > " + isReturnedFromGpsSetting());
        // Both conditions must hold: the flag was set when this screen paused, and it is still set
        // now. Example: GPS is off, settings open, and the user returns; onPause saw true, so the
        // checks rerun from Bluetooth.
        if (pausedForGpsSetting && isReturnedFromGpsSetting()) {

            checkBluetoothFeature();
        }
    }

    @Override
    protected void onPause() {

        super.onPause();
        // Records whether the flag was already set at the moment of pausing. checkGpsFeature sets
        // it just before opening settings, so leaving for settings records true.
        pausedForGpsSetting = isReturnedFromGpsSetting();
    }
}
