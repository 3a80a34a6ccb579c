/*
 * Runs the main driving-assistance screen. OpenCV must report success first; the loader then loads
 * the native AdasCamera library and startProgram either hands off to OBDVerificationActivity or
 * does the setup. Setup copies the cascade XML files, inflates the layout, reads vehicle data from
 * the database, shows LiveAdasFragment, and starts Bluetooth, GPS and phone-state listening.
 * Bluetooth broadcasts and GpsManager location callbacks both feed DriveInfoService through shared
 * fields (latitude, longitude, speed, bleConnected, btNotified), unless a registered
 * IntentListener or DriveEventListener takes those events instead. Bottom-bar clicks swap
 * fragments in R.id.container, Back walks back to LiveAdasFragment before a two-press quit, and
 * onDestroy releases whatever startProgram set up.
 */
package com.landazo.dassistance;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.landazo.dassistance.application.SmartPhoneApplication;
import com.landazo.dassistance.bluetooth.BleUtil;
import com.landazo.dassistance.broadcast.AdasModeBroadcaster;
import com.landazo.dassistance.database.DatabaseHelper;
import com.landazo.dassistance.database.DatabaseManager;
import com.landazo.dassistance.fragment.AppsFragment;
import com.landazo.dassistance.fragment.CallFragment;
import com.landazo.dassistance.fragment.LiveAdasFragment;
import com.landazo.dassistance.fragment.MusicFragment;
import com.landazo.dassistance.callback.BackPressHandler;
import com.landazo.dassistance.call.GpsManager;
import com.landazo.dassistance.call.LocationCallback;
import com.landazo.dassistance.obd.ObdPacket;
import com.landazo.dassistance.service.DriveInfoService;
import com.landazo.dassistance.service.SendLogsService;
import com.landazo.dassistance.utility.ActivityStack;
import com.landazo.dassistance.utility.CommonUtils;
import com.landazo.dassistance.utility.DeviceLog;
import com.landazo.dassistance.utility.PhonePermission;
import com.landazo.dassistance.utility.Preferences;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;

import org.opencv.android.BaseLoaderCallback;
import org.opencv.android.LoaderCallbackInterface;
import org.opencv.android.OpenCVLoader;

/**
 * Implements LocationCallback because startProgram builds GpsManager with this activity as both
 * context and callback, so onLocation, onAddress, onGpsDisabled and onPermissionDenied are
 * delivered here.
 */
public class LiveAdasActivity extends FragmentActivity implements LocationCallback {
    private static final String TAG = LiveAdasActivity.class.getSimpleName();

    /**
     * Set once by the OpenCV loader callback so startProgram runs only on the first SUCCESS, even
     * if the callback fires again.
     */
    private boolean started = false;
    /**
     * Changed only by the connected/disconnected broadcasts; a toast appears only when the value
     * actually flips, so repeated notifications of the same state stay silent.
     */
    private boolean bleConnected = false;
    /**
     * Recomputed on every location fix and again in onDestroy from bleConnected and btNotified, so
     * it carries no meaning between those calls.
     */
    private boolean sendGpsToService = false;
    /**
     * Set by every sample broadcast and cleared by the next location fix that forwards GPS, so at
     * most one GPS update goes to the service per sample received while connected.
     */
    private boolean btNotified = false;

    /**
     * Assigned by copyCascadeFiles; onDestroy deletes its files and then the directory only when
     * this is non-null.
     */
    private File cascadeDir = null;
    /**
     * Both stay empty until copyCascadeFiles builds them, so the getters return "" before
     * startProgram has run.
     */
    private String cascadePath = "", nightCascadePath = "";
    private GpsManager locatorHelper = null;

    /**
     * Filled from the first database car record; remains null when there is no record, and is then
     * sent as a null extra to DriveInfoService.
     */
    private String vehicleUniqueId = null;
    /**
     * Default of 1 is kept when the car record is missing, too short or holds a non-numeric fuel
     * type.
     */
    private int fuelType = 1;
    /**
     * Becomes true only inside the delayed runnable in startProgram; onDestroy sends the closing
     * mode change only when this is true.
     */
    private boolean serviceStarted = false;

    /**
     * Matched in onRequestPermissionsResult to recognise the answer to the camera request.
     */
    private final int cameraRequestCode = 100;

    /**
     * When set, every received broadcast is handed to this listener instead of the built-in sample
     * handling; connection-state tracking in the receiver still runs either way.
     */
    private IntentListener listener = null;

    /**
     * Prevents unregisterBluetoothReceiver from unregistering before registration or twice, for
     * example when startProgram redirected to the verification screen.
     */
    private boolean receiverRegistered = false;

    /**
     * Holds the logcat process started in debuggable builds so onDestroy can stop it.
     */
    private Process debugProcess = null;

    /**
     * When non-null, location fixes go to this listener and are not sent to DriveInfoService.
     */
    private DriveEventListener callback = null;

    int cameraWidth=6;
    int cameraHeight=21;

    /**
     * Read once when the activity object is built, so hourOfDay and minuteOfHour keep that
     * moment's values and never update.
     */
    Calendar calendar = Calendar.getInstance(); //현재시간을 가져오기위한 값
    int hourOfDay = calendar.get(Calendar.HOUR_OF_DAY);
    int minuteOfHour = calendar.get(Calendar.MINUTE);

    /**
     * Filled lazily on the first openMap call and then reused, so apps installed after that are
     * not seen until the activity is recreated.
     */
    private ArrayList<String> geoAppPackages = null;      //geo: 인텐트를 처리할 수 있는 앱 패키지 목록

    /**
     * Public so layout views can be given this listener. Every click creates a new fragment
     * instance, even when the same kind is already showing; only the map button starts an external
     * app instead.
     */
    public View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.imageView_map:
                    openMap();
                    break;
                case R.id.imageView_call:
                    showFragment(CallFragment.newInstance());
                    break;
                case R.id.imageView_home:
                    showFragment(LiveAdasFragment.newInstance());
                    break;
                case R.id.imageView_music:
                    showFragment(MusicFragment.newInstance());
                    break;
                case R.id.imageView_apps:
                    showFragment(AppsFragment.newInstance());
                    break;
                default:
                    break;
            }
        }
    };

    public LiveAdasActivity() {
    }

    /**
     * Handles only delayedQuitWhat: clearing quitPending closes the two-second window in which a
     * second Back press quits.
     */
    public class MessageHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {

            super.handleMessage(msg);

            switch( msg.what) {
                case delayedQuitWhat:
                    quitPending = false;
                    break;
            }
        }
    }

    /**
     * Runs in startProgram before LiveAdasFragment is shown, so the handler exists by the time
     * handleQuitPress can be reached from onBackPressed.
     */
    private void initMessageHandler() {
        handler = new MessageHandler();
    }

    private void sendDelayedMessage(int what, int arg1, int arg2, int delayMillis) {
        // obtainMessage reuses pooled Message objects; arg1 and arg2 are carried but
        // MessageHandler ignores them.
        Message msg = handler.obtainMessage(what, arg1, arg2);

        // A delay of zero or less sends the message at once.
        if( delayMillis > 0 ) {
            handler.sendMessageDelayed(msg, delayMillis);
        } else {
            handler.sendMessage(msg);
        }
    }

    /**
     * Whether the service runs is checked by its fully qualified class name. The connect request
     * is broadcast 500 ms later in both cases, so a service started here gets that much time
     * before the request arrives.
     */
    private void startBluetoothService(Context context) {
        if(!BleUtil.isServiceRunning(context, "com.landazo.dassistance.bluetooth.BTService")) {
            BleUtil.startBleService(context);
        }

        // A plain Handler binds to the calling thread's looper, which is the main thread when
        // called from startProgram.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                sendBroadcast(new Intent("com.hyic.dassistance.ble.req.connectdevice"));
            }
        }, 500);
    }

    private void savePreference(String key, String value) {
        SharedPreferences.Editor spEditor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        spEditor.putString(key, value);
        // commit writes synchronously and blocks until the value is stored, unlike apply.
        spEditor.commit();
    }

    private String getPreference(String key) {
        SharedPreferences spf = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Returns an empty string when the key has never been saved.
        return spf.getString(key, "");
    }

    //////// Quit validation with Quit button
    private boolean quitPending = false;
    private MessageHandler handler = null;
    /**
     * Message code that expires the quit window; it needs to be a compile-time constant to serve
     * as a case label.
     */
    private final int delayedQuitWhat = 3300;

    // 첫 번째 뒤로가기에서는 안내만 표시하고, 2초 안에 다시 누르면 종료를 허용
    private boolean handleQuitPress() {
        // Example: Back at t=0 s returns false, shows the toast and schedules the reset at t=2 s;
        // Back at t=1.5 s returns true and the app quits; Back at t=3 s returns false again
        // because the reset already cleared quitPending.
        boolean quit = true;
        if (!quitPending) {
            quitPending = true;
            Toast.makeText(getApplication(), R.string.delayed_quit, Toast.LENGTH_SHORT).show();
            sendDelayedMessage(delayedQuitWhat, 0, 0, 2000);
            quit = false;
        }
        return quit;
    }

    private void setupContentView() {
        // The view is inflated without a parent, so the explicit MATCH_PARENT params below are
        // what size it.
        View view = getLayoutInflater().inflate(R.layout.activity_auto_main, null);
        ViewGroup.LayoutParams param = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        // addContentView adds the layout to the window's existing content rather than replacing it
        // as setContentView would.
        addContentView(view, param);
    }


    /**
     * onCreate either calls this directly with SUCCESS when OpenCV is bundled, or passes it to
     * initAsync so it runs later. Non-success statuses go to the base class handling.
     */
    private BaseLoaderCallback openCvLoader = new BaseLoaderCallback(this) {
        @Override
        public void onManagerConnected(int status) {
            switch (status) {
                case LoaderCallbackInterface.SUCCESS: {
                    Log.i(TAG, "OpenCV loaded successfully");
                    // The native camera library is loaded only after OpenCV reports success, and
                    // before startProgram creates the fragments.
                    System.loadLibrary("AdasCamera");
                    if (started == false) {
                        started = true;
                        Log.d("TAG", "StartProgram.................");
                        startProgram();
                    }
                }
                break;
                default: {
                    super.onManagerConnected(status);
                }
                break;
            }
        }
    }; //end openCvLoader


    private void startProgram() {
        if (started) {
            // When the stored flag is false the app moves to OBDVerificationActivity and this
            // activity finishes, so none of the setup below happens and onDestroy finds nothing to
            // release.
            boolean doTest = (Boolean) CommonUtils.getPreference(this, "first.live.run", 1);

            if (!doTest) {
                Intent intent = new Intent(this, OBDVerificationActivity.class);
                // CLEAR_TASK only works together with NEW_TASK; the pair discards the current task
                // so Back cannot return here.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
            } else {
                copyCascadeFiles();             //Cascade 파일을 앱 내부 디렉터리에 복사

                setupContentView();

                initMessageHandler();           //어플을 종료하기 위한 API

                CommonUtils.putPreference(getApplicationContext(), "SharPrefKey.settings.firm.new_check", false);
                // DatabaseManager has to be initialised here before getInstance is used on the
                // next line.
                DatabaseManager.initializeInstance(new DatabaseHelper(getApplicationContext()));

                ArrayList<String> selectedCarInformation = DatabaseManager.getInstance().getAllCarInformation();
                // Only emptiness is checked, so a short record falls into the catch. Example: with
                // 5 entries, get(1) sets vehicleUniqueId, then get(9) throws, and fuelType keeps
                // its default of 1.
                if (selectedCarInformation.size() > 0) {
                    try {
                        vehicleUniqueId = selectedCarInformation.get(1);
                        fuelType = Integer.valueOf(selectedCarInformation.get(9));
                    } catch (IndexOutOfBoundsException | NumberFormatException ex) {
                        ex.printStackTrace();
                    }
                }

                android.support.v4.app.FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                // Replace rather than add, so the container holds one fragment at a time; no
                // back-stack entry is recorded.
                ft.replace(R.id.container, LiveAdasFragment.newInstance());        //LiveAdasFragment를 화면에 추가
                ft.commit();                                                //해당내용을 화면에 반영시켜준다.

                // The receiver is registered before the service start and the delayed connect
                // request, so replies to either broadcast have somewhere to arrive.
                registerBluetoothReceiver();                                       //Bluetooth/OBD 알림을 받을 Broadcast Receiver를 등록하는 함수
                startBluetoothService(getApplicationContext());             //Bluetooth Service가 돌고있지 않으면 시작하고 기기 연결을 요청하는 함수


                // GpsManager reports back through this activity's LocationCallback methods;
                // onDestroy stops its updates.
                locatorHelper = new GpsManager(this, this);                  //GPS 위치정보를 받는 객체를 생성


                // Must be paired with stopPhoneListening in onDestroy, which unregisters through
                // the same phoneListener field.
                startPhoneListening();                   //전화 상태 리스너를 등록

                        // serviceStarted is set together with the opening mode change, so the
                        // closing mode change in onDestroy is sent only once this opening one has
                        // gone out.
                        new Handler().postDelayed(new Runnable() {       //1초 후 ADAS 모드 변경을 알려주는 부분
                            @Override
                            public void run() {
                                serviceStarted = true;
                                AdasModeBroadcaster.sendModeChange(getApplicationContext(), 301, null);
                            }
                        }, 1000);
            }
        }
    }        //end startProgram();


    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // With a listener present, sample packets are not forwarded to DriveInfoService by
            // this activity; the listener receives the whole intent.
            if (listener != null) {
                listener.onBluetoothIntent(intent);
            } else {
                if ("btservice.noti.sample".equals(action)) {
                    byte[] data = intent.getByteArrayExtra("btservice.noti.sample.object");
                    // A missing extra is treated as length 0 so it fails the size check below
                    // instead of throwing.
                    int size = (data != null) ? data.length : 0;

                    // Packets shorter than 40 bytes are ignored before ObdPacket parses them.
                    if (size >= 40) {
                        ObdPacket obd = new ObdPacket(data);

                        // Only packets whose flags equal 0x91 start DriveInfoService. They are
                        // sent with the latest location fields, which are still 0.0 if no fix has
                        // arrived yet.
                        if (obd.getFlags() == 0x91) {
                            Intent service = new Intent(getApplicationContext(), DriveInfoService.class);
                            service.setAction("com.landazo.dassistance.action.drive.info");
                            service.putExtra("extra.vehicle.unique_id", vehicleUniqueId);
                            service.putExtra("extra.vehicle.fuel_type", fuelType);
                            service.putExtra("extra.gps.latitude", latitude);
                            service.putExtra("extra.gps.longitude", longitude);
                            service.putExtra("extra.obd.data", obd);
                            startService(service);
                        }
                    }
                }
            }

            // Runs whether or not a listener is set. Notification and response forms of the
            // connected/disconnected actions are treated the same way.
            if ("com.hyic.dassistance.ble.noti.connected".equals(action) || "com.hyic.dassistance.ble.res.connected".equals(action)) {
                if (!bleConnected) {
                    bleConnected = true;
                    Toast.makeText(getApplicationContext(), "BLE Connected!", Toast.LENGTH_LONG).show();
                }
            } else if ("com.hyic.dassistance.ble.noti.disconnected".equals(action) || "com.hyic.dassistance.ble.res.disconnected".equals(action)) {
                if (bleConnected) {
                    bleConnected = false;
                    Toast.makeText(getApplicationContext(), "BLE Disconnected", Toast.LENGTH_LONG).show();
                }
            } else if ("btservice.noti.sample".equals(action)) {
                // Set for every sample broadcast, including short packets, other flag values and
                // those handled by the listener; onLocation consumes it.
                btNotified = true;
            }
        }
    };

    /**
     * Both stay 0.0 until the first fix; onDestroy reads a 0.0 pair as no fix and skips the final
     * save.
     */
    private double latitude = 0.0;
    private double longitude = 0.0;
    private int speed = 0;


    private void registerBluetoothReceiver() {
        IntentFilter intentFilter = new IntentFilter();

        // The smartcar actions have no branch in onReceive, so they take effect only through an
        // IntentListener.
        intentFilter.addAction("android.smartcar.bluetooth.connected");
        intentFilter.addAction("android.smartcar.bluetooth.disconnected");
        intentFilter.addAction("android.smartcar.bluetooth.rcv.adas.live.info");
        intentFilter.addAction("btservice.noti.sample");
        intentFilter.addAction("com.hyic.dassistance.ble.noti.connected");
        intentFilter.addAction("com.hyic.dassistance.ble.noti.disconnected");
        intentFilter.addAction("com.hyic.dassistance.ble.res.connected");
        intentFilter.addAction("com.hyic.dassistance.ble.res.disconnected");
        registerReceiver(receiver, intentFilter);

        receiverRegistered = true;
        // Sent right after registration, so a reply arriving as a res.connected or
        // res.disconnected broadcast sets bleConnected.
        Intent chk = new Intent("com.hyic.dassistance.ble.req.connectcheck");
        sendBroadcast(chk);
    }

    private void unregisterBluetoothReceiver() {
        // Any exception from unregistering is only logged; the flag is cleared only after a
        // successful unregister.
        try {
            if (receiverRegistered) {
                unregisterReceiver(receiver);
                receiverRegistered = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 저장된 내비게이션 앱을 실행하고, geo: 인텐트를 지원하면 현재 위치를 넘겨준다.
    private void openMap() {
        // Flow: take the saved navigation package; if it is not installed, save the hard-coded
        // maps package as the new choice and target it. getLaunchIntentForPackage can return null,
        // and the NullPointerException that follows is caught below and shown as the select-app
        // toast.
        PackageManager pm = getPackageManager();
        String packageName = getPreference("SharPrefKey.user.navigation");
        Intent intent;

        try {
            pm.getPackageInfo(packageName, PackageManager.GET_META_DATA);
            intent = pm.getLaunchIntentForPackage(packageName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();

            savePreference("SharPrefKey.user.navigation", "com.google.android.apps.maps");
            intent = new Intent();
            intent.setPackage("com.google.android.apps.maps");
        }

        if (geoAppPackages == null) {
            geoAppPackages = getGeoAppPackages();
        }

        try {
            // Apps that handle geo: links get ACTION_VIEW with the current position. Example:
            // latitude 37.5 and longitude 127.0 give the URI "geo:37.5, 127.0", with a space after
            // the comma.
            if (geoAppPackages.contains(intent.getPackage())) {
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("geo:" + latitude + ", " + longitude));
            }
            startActivity(intent);
        } catch (ActivityNotFoundException | NullPointerException e) {
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), getString(R.string.select_navigation_app), Toast.LENGTH_LONG).show();
        }
    }

    private ArrayList<String> getGeoAppPackages() {
        // Lists the package of every activity that answers ACTION_VIEW for a geo: URI; one app may
        // appear more than once, which only matters for contains checks.
        ArrayList<String> packages = new ArrayList<>();
        Uri geoUri = Uri.parse("geo: ");
        Intent geoIntent = new Intent(Intent.ACTION_VIEW, geoUri);
        for (ResolveInfo info : getPackageManager().queryIntentActivities(geoIntent, 0)) {
            packages.add(info.activityInfo.packageName);
        }
        return packages;
    }

    /*************************** CallBack 함수 선언하는부분 *********************/
    public interface DriveEventListener {
        void onLocation(double latitude, double longitude, int speed);

        void onAddress(String address);

        void showToast();

        void onEmptyCallback();
    }

    /**
     * Lets a listener take over all broadcasts received by this activity.
     */
    public interface IntentListener {
        void onBluetoothIntent(Intent intent);
    }


    public void showFragment(android.support.v4.app.Fragment fragment) {
        // No back stack is kept, so the system Back never pops fragments; onBackPressed sends the
        // user back to LiveAdasFragment by hand.
        android.support.v4.app.FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.container, fragment);
        ft.commit();
    }

    public void makeCall(String number) {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        // A call is placed only when the phone is idle. Without the call permission nothing
        // happens and no toast is shown.
        if (tm.getCallState() == TelephonyManager.CALL_STATE_IDLE) {

            Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number));
            // NEW_TASK lets the dialer activity start in its own task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            if (PhonePermission.hasCallPermission(this) == true) {
                startActivity(intent);
            }
        } else {
            Toast.makeText(getApplicationContext(), getString(R.string.call_not_sent), Toast.LENGTH_LONG).show();
        }
    }

    /********************************************************************************
     * 내용 : raw 리소스에 있는 주간/야간 cascade XML 파일을 앱 내부 디렉터리에 복사하고,
     *        주간/야간 파일 경로의 접두어를 만들어주는 부분
     ********************************************************************************/
    public void copyCascadeFiles() {
        String [] pathArray;
        // Each run copies every raw resource again into the private cascade directory.
        // FileOutputStream overwrites existing files, so stale copies are replaced.
        cascadeDir = getDir("cascade", Context.MODE_PRIVATE);

        InputStream is = getResources().openRawResource(R.raw.vd_vd_25);       // cascade 파일을 등록해주는 부분(주간) - LibOpenCV
        // Only this file's returned path is kept; it is used below to find the directory that all
        // the other copies share.
        String lanePath = copyAsset(cascadeDir, is, "vd_vd_25.xml");

        is = getResources().openRawResource(R.raw.vd_vd_26);                    // cascade 파일을 등록해주는 부분(주간) - LibOpenCV
        copyAsset(cascadeDir, is, "vd_vd_26.xml");

        is = getResources().openRawResource(R.raw.vd_vd_28);                    // cascade 파일을 등록해주는 부분(주간) - LibOpenCV
        copyAsset(cascadeDir, is, "vd_vd_28.xml");

        is = getResources().openRawResource(R.raw.vd_vd_29);                    // cascade 파일을 등록해주는 부분(주간) - LibOpenCV
        copyAsset(cascadeDir, is, "vd_vd_29.xml");

        is = getResources().openRawResource(R.raw.vd_vd_31);                    // cascade 파일을 등록해주는 부분(주간) - LibOpenCV
        copyAsset(cascadeDir, is, "vd_vd_31.xml");

        is = getResources().openRawResource(R.raw.vd_vd_32);                    // cascade 파일을 등록해주는 부분(주간) - LibOpenCV
        copyAsset(cascadeDir, is, "vd_vd_32.xml");

        is = getResources().openRawResource(R.raw.vd_vd_33);                    // cascade 파일을 등록해주는 부분(주간) - LibOpenCV
        copyAsset(cascadeDir, is, "vd_vd_33.xml");

        is = getResources().openRawResource(R.raw.vd_vd_34);                    // cascade 파일을 등록해주는 부분(주간) - LibOpenCV
        copyAsset(cascadeDir, is, "vd_vd_34.xml");

        is = getResources().openRawResource(R.raw.vd_vd_35);                    // cascade 파일을 등록해주는 부분(주간) - LibOpenCV
        copyAsset(cascadeDir, is, "vd_vd_35.xml");

        is = getResources().openRawResource(R.raw.vd_vd_37);                    // cascade 파일을 등록해주는 부분(주간) - LibOpenCV
        copyAsset(cascadeDir, is, "vd_vd_37.xml");

        is = getResources().openRawResource(R.raw.vd_vd_38);                    // cascade 파일을 등록해주는 부분(주간) - LibOpenCV
        copyAsset(cascadeDir, is, "vd_vd_38.xml");

        is = getResources().openRawResource(R.raw.vd_vd_40);                    // cascade 파일을 등록해주는 부분(주간) - LibOpenCV
        copyAsset(cascadeDir, is, "vd_vd_40.xml");

        is = getResources().openRawResource(R.raw.vd_vd_41);                    // cascade 파일을 등록해주는 부분(주간) - LibOpenCV
        copyAsset(cascadeDir, is, "vd_vd_41.xml");

        is = getResources().openRawResource(R.raw.vd_vd_43);                    // cascade 파일을 등록해주는 부분(주간) - LibOpenCV
        copyAsset(cascadeDir, is, "vd_vd_43.xml");

        is = getResources().openRawResource(R.raw.vd_vd_44);                    // cascade 파일을 등록해주는 부분(주간) - LibOpenCV
        copyAsset(cascadeDir, is, "vd_vd_44.xml");

        is = getResources().openRawResource(R.raw.vd_vd_45);                    // cascade 파일을 등록해주는 부분(주간) - LibOpenCV
        copyAsset(cascadeDir, is, "vd_vd_45.xml");

        is = getResources().openRawResource(R.raw.vd_vd_46);                    // cascade 파일을 등록해주는 부분(주간) - LibOpenCV
        copyAsset(cascadeDir, is, "vd_vd_46.xml");

        is = getResources().openRawResource(R.raw.vd_vd_47);                    // cascade 파일을 등록해주는 부분(주간) - LibOpenCV
        copyAsset(cascadeDir, is, "vd_vd_47.xml");

        is = getResources().openRawResource(R.raw.vd_vd_48);                    // cascade 파일을 등록해주는 부분(주간) - LibOpenCV
        copyAsset(cascadeDir, is, "vd_vd_48.xml");

        is = getResources().openRawResource(R.raw.vd_vd_49);                    // cascade 파일을 등록해주는 부분(주간) - LibOpenCV
        copyAsset(cascadeDir, is, "vd_vd_49.xml");

        is = getResources().openRawResource(R.raw.vd_vd_50);                    // cascade 파일을 등록해주는 부분(주간) - LibOpenCV
        copyAsset(cascadeDir, is, "vd_vd_50.xml");

        is = getResources().openRawResource(R.raw.vd_vd_52);                    // cascade 파일을 등록해주는 부분(주간) - LibOpenCV
        copyAsset(cascadeDir, is, "vd_vd_52.xml");

        is = getResources().openRawResource(R.raw.vd_vd_53);                    // cascade 파일을 등록해주는 부분(주간) - LibOpenCV
        copyAsset(cascadeDir, is, "vd_vd_53.xml");

        is = getResources().openRawResource(R.raw.vd_vd_54);                    // cascade 파일을 등록해주는 부분(주간) - LibOpenCV
        copyAsset(cascadeDir, is, "vd_vd_54.xml");

        is = getResources().openRawResource(R.raw.vd_vd_55);                    // cascade 파일을 등록해주는 부분(주간) - LibOpenCV
        copyAsset(cascadeDir, is, "vd_vd_55.xml");

        is = getResources().openRawResource(R.raw.vd_vd_56);                    // cascade 파일을 등록해주는 부분(주간) - LibOpenCV
        copyAsset(cascadeDir, is, "vd_vd_56.xml");

        is = getResources().openRawResource(R.raw.vd_vd_57);                    // cascade 파일을 등록해주는 부분(주간) - LibOpenCV
        copyAsset(cascadeDir, is, "vd_vd_57.xml");

        is = getResources().openRawResource(R.raw.vd_vd_58);                    // cascade 파일을 등록해주는 부분(주간) - LibOpenCV
        copyAsset(cascadeDir, is, "vd_vd_58.xml");

        is = getResources().openRawResource(R.raw.vd_vd_59);                    // cascade 파일을 등록해주는 부분(주간) - LibOpenCV
        copyAsset(cascadeDir, is, "vd_vd_59.xml");

        is = getResources().openRawResource(R.raw.vd_vd_60);                    // cascade 파일을 등록해주는 부분(주간) - LibOpenCV
        copyAsset(cascadeDir, is, "vd_vd_60.xml");

        is = getResources().openRawResource(R.raw.vd_vd_61);                    // cascade 파일을 등록해주는 부분(주간) - LibOpenCV
        copyAsset(cascadeDir, is, "vd_vd_61.xml");

        is = getResources().openRawResource(R.raw.vd_vd_62);                    // cascade 파일을 등록해주는 부분(주간) - LibOpenCV
        copyAsset(cascadeDir, is, "vd_vd_62.xml");

        is = getResources().openRawResource(R.raw.vd_vd_64);                    // cascade 파일을 등록해주는 부분(주간) - LibOpenCV
        copyAsset(cascadeDir, is, "vd_vd_64.xml");

        is = getResources().openRawResource(R.raw.vd_vd_66);                    // cascade 파일을 등록해주는 부분(주간) - LibOpenCV
        copyAsset(cascadeDir, is, "vd_vd_66.xml");

        is = getResources().openRawResource(R.raw.vd_vd_night_25);              // cascade 파일을 등록해주는 부분(야간) - LibOpenCV
        copyAsset(cascadeDir, is, "vd_vd_night_25.xml");

        is = getResources().openRawResource(R.raw.vd_vd_night_26);              // cascade 파일을 등록해주는 부분(야간) - LibOpenCV
        copyAsset(cascadeDir, is, "vd_vd_night_26.xml");

        is = getResources().openRawResource(R.raw.vd_vd_night_28);              // cascade 파일을 등록해주는 부분(야간) - LibOpenCV
        copyAsset(cascadeDir, is, "vd_vd_night_28.xml");

        is = getResources().openRawResource(R.raw.vd_vd_night_29);              // cascade 파일을 등록해주는 부분(야간) - LibOpenCV
        copyAsset(cascadeDir, is, "vd_vd_night_29.xml");

        is = getResources().openRawResource(R.raw.vd_vd_night_31);              // cascade 파일을 등록해주는 부분(야간) - LibOpenCV
        copyAsset(cascadeDir, is, "vd_vd_night_31.xml");

        is = getResources().openRawResource(R.raw.vd_vd_night_32);              // cascade 파일을 등록해주는 부분(야간) - LibOpenCV
        copyAsset(cascadeDir, is, "vd_vd_night_32.xml");

        is = getResources().openRawResource(R.raw.vd_vd_night_33);              // cascade 파일을 등록해주는 부분(야간) - LibOpenCV
        copyAsset(cascadeDir, is, "vd_vd_night_33.xml");

        is = getResources().openRawResource(R.raw.vd_vd_night_34);              // cascade 파일을 등록해주는 부분(야간) - LibOpenCV
        copyAsset(cascadeDir, is, "vd_vd_night_34.xml");

        is = getResources().openRawResource(R.raw.vd_vd_night_35);              // cascade 파일을 등록해주는 부분(야간) - LibOpenCV
        copyAsset(cascadeDir, is, "vd_vd_night_35.xml");

        is = getResources().openRawResource(R.raw.vd_vd_night_37);              // cascade 파일을 등록해주는 부분(야간) - LibOpenCV
        copyAsset(cascadeDir, is, "vd_vd_night_37.xml");

        is = getResources().openRawResource(R.raw.vd_vd_night_38);              // cascade 파일을 등록해주는 부분(야간) - LibOpenCV
        copyAsset(cascadeDir, is, "vd_vd_night_38.xml");

        is = getResources().openRawResource(R.raw.vd_vd_night_40);              // cascade 파일을 등록해주는 부분(야간) - LibOpenCV
        copyAsset(cascadeDir, is, "vd_vd_night_40.xml");

        is = getResources().openRawResource(R.raw.vd_vd_night_41);              // cascade 파일을 등록해주는 부분(야간) - LibOpenCV
        copyAsset(cascadeDir, is, "vd_vd_night_41.xml");

        is = getResources().openRawResource(R.raw.vd_vd_night_43);              // cascade 파일을 등록해주는 부분(야간) - LibOpenCV
        copyAsset(cascadeDir, is, "vd_vd_night_43.xml");

        is = getResources().openRawResource(R.raw.vd_vd_night_44);              // cascade 파일을 등록해주는 부분(야간) - LibOpenCV
        copyAsset(cascadeDir, is, "vd_vd_night_44.xml");

        is = getResources().openRawResource(R.raw.vd_vd_night_45);              // cascade 파일을 등록해주는 부분(야간) - LibOpenCV
        copyAsset(cascadeDir, is, "vd_vd_night_45.xml");

        is = getResources().openRawResource(R.raw.vd_vd_night_46);              // cascade 파일을 등록해주는 부분(야간) - LibOpenCV
        copyAsset(cascadeDir, is, "vd_vd_night_46.xml");

        is = getResources().openRawResource(R.raw.vd_vd_night_47);              // cascade 파일을 등록해주는 부분(야간) - LibOpenCV
        copyAsset(cascadeDir, is, "vd_vd_night_47.xml");

        is = getResources().openRawResource(R.raw.vd_vd_night_48);              // cascade 파일을 등록해주는 부분(야간) - LibOpenCV
        copyAsset(cascadeDir, is, "vd_vd_night_48.xml");

        is = getResources().openRawResource(R.raw.vd_vd_night_49);              // cascade 파일을 등록해주는 부분(야간) - LibOpenCV
        copyAsset(cascadeDir, is, "vd_vd_night_49.xml");

        is = getResources().openRawResource(R.raw.vd_vd_night_50);              // cascade 파일을 등록해주는 부분(야간) - LibOpenCV
        copyAsset(cascadeDir, is, "vd_vd_night_50.xml");

        is = getResources().openRawResource(R.raw.vd_vd_night_52);              // cascade 파일을 등록해주는 부분(야간) - LibOpenCV
        copyAsset(cascadeDir, is, "vd_vd_night_52.xml");

        is = getResources().openRawResource(R.raw.vd_vd_night_53);              // cascade 파일을 등록해주는 부분(야간) - LibOpenCV
        copyAsset(cascadeDir, is, "vd_vd_night_53.xml");

        is = getResources().openRawResource(R.raw.vd_vd_night_54);              // cascade 파일을 등록해주는 부분(야간) - LibOpenCV
        copyAsset(cascadeDir, is, "vd_vd_night_54.xml");

        is = getResources().openRawResource(R.raw.vd_vd_night_55);              // cascade 파일을 등록해주는 부분(야간) - LibOpenCV
        copyAsset(cascadeDir, is, "vd_vd_night_55.xml");

        is = getResources().openRawResource(R.raw.vd_vd_night_56);              // cascade 파일을 등록해주는 부분(야간) - LibOpenCV
        copyAsset(cascadeDir, is, "vd_vd_night_56.xml");

        is = getResources().openRawResource(R.raw.vd_vd_night_57);              // cascade 파일을 등록해주는 부분(야간) - LibOpenCV
        copyAsset(cascadeDir, is, "vd_vd_night_57.xml");

        is = getResources().openRawResource(R.raw.vd_vd_night_58);              // cascade 파일을 등록해주는 부분(야간) - LibOpenCV
        copyAsset(cascadeDir, is, "vd_vd_night_58.xml");

        is = getResources().openRawResource(R.raw.vd_vd_night_60);              // cascade 파일을 등록해주는 부분(야간) - LibOpenCV
        copyAsset(cascadeDir, is, "vd_vd_night_60.xml");

        is = getResources().openRawResource(R.raw.vd_vd_night_61);              // cascade 파일을 등록해주는 부분(야간) - LibOpenCV
        copyAsset(cascadeDir, is, "vd_vd_night_61.xml");

        is = getResources().openRawResource(R.raw.vd_vd_night_62);              // cascade 파일을 등록해주는 부분(야간) - LibOpenCV
        copyAsset(cascadeDir, is, "vd_vd_night_62.xml");

        is = getResources().openRawResource(R.raw.vd_vd_night_64);              // cascade 파일을 등록해주는 부분(야간) - LibOpenCV
        copyAsset(cascadeDir, is, "vd_vd_night_64.xml");

        is = getResources().openRawResource(R.raw.vd_vd_night_66);              // cascade 파일을 등록해주는 부분(야간) - LibOpenCV
        copyAsset(cascadeDir, is, "vd_vd_night_66.xml");

        // Example: "/d/app_cascade/vd_vd_25.xml" splits into "", "d", "app_cascade",
        // "vd_vd_25.xml". The loops skip the last element and rebuild "/d/app_cascade/", where the
        // empty first element restores the leading slash.
        pathArray = lanePath.split("/");

        for (int i = 0; i < pathArray.length - 1; i++){                        //파일명을 제외한 디렉터리 경로를 재조합
            cascadePath += pathArray[i] + "/";
        }

        for (int i = 0; i < pathArray.length - 1; i++){                        //파일명을 제외한 디렉터리 경로를 재조합
            nightCascadePath += pathArray[i] + "/";
        }

        // The result is a path prefix, not a file. Appending a number and .xml, e.g. 25 to get
        // ".../vd_vd_25.xml", names one of the copied files.
        cascadePath += "vd_vd_";                                               //경로와 파일명 접두어를 결합
        nightCascadePath += "vd_vd_night_";                                    //경로와 파일명 접두어를 결합
    }

    /**
     * Read by other code once startProgram has run; returns an empty string before then.
     */
    public String getCascadePath() {
        return cascadePath;                                              //경로를 반환 - LibOpenCV
    }
    public String getNightCascadePath() {
        return nightCascadePath;                                              //야간 경로를 반환 - LibOpenCV
    }
    /**
     * Reflects only the connected/disconnected broadcasts seen since this activity registered its
     * receiver.
     */
    public boolean isBleConnected() {
        return bleConnected;                                             //Bluetooth 상태값 반환
    }

    @Override
    public void onLocation(double latitude, double longitude, int speed) { //latitude, longitude에 대하여 현재 위치, speed는 차량에 대한 속도를 불러오기 위한 값
        this.latitude = latitude;                                         //latitude에 대한 전역 설정
        this.longitude = longitude;                                       //longitude에 대한 전역 설정
        this.speed = speed;                                               //speed에 대한 전역 설정

        // Example: connected and a sample seen since the last fix, so this fix is forwarded and
        // btNotified is cleared; the next fix without a new sample sets sendGpsToService to false.
        if (bleConnected && btNotified) {                                 //bleConnected, btNotified 가 모두 참일 때만 sendGpsToService를 설정한다.
            sendGpsToService = true;
            btNotified = false;
        } else {
            sendGpsToService = false;
        }

        // A registered DriveEventListener takes priority, so no GPS intent reaches
        // DriveInfoService while one is set.
        if (callback != null) {                                          //만약 callback이 Null이 아닐때 함수 실행
            callback.onLocation(latitude, longitude, speed);
        } else {
            if (sendGpsToService) {
                Intent service = new Intent(getApplicationContext(), DriveInfoService.class);
                service.setAction("com.landazo.dassistance.action.drive.gps");
                service.putExtra("extra.vehicle.unique_id", vehicleUniqueId);
                service.putExtra("extra.speed", speed);
                service.putExtra("extra.gps.latitude", latitude);
                service.putExtra("extra.gps.longitude", longitude);
                startService(service);
            }
        }
        // Saved as strings on every fix, whichever branch ran above.
        CommonUtils.putPreference(getApplicationContext(), "SharPrefKey.vehicle.locator.latitude", String.valueOf(latitude));
        CommonUtils.putPreference(getApplicationContext(), "SharPrefKey.vehicle.locator.longitude", String.valueOf(longitude));
    }

    public void setIntentListener(IntentListener listener) {
        // Passing null restores the activity's own sample-packet handling.
        this.listener = listener;
    }

    public void setDriveEventListener(DriveEventListener listener) {
        // Passing null sends location fixes back to DriveInfoService.
        this.callback = listener;
    }

    @Override
    public void onAddress(String address) {
        // Addresses are dropped when no listener is set.
        if (callback != null) {
            callback.onAddress(address);
        }
    }

    /**
     * 카메라 부분 Permission 설정하는 부분
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void checkCameraPermission() {                              //권한요청을 해주기 위한 함수로 CheckSelfPermission을 사용하여 카메라 권한을 요청하여준다.
        // Called only on API 23 and later, from onCreate. When the permission is missing it is
        // requested, and the answer goes to onRequestPermissionsResult, which only logs it;
        // startup does not wait for it.
        int hasCAMERAPermission = checkSelfPermission(Manifest.permission.CAMERA);
        Log.i(TAG, "CheckPermission : " + hasCAMERAPermission);               //현재 있는 Permission을 체크하여 로그를 남김

        int checkCameraPermission = checkSelfPermission(Manifest.permission.CAMERA);        //카메라 권한 확인

        //권한 요청을 진행해주는 부분
        if (hasCAMERAPermission == PackageManager.PERMISSION_GRANTED
                && checkCameraPermission == PackageManager.PERMISSION_GRANTED)
        {
            Log.e(TAG, "permission deny");
        } else {
            requestPermissions(new String[]{Manifest.permission.CAMERA, Manifest.permission.CAMERA}, cameraRequestCode);     //실제로 권한을 요청해주는 함수
        }

    }


    private String copyAsset(File cascadeDir, InputStream is, String fileName) { //Resource 스트림에서 읽어온 값을 파일에 쓰고 Absolute 경로를 반환하는 함수
        // try-with-resources closes both the output file and the passed-in stream, so callers must
        // not reuse is afterwards. The absolute path is returned even when the copy fails, because
        // IOException is only logged.
        File mCascadeFile = new File(cascadeDir, fileName);  //mCascadeFile을 만들고 Stream의 모든 데이터를 읽어와서 쓰기를 실행
        try (InputStream in = is; FileOutputStream os = new FileOutputStream(mCascadeFile)) {

            byte[] buffer = new byte[4096];    //4096 바이트 버퍼
            int bytesRead;

            //파일의 마지막까지 읽었는지 아닌지에 대한 여부를 read로 판단하고 값의 여부에 따라 FileOutputStream에 복사한다.
            while ((bytesRead = in.read(buffer)) != -1) {
                os.write(buffer, 0, bytesRead);
            }
        } catch (IOException  e) {
            e.printStackTrace();
        }

        return mCascadeFile.getAbsolutePath();
    }

    @Override
    public void onGpsDisabled() {
        if (callback != null) {
            callback.onEmptyCallback();
        }
    }

    @Override
    public void onPermissionDenied() {
        if (callback != null) {
            callback.showToast();
        }
    }

    /**
     * Null until startProgram has read a car record.
     */
    public String getVehicleUniqueId() {
        return vehicleUniqueId;
    }

    public int getFuelType() {
        return fuelType;
    }

    @Override                                       //어플을 종료하는 부분
    public void onBackPressed() {
        // The fragment decides first. If it returns true it consumed the press. Otherwise a
        // non-home fragment is replaced by LiveAdasFragment, and the home fragment goes through
        // the two-press check. A fragment that does not implement BackPressHandler quits at once.
        android.support.v4.app.Fragment checkableFragment = getSupportFragmentManager().findFragmentById(R.id.container);
        boolean quit = true;
        if (checkableFragment instanceof BackPressHandler) {
            BackPressHandler fragment = (BackPressHandler) checkableFragment;
            if (!fragment.onBackPressed()) {
                if (!(checkableFragment instanceof LiveAdasFragment)) {
                    showFragment(LiveAdasFragment.newInstance());
                    // Resets the quit window so that returning home never counts as the first of
                    // the two presses.
                    quitPending = false;
                    quit = false;
                } else {
                    quit = handleQuitPress();
                }
            } else {
                quit = false;
            }
        }

        // On quit, the pre_track preference is cleared and every activity in ActivityStack is
        // finished, not just this one.
        if (quit) {
            super.onBackPressed();
            Preferences.putPreference(LiveAdasActivity.this, "pre_track", "");
            ActivityStack.finishAll();
        }
    }

    //전체적인 초기값을 설정 - LibOpenCV
    @Override
    protected void onCreate(Bundle savedInstanceState) {            //전체적인 초기설정을 해주는 부분
        super.onCreate(savedInstanceState);
        // Window features must be requested before any content is added, which happens later in
        // startProgram.
        requestWindowFeature(Window.FEATURE_NO_TITLE);              //타이틀바 제거
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN); //화면전체로 변경
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);                                         //화면이 켜져있을수 있게 설정해주는 함수

        //카메라의 Permission을 요청하기 위한 함수를 실행
        //checkCameraPermission함수를 참조
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            checkCameraPermission();
        }

        //Open Cv 초기화를 진행하는 부분
        if (!OpenCVLoader.initDebug()) {
            Log.d(TAG, "Internal OpenCV library not found. Using OpenCV Manager for initialization");
            OpenCVLoader.initAsync("2.4.11", this, openCvLoader);
        } else {
            Log.d(TAG, "OpenCV library found inside package. Using it!");
            openCvLoader.onManagerConnected(LoaderCallbackInterface.SUCCESS);
        }

        Log.d(TAG, "App Debug mode : " + SmartPhoneApplication.isDebuggable());
        // The logcat process runs only in debuggable builds; onDestroy stops it.
        if (SmartPhoneApplication.isDebuggable()) {        //DeviceLog 사용하여 logcat시작
            debugProcess = DeviceLog.startLogcat();
        }

        SendLogsService.scheduleRetry(getApplicationContext(), 10);
        // Runs on every creation, before startProgram has started any location or packet
        // forwarding.
        DriveInfoService.resetTripState();
    }

    //마지막 위치 저장 요청, ADAS 모드 종료 알림, 리시버/전화 리스너/위치 정보/logcat 해제
    @Override
    protected void onDestroy() {                    //앱 실행 중에 어플을 종료하고싶을때 실행됨
        Log.i(TAG, "onDestroy");
        super.onDestroy();
        // The same rule as in onLocation decides whether the final position is sent.
        if (bleConnected && btNotified) {
            sendGpsToService = true;
        } else {
            sendGpsToService = false;
        }

        // The final save is skipped only when both coordinates are 0.0. Example: latitude 0.0 with
        // longitude 127.0 is still sent, with forcedsave set.
        if (sendGpsToService && (latitude != 0.0 || longitude != 0.0)) {        //마지막 위치를 강제로 저장하도록 요청
            Intent service = new Intent(getApplicationContext(), DriveInfoService.class);
            service.setAction("com.landazo.dassistance.action.drive.gps");
            service.putExtra("extra.vehicle.unique_id", vehicleUniqueId);
            service.putExtra("extra.speed", speed);
            service.putExtra("extra.gps.latitude", latitude);
            service.putExtra("extra.gps.longitude", longitude);
            service.putExtra("extra.gps.forcedsave", Boolean.TRUE);
            startService(service);
        }

        // Sent only if the opening mode change in startProgram was sent.
        if (serviceStarted) {                          //ADAS 모드 종료를 알려주는 부분
            AdasModeBroadcaster.sendModeChange(getApplicationContext(), 300, null);
        }

        // Both helpers check their own state, so they do nothing if startProgram redirected
        // instead of completing setup.
        unregisterBluetoothReceiver();
        stopPhoneListening();

        if (locatorHelper != null) {
            locatorHelper.stopUpdates();
            locatorHelper = null;
        }

        // Files are deleted first because File.delete fails on a directory that still has
        // contents.
        if (cascadeDir != null) {
            File[] cascadeFiles = cascadeDir.listFiles();
            if (cascadeFiles != null) {
                for (File file : cascadeFiles) file.delete();
            }
            cascadeDir.delete();
        }

        if (debugProcess != null) {
            DeviceLog.stopLogcat(debugProcess);
            debugProcess = null;
        }

        System.gc();
    }



    @Override
    protected void onPause() {
        // Only calls super; GPS and the receiver keep running while paused and are released only
        // in onDestroy.
        super.onPause();
    }

    //요청한 권한에 대한 결과를 로그로 남기는 부분
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only logs the camera result; a denial does not stop setup or the OpenCV load.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch(requestCode)

        {
            case cameraRequestCode:
                Log.d(TAG, "MY_PERMISSION_REQUEST_CAMERA");
                break;

            default:
        }
    }

    @Override
    protected void onResume() {
        // Only calls super; nothing is restarted on resume.
        super.onResume();
    }



//////////////////////////////////////////////////////////////// Phone Call /////////////////////////////////////////////////

    private class PhoneCallListener extends PhoneStateListener {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            switch (state) {
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    enableSpeaker();
                    break;
                case TelephonyManager.CALL_STATE_IDLE:
                    disableSpeaker();
                    break;
                default:
            }
        }
    }

    /**
     * Kept so stopPhoneListening can unregister the same instance that was registered.
     */
    LiveAdasActivity.PhoneCallListener phoneListener = null;

    private void startPhoneListening() {
        TelephonyManager telMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A new listener is made on each call, so calling this twice without stopping leaves the
        // first one registered.
        phoneListener = new LiveAdasActivity.PhoneCallListener();
        telMgr.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    private void stopPhoneListening() {
        TelephonyManager telMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (phoneListener != null) {
            // LISTEN_NONE removes every event subscription for this listener.
            telMgr.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
            phoneListener = null;
        }
    }

    public void enableSpeaker() {
        // The speaker is switched on only while the application reports itself in the foreground;
        // a call answered in the background keeps the current audio route.
        if (SmartPhoneApplication.getInstance().isInForeground()) {
            AudioManager audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
            audioManager.setMode(AudioManager.MODE_IN_CALL);
            audioManager.setSpeakerphoneOn(true);
        }
    }

    /**
     * Runs on every idle transition, so the audio mode is reset to MODE_NORMAL even when
     * enableSpeaker did not change it.
     */
    public void disableSpeaker() {
        AudioManager audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
        audioManager.setMode(AudioManager.MODE_NORMAL);
        audioManager.setSpeakerphoneOn(false);
    }
}
