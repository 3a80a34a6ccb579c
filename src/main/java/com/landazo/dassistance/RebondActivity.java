/*
 * Tells the user why the Bluetooth device must be paired again and offers to open the system
 * Bluetooth settings. onCreate picks a cause message from an integer intent extra, then shows a
 * question dialog. A handler message with what == 1 opens settings and closes this screen, and
 * tapping the background also closes it.
 */
package com.landazo.dassistance;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.landazo.dassistance.adapter.DialogHelper;

public class RebondActivity extends Activity {

    private final String TAG = RebondActivity.class.getSimpleName();

    private String causeMessage = "";

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        Log.i(TAG, "onCreate() called");

        setContentView(R.layout.activity_rebond);

        Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/HYGothic_A1_600.otf");
        LinearLayout backgroundLayout = (LinearLayout) findViewById(R.id.layout_main);
        TextView informationTextView = (TextView) findViewById(R.id.tv_information);
        informationTextView.setTypeface(typeface);

        backgroundLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        Intent intent = getIntent();
        if (intent != null) {

            // The extra key is used exactly as spelled. A missing extra yields 2000, which, like
            // any value other than 1000 or 1100, selects the not-matched message.
            int errorCause = intent.getIntExtra("ble.need.bond.cuase", 2000);

            if (errorCause == 1000) {
                causeMessage = getString(R.string.ble_need_rebond_cause_upgrade);
            } else if (errorCause == 1100) {
                causeMessage = getString(R.string.ble_need_rebond_cause_nodevice);
            } else {
                causeMessage = getString(R.string.ble_need_rebond_cause_notmatch);
            }

        } else {
            causeMessage = getString(R.string.ble_need_rebond_cause_notmatch);
        }

        showPairingDialog();
    }

    private void showPairingDialog() {

        // An anonymous Handler on the main looper. Only what == 1 opens Bluetooth settings in a
        // new task and then finishes this activity.
        DialogHelper dialogHelper = new DialogHelper(this, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (msg.what == 1) {
                    Intent intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    finish();
                }
            }
        });
        dialogHelper.showQuestion(getString(R.string.bluetooth_pairing_dialog_title), causeMessage);
    }
}
