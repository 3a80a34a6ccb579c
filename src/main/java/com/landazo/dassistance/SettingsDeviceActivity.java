/*
 * Shows a two-row device settings menu (installed firmware version, newest available version) and
 * runs a firmware update flow from it. A tap on the second row, when online and idle, posts
 * message 3000 to the handler, which fetches the version info. The response posts 3003 if the
 * firmware is already current, or 3001 with URL and size, which starts a download shown in a
 * progress dialog. A successful download posts 3002 after 700 ms, which broadcasts the file path;
 * broadcasts about the upgrade then reuse the same dialog. onPause cancels tasks, clears queued
 * messages and unregisters the receiver, and onResume registers it again.
 */
package com.landazo.dassistance;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.landazo.dassistance.adapter.SubMenuAdapter;
import com.landazo.dassistance.model.MenuItem;
import com.landazo.dassistance.network.ApiEndpoints;
import com.landazo.dassistance.network.ChartCallback;
import com.landazo.dassistance.network.FirmwareDownloadTask;
import com.landazo.dassistance.network.ResponseCallback;
import com.landazo.dassistance.utility.CommonUtils;
import com.landazo.dassistance.utility.NetworkUtil;
import com.landazo.dassistance.utility.ProgressBarDialog;
import com.landazo.dassistance.utility.RecyclerItemClickListener;
import com.landazo.dassistance.utility.SnappingLinearLayoutManager;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsDeviceActivity extends Activity {

    private static final String TAG = SettingsDeviceActivity.class.getSimpleName();

    /**
     * Created lazily by showDialog and set back to null by its dismiss listener, so a non-null
     * value means a dialog object exists, not that it is showing.
     */
    private ProgressBarDialog progressDialog = null;
    private LinearLayout progressLayout = null;
    /**
     * These are non-null while a request is in flight; each callback clears its own field, and
     * onMenuItemClick requires both to be null before starting.
     */
    private ChartCallback versionTask = null;
    private FirmwareDownloadTask firmwareTask = null;
    private boolean upgrading = false;

    /**
     * Static, so its value is shared by all instances; the handler sets it before the dialog is
     * created or shown, and showDialog reads it as the dialog title.
     */
    private static String dialogMessage = "";

    private RecyclerView menuList;
    private RecyclerView.LayoutManager layoutManager;
    private ArrayList<MenuItem> menuItems;
    private SubMenuAdapter menuAdapter;

    private ImageView backButton;
    private ImageView carButton;
    private TextView titleView;


    /**
     * With no dialog, one is built using the current dialogMessage; otherwise only the title
     * changes, so the download dialog can be retitled for the upgrade without being recreated.
     */
    private void showDialog(Context context) {
        if (progressDialog == null) {
            progressDialog = new ProgressBarDialog(SettingsDeviceActivity.this, R.style.noBorderDialog, dialogMessage, 100);
            progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // Clearing the field on dismiss makes the next showDialog build a fresh dialog
                    // instead of reusing a dismissed one.
                    progressDialog = null;
                }
            });
        } else {
            progressDialog.updateTitle(dialogMessage);
        }
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.iv_back:
                    onBackPressed();
                    break;
                case R.id.iv_car:
                    Intent intent = new Intent(getApplicationContext(), LiveAdasActivity.class);
                    // With CLEAR_TOP, an existing LiveAdasActivity in the task has the activities
                    // above it removed, and finish() keeps this screen from being left behind.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                    break;
            }
        }
    };

    private void onMenuItemClick(View view, int position) {
        // Only position 1, the update row, reacts; a tap on the version row at position 0 is
        // ignored.
        switch (position) {
            case 1:
                if (NetworkUtil.getConnectivityStatus(getApplicationContext()) == NetworkUtil.TYPE_NOT_CONNECTED) {
                    Toast.makeText(this, getString(R.string.login_unable_connect), Toast.LENGTH_SHORT).show();
                } else {
                    // A tap during a version check or a download does nothing, so repeated taps
                    // cannot start parallel requests.
                    if (versionTask == null && firmwareTask == null) {
                        // Posting through the handler keeps every step of the flow a queued
                        // message that onPause can drop.
                        handler.sendMessage(Message.obtain(handler, 3000));
                    }
                }
                break;
        }
    }

    private void downloadFirmware(String url, String size) {
        // The size string is parsed with Integer.valueOf, so a non-numeric value throws
        // NumberFormatException on the handler thread.
        firmwareTask = new FirmwareDownloadTask(firmwareCallback, Integer.valueOf(size));
        firmwareTask.execute(url);
    }

    private void handleVersionResponse(JSONObject result) {
        // Same key and default 2 as getObdVersionText, so the version compared is the one
        // displayed.
        int obdVersion = (Integer) CommonUtils.getPreference(getApplicationContext(), "SharPrefKey.settings.firm.obdversion", 2);

        try {
            if (result.has("result")) {
                if ("success".equals(result.getString("result"))) {
                    // If any of the three keys is missing, no message is posted and the user sees
                    // nothing beyond the hidden spinner.
                    if (result.has("firmware-version") && result.has("firmware-url") && result.has("firmware-size")) {
                        // Compared as integers: stored 2 with "3" posts 3001, with "2" posts 3003.
                        // A non-numeric value throws NumberFormatException, which the
                        // JSONException catch does not handle.
                        int webVersion = Integer.valueOf(result.getString("firmware-version"));
                        // Saved and shown before the comparison, so the update row is refreshed
                        // even when no download follows.
                        saveWebFirmwareVersion(webVersion);

                        Message message;
                        if (obdVersion < webVersion) {
                            message = Message.obtain(handler, 3001);
                            Bundle bundle = new Bundle();
                            bundle.putString("URL", result.getString("firmware-url"));
                            bundle.putString("SIZE", result.getString("firmware-size"));
                            message.setData(bundle);
                        } else {
                            message = Message.obtain(handler, 3003);
                        }

                        handler.sendMessage(message);
                    }
                } else {
                    Log.e(TAG, "result is not success");
                }
            } else {
                Log.e(TAG, "result key not exist");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void saveWebFirmwareVersion(int version) {
        CommonUtils.putPreference(getApplicationContext(), "SharPrefKey.settings.firm.web.version", version);
        // Index 1 is the update row as built in initViews.
        menuItems.get(1).setValue(getWebVersionText()); // Refresh list UI
        menuAdapter.setItems(menuItems);
    }

    /**
     * Only the path is sent; progress of the upgrade arrives later through upgradeReceiver, not
     * through a reply here.
     */
    private void sendBleUpdateRequest(String filePath) {
        Intent intent = new Intent("com.hyic.dassistance.ble.req.update");
        intent.putExtra("ble.req.update.filename", filePath);
        sendBroadcast(intent);
    }

    private void handleFirmwareResponse(JSONObject result) {
        try {
            if (result.has("result")) {
                if ("success".equals(result.getString("result"))) {
                    if (result.has("filepath")) {
                        Message message = Message.obtain(handler, 3002);

                        Bundle bundle = new Bundle();
                        bundle.putString("PATH", result.getString("filepath"));
                        message.setData(bundle);

                        // Delayed by 700 ms; if onPause runs within that time,
                        // removeCallbacksAndMessages drops it and no update request is broadcast.
                        handler.sendMessageDelayed(message, 700L);
                    }
                } else {
                    Log.e(TAG, "result is not success");
                }
            } else {
                Log.e(TAG, "result key not exist");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Every ending path hides the spinner and clears versionTask so a later tap can start another
     * check.
     */
    private ResponseCallback versionCallback = new ResponseCallback() {
        @Override
        public void onFinish() {
            progressLayout.setVisibility(View.INVISIBLE);
            versionTask = null;
        }

        @Override
        public void onProgress(final int progress) {
        }

        @Override
        public void onError(final Throwable e) {
            progressLayout.setVisibility(View.INVISIBLE);
            // An IOException is shown as a network problem; any other error shows its own message.
            if (e instanceof IOException) {
                Toast.makeText(getApplicationContext(), getString(R.string.common_error) + getString(R.string.login_network_check), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getApplicationContext(), getString(R.string.common_error) + e.getMessage(), Toast.LENGTH_SHORT).show();
            }
            Log.e(TAG, "[onFailure] message : " + e.getMessage() + ", cause" + e.getCause());
            versionTask = null;
        }

        @Override
        public void onSuccess(final JSONObject result) {
            progressLayout.setVisibility(View.INVISIBLE);
            handleVersionResponse(result);
            versionTask = null;
        }
    };

    /**
     * onSuccess leaves the dialog open and only clears the task, while onFinish and onError
     * dismiss it.
     */
    private ResponseCallback firmwareCallback = new ResponseCallback() {
        @Override
        public void onFinish() {
            firmwareTask = null;
            dismissProgressDialog();
        }

        @Override
        public void onProgress(final int progress) {
            // showProgress shows the dialog again if it is hidden, so each report keeps it
            // visible.
            showProgress(progress);
        }

        @Override
        public void onError(final Throwable e) {
            if (e instanceof IOException) {
                Toast.makeText(getApplicationContext(), getString(R.string.common_error) + getString(R.string.login_network_check), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getApplicationContext(), getString(R.string.common_error) + e.getMessage(), Toast.LENGTH_SHORT).show();
            }
            Log.e(TAG, "[onFailure] message : " + e.getMessage() + ", cause : " + e.getCause());
            firmwareTask = null;
            dismissProgressDialog();
        }

        @Override
        public void onSuccess(final JSONObject result) {
            handleFirmwareResponse(result);
            firmwareTask = null;
        }
    };

    /**
     * Built with the no-argument Handler constructor, so it uses the Looper of the thread that
     * creates the activity.
     */
    private final UpgradeHandler handler = new UpgradeHandler(this);

    /**
     * Static with a WeakReference so queued messages do not hold the activity strongly.
     */
    private static class UpgradeHandler extends Handler {

        private final WeakReference<SettingsDeviceActivity> activityRef;

        private UpgradeHandler(SettingsDeviceActivity handleActivity) {
            super();
            activityRef = new WeakReference<SettingsDeviceActivity>(handleActivity);
        }

        @Override
        public void handleMessage(Message msg) {
            SettingsDeviceActivity activity = activityRef.get();
            // Codes 3000 to 3003 are posted only by this class: check, download, hand off, already
            // current.
            switch (msg.what) {
                // request the latest firmware version
                case 3000:
                    activity.progressLayout.setVisibility(View.VISIBLE);
                    activity.requestVersion();
                    break;
                // a newer firmware exists: download it
                case 3001:
                    // Set before showProgress so a new dialog is created with the download title,
                    // or an existing one is retitled.
                    dialogMessage = activity.getString(R.string.setting_firmware_download);
                    activity.showProgress(0);
                    activity.downloadFirmware(msg.getData().getString("URL"), msg.getData().getString("SIZE"));
                    break;
                // download finished: hand the file to the BLE side for upgrading
                case 3002:
                    // This only stores the title; the dialog picks it up at the next showProgress,
                    // such as the upgrade start broadcast.
                    dialogMessage = activity.getString(R.string.setting_firmware_upgrade);
                    activity.sendBleUpdateRequest(msg.getData().getString("PATH"));
                    break;
                // firmware is already up to date
                case 3003:
                    Toast.makeText(activity, activity.getString(R.string.setting_firmware_update_latest), Toast.LENGTH_LONG).show();
                    break;
            }
        }
    }

    private void initViews() {
        // Row order matters: onMenuItemClick, refreshMenu and saveWebFirmwareVersion all address
        // rows by index 0 and 1.
        menuItems = new ArrayList<>();
        menuItems.add(new MenuItem(getString(R.string.setting_firmware_version), getString(R.string.setting_firmware_version_unidentified)));
        menuItems.add(new MenuItem(getString(R.string.setting_firmware_update), getString(R.string.setting_firmware_update_unidentified)));

        menuList = (RecyclerView) findViewById(R.id.rv_settings_device_menu);
        menuAdapter = new SubMenuAdapter(this, menuItems);
        menuList.setAdapter(menuAdapter);
        menuList.setHasFixedSize(true);
        layoutManager = new SnappingLinearLayoutManager(this, SnappingLinearLayoutManager.VERTICAL, false);
        menuList.setLayoutManager(layoutManager);
        menuList.setItemAnimator(new DefaultItemAnimator());
        menuList.addOnItemTouchListener(new RecyclerItemClickListener(getApplicationContext(), menuList, new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                onMenuItemClick(view, position);
            }

            @Override
            public void onItemLongClick(View view, int position) {
            }
        }));


        backButton = (ImageView) findViewById(R.id.iv_back);
        carButton = (ImageView) findViewById(R.id.iv_car);

        backButton.setOnClickListener(clickListener);
        carButton.setOnClickListener(clickListener);

        titleView = (TextView) findViewById(R.id.tv_title);
        // Used as the spinner shown by message 3000 and hidden by every versionCallback path.
        progressLayout = (LinearLayout) findViewById(R.id.layout_progress);

        applyTypeface();
    }

    private void applyTypeface() {
        Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/HYGothic_A1_800.otf");
        // Runs after setContentView has set the regular font on the whole tree, so the title keeps
        // this heavier face.
        titleView.setTypeface(typeface);
    }

    private String getObdVersionText() {
        return getString(R.string.setting_firmware_version_identified, String.valueOf(((Integer) CommonUtils.getPreference(getApplicationContext(), "SharPrefKey.settings.firm.obdversion", 2)).intValue()));
    }

    private String getWebVersionText() {
        int webVersion = (Integer) CommonUtils.getPreference(getApplicationContext(), "SharPrefKey.settings.firm.web.version", 2);
        // The default is 2, so the unidentified text appears only when the stored value is 0 or
        // negative; with no stored value the row shows "2".
        return (webVersion > 0) ? getString(R.string.setting_firmware_update_identified, String.valueOf(webVersion)) : getString(R.string.setting_firmware_update_unidentified);
    }

    private void refreshMenu() {
        menuItems.get(0).setValue(getObdVersionText());
        menuItems.get(1).setValue(getWebVersionText());
        menuAdapter.setItems(menuItems);
    }

    private void requestVersion() {
        versionTask = new ChartCallback(versionCallback);
        versionTask.execute(ApiEndpoints.versionsUrl);
    }

    /**
     * Tracks registration because unregisterReceiver throws IllegalArgumentException for a
     * receiver that is not registered.
     */
    boolean receiverRegistered = false;
    private void registerUpgradeReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.landazo.dassistance.action.fw.upgrade.start");
        filter.addAction("com.landazo.dassistance.action.fw.upgrade.progress");
        filter.addAction("com.landazo.dassistance.action.fw.upgrade.end");
        registerReceiver(upgradeReceiver, filter);
        receiverRegistered = true;
    }

    private void unregisterUpgradeReceiver() {
        try {
            if (receiverRegistered) {
                unregisterReceiver(upgradeReceiver);
                receiverRegistered = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private BroadcastReceiver upgradeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Start and progress both show the dialog; a progress broadcast without the extra
            // reports 0.
            if ("com.landazo.dassistance.action.fw.upgrade.start".equals(action)) {
                upgrading = true;
                showProgress(0);
            } else if ("com.landazo.dassistance.action.fw.upgrade.progress".equals(action)) {
                upgrading = true;
                int progress = intent.getIntExtra("com.landazo.dassistance.extra.progress", 0);
                showProgress(progress);
            } else if ("com.landazo.dassistance.action.fw.upgrade.end".equals(action)) {
                // Dismissal also fires the listener that sets progressDialog to null.
                upgrading = false;
                dismissProgressDialog();
            }
        }
    };

    public void dismissProgressDialog() {
        // Dismisses only a dialog that is showing; with none, this does nothing.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * progressDialog is non-null after showDialog, because the listener clears it only on
     * dismissal.
     */
    public void showProgress(int progress) {
        showDialog(getApplicationContext());
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
        progressDialog.updateProgress(progress);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestWindowFeature must come before setContentView, or Android throws an
        // AndroidRuntimeException.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_settings_device);

        initViews();
        // Fills both rows from stored preferences before any network request.
        refreshMenu();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        System.gc();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (versionTask != null) {
            versionTask.cancel(true);
        }
        if (firmwareTask != null) {
            firmwareTask.cancel(true);
        }

        // A null token removes every pending message, including a delayed 3002.
        handler.removeCallbacksAndMessages(null);
        unregisterUpgradeReceiver();

        upgrading = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with the unregister in onPause, so upgrade broadcasts are handled only while this
        // screen is in the foreground.
        registerUpgradeReceiver();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Every layout set here gets the regular font applied across the whole window's view tree.
        Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/HYGothic_A1_400.otf");
        CommonUtils.applyTypeface(getWindow().getDecorView(), typeface);
    }

}
