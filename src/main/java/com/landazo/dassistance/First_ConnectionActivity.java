/*
 * Walks the user through turning Bluetooth on and confirming that a target device is paired before
 * moving on to the car-info step. Each onResume runs checkBluetooth, which fetches the default
 * adapter and closes the screen if there is none. If Bluetooth is off, it asks once to enable it;
 * if on, it scans bonded devices by name. A match enables the next button, sets deviceConnected
 * and starts the Bluetooth service if not already running; no match offers a dialog that opens
 * system Bluetooth settings. Enable prompts use request code 2, and onActivityResult keeps the
 * toggle, button and deviceConnected in step with the user's answer.
 */
package com.landazo.dassistance;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.landazo.dassistance.adapter.DialogHelper;
import com.landazo.dassistance.bluetooth.BleUtil;
import com.landazo.dassistance.utility.CommonUtils;
import com.landazo.dassistance.utility.LoadingDialog;

import java.util.Iterator;
import java.util.Set;

//연결하기 설명 페이지
public class First_ConnectionActivity extends Activity implements View.OnClickListener {

    private final String TAG = "ConnectionActivity";

    /**
     * Filled lazily by checkBluetooth; the click handlers dereference it and rely on onResume
     * having run first.
     */
    public static BluetoothAdapter bluetoothAdapter = null;
    private Button nextButton, cancelButton;
    private CardView manualPairingCard;
    private TextView guideText, titleText;
    /**
     * Static and package-visible, so it holds the toggle of the most recently created instance.
     */
    static ToggleButton bluetoothToggle;
    private Set<BluetoothDevice> bondedDevices = null;
    /**
     * deviceConnected gates the next button; firstEnableRequest limits the automatic enable prompt
     * to one per instance; pairingInProgress suppresses the pairing dialog while loading is shown.
     */
    private boolean deviceConnected = false, firstEnableRequest = true, pairingInProgress = false;
    /**
     * Non-null only while a loading dialog is on screen.
     */
    private LoadingDialog loadingDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_first_bt_connection);

        initViews();
    }

    private void initViews() {
        nextButton = (Button) findViewById(R.id.btn_next);
        cancelButton = (Button) findViewById(R.id.btn_cancel);
        // Both buttons start disabled; only a matched paired device enables next.
        setButtonEnabled(cancelButton, false);
        setButtonEnabled(nextButton, false);
        nextButton.setOnClickListener(this);

        manualPairingCard = (CardView) findViewById(R.id.card_bt_manual_pairing);
        guideText = (TextView) findViewById(R.id.tv_bt_set_guide);
        titleText = (TextView) findViewById(R.id.tv_bt_title);
        manualPairingCard.setOnClickListener(this);

        bluetoothToggle = (ToggleButton) findViewById(R.id.tglBtnOnOff);
        bluetoothToggle.setOnClickListener(this);

        Typeface boldTypeface = Typeface.createFromAsset(getAssets(), "fonts/HYGothic_A1_800.otf");
        Typeface semiBoldTypeface = Typeface.createFromAsset(getAssets(), "fonts/HYGothic_A1_600.otf");

        cancelButton.setTypeface(semiBoldTypeface);
        nextButton.setTypeface(semiBoldTypeface);
        titleText.setTypeface(boldTypeface);
        guideText.setTypeface(boldTypeface);
    }

    private void setButtonEnabled(Button v, boolean enabled) {
        int enColor = R.color.color_button_enable;
        int disColor = R.color.color_button_disable;
        // API 23 and later use ContextCompat; older releases fall back to Resources.getColor.
        v.setTextColor(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                ContextCompat.getColor(getApplicationContext(), enabled ? enColor : disColor) :
                getResources().getColor(enabled ? enColor : disColor));
        v.setEnabled(enabled);
    }

    //블루투수가 연결돼 있는지 확인
    private void checkBluetooth() {
        if (bluetoothAdapter == null) {
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        }
        if (bluetoothAdapter == null) {
            finish();
            return;
        }
        // The toggle is only forced on here; the off state is set in onActivityResult.
        if (bluetoothAdapter.isEnabled() == true) {
            //블루투수가 켜져 있으면 스위치 체크
            bluetoothToggle.setChecked(true);

            //연결 대상 디바이스가 페어링돼 있는지 확인
            if (checkPairedDevices()) {
                Toast.makeText(getApplicationContext(), R.string.bluetooth_searching_result, Toast.LENGTH_SHORT).show();
                showLoading(false);
                setButtonEnabled(nextButton, true);
                deviceConnected = true;
                // The service is looked up by class name so that a running instance is not started
                // twice.
                if (!BleUtil.isServiceRunning(getApplicationContext(), "com.landazo.dassistance.bluetooth.BTService")) {
                    BleUtil.startBleService(getApplicationContext());
                }
            }
            //디바이스가 페어링돼있지 않으면 메세지를 디스플레이
            else if (!pairingInProgress) {
                // The dialog reports through this handler; a message with what equal to 1 opens
                // Bluetooth settings, and other values are ignored.
                DialogHelper helper = new DialogHelper(First_ConnectionActivity.this, new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        super.handleMessage(msg);

                        switch (msg.what) {
                            case 1:
                                Intent intent = new Intent(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                                break;
                        }
                    }
                });
                helper.showQuestion(getString(R.string.bluetooth_pairing_dialog_title), getString(R.string.bluetooth_pairing_dialog));
            }
        }
        //블루투수가 켜져 있지 않으면 켜져 있도록 활성화
        else if (firstEnableRequest) {
            // Cleared before the prompt so the onResume that follows a refusal does not prompt
            // again; later attempts go through the toggle or the manual pairing card.
            firstEnableRequest = false;
            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableIntent, 2);
        }
    }

    private void showLoading(boolean showing) {
        // The flag is set at once so checkBluetooth sees it, but the dialog change runs 100 ms
        // later and reads the flag then, so the last call wins: true followed by false within 100
        // ms shows no dialog.
        pairingInProgress = showing;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (pairingInProgress && loadingDialog == null) {
                    loadingDialog = LoadingDialog.showWithTitle(First_ConnectionActivity.this, "", "", true, true);
                    loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // A user cancel clears the flag, so the next checkBluetooth may show
                            // the pairing dialog again.
                            pairingInProgress = false;
                        }
                    });
                } else if (!pairingInProgress && loadingDialog != null) {
                    loadingDialog.dismiss();
                    loadingDialog = null;
                }
            }
        }, 100);
    }

    //페어링된 디바이스가 대상 디바이스인지 확인
    private boolean checkPairedDevices() {
        boolean connected = false;
        bondedDevices = bluetoothAdapter.getBondedDevices();
        for (BluetoothDevice device : bondedDevices) {
            // A null device name is looked up as an empty string; other names are trimmed first.
            int idx = BleUtil.indexOfDeviceName(device.getName() != null ? device.getName().trim() : "");
            // An index of -1 means no match; the first matching device ends the loop.
            if (idx != -1) {
                Log.i(TAG, "checkConnectionForDevice() find device name = " + BleUtil.deviceNames[idx]);
                connected = true;
                break;
            }
        }
        // Only the failure case changes state here; the success case is left to the caller.
        if (!connected) {
            setButtonEnabled(nextButton, false);
            deviceConnected = false;
        }
        return connected;
    }

    //블루투스 설정 제어
    public boolean setBluetoothEnabled(boolean enabled) {
        // Returns true when nothing needs to change or when an enable prompt is launched; only the
        // disable path reports the adapter's own result.
        boolean success = true;
        boolean isEnabled = bluetoothAdapter.isEnabled();
        if (enabled && !isEnabled) {
            Intent enableBTIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBTIntent, 2);
        } else if (!enabled && isEnabled) {
            // Turning off needs no prompt, unlike turning on.
            success = bluetoothAdapter.disable();
        }
        return success;
    }

    //활동 결과
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 2:
                switch (resultCode) {
                    case RESULT_OK:// 블루투스 활성 상태
                        bluetoothToggle.setChecked(true);
                        // A match here does not enable next; the onResume that follows this result
                        // runs checkBluetooth, which does.
                        checkPairedDevices();
                        break;
                    case RESULT_CANCELED: // 블루투스 비활성 상태
                        bluetoothToggle.setChecked(false);
                        setButtonEnabled(nextButton, false);
                        deviceConnected = false;
                        break;
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // Leaving this screen with back turns Bluetooth off if it is on, using the default adapter
        // rather than the field.
        if (BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            BluetoothAdapter.getDefaultAdapter().disable();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_next:
                if (deviceConnected) {
                    Intent first_car = new Intent(this, First_CarInfoActivity.class);
                    startActivity(first_car);
                } else {
                    Toast.makeText(getApplicationContext(), R.string.bluetooth_need_for_next, Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.card_bt_manual_pairing:
                // With Bluetooth on, the card opens system settings for manual pairing; otherwise
                // it asks to enable Bluetooth first.
                if (bluetoothAdapter.isEnabled()) {
                    Intent intent = new Intent(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                } else {
                    Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    startActivityForResult(enableIntent, 2);
                }
                break;
            case R.id.tglBtnOnOff:
                // Requests the opposite of the adapter's actual state, not of the toggle's checked
                // state.
                setBluetoothEnabled(!bluetoothAdapter.isEnabled());
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    @Override
    protected void onResume() {
        // Runs every time the screen returns, so pairing done in system settings or an enable
        // prompt is picked up.
        checkBluetooth();

        super.onResume();
    }

    @Override
    public void setContentView(int layoutResID) {
        // Every layout set here gets the regular-weight font on all views; initViews then sets
        // heavier fonts on chosen views.
        super.setContentView(layoutResID);

        Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/HYGothic_A1_400.otf");
        CommonUtils.applyTypeface(getWindow().getDecorView(), typeface);
    }
}
