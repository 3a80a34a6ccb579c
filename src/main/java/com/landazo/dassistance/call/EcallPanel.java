/*
 * Runs an emergency-call panel and a ticking clock on the live screen. The constructor reads the
 * contact numbers from default SharedPreferences once, binds the views and click listeners, and
 * starts ClockHandler. The handler first fires after one second and then reposts itself every 500
 * ms to refresh the clock text and the fragment's searching text. Opening the panel through
 * setEcallActive sets the fragment's mode to 1 and arms a countdown that the same handler
 * decrements on each tick; going below zero dials the primary contact. Any call or cancel closes
 * the panel and sets mode back to 0.
 */
package com.landazo.dassistance.call;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.landazo.dassistance.R;
import com.landazo.dassistance.fragment.LiveAdasFragment;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class EcallPanel implements View.OnClickListener {
    private final String tag = EcallPanel.class.getSimpleName();
    private Context context = null;
    private LiveAdasFragment mainScreen = null;

    private TextView clockView;
    private TextView cancelCountView;

    private FrameLayout ecallLayout;
    private TextView primaryNameView;
    private TextView secondaryNameView;
    private TextView primaryNumberView;
    private TextView secondaryNumberView;
    private TextView insuranceNumberView;
    private TextView insuranceTitleView;
    private TextView insuranceCallView;
    private TextView rescueNumberView;

    private LinearLayout insuranceLayout;

    private String primaryName;
    private String secondaryName;
    private String primaryContact;
    private String secondaryContact;
    private String insuranceContact;
    private String emergencyContact;
    private String rescueContact;

    /**
     * These are the values written to the fragment's mode; AdasWarningManager only shows warnings
     * while mode is 0, so stateActive also silences them.
     */
    private final int stateIdle    = 0;
    private final int stateActive  = 1;

    private boolean ecallActive = false;

    // Clock 관련
    private int countdown = 10;

    private ClockHandler clockHandler = null;
    private final int clockMessageId = 2300;

    public EcallPanel(LiveAdasFragment mainScreen, Context context, View view) {
        this.context = context;
        this.mainScreen = mainScreen;
        loadPreferences();
        bindViews(view);
        startClock();
    }

    /**
     * Returns null when the key was never stored, so any contact field can be null.
     */
    private String readPreference(String key) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getString(key, null);
    }

    public class ClockHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case clockMessageId: {

                    // The countdown only runs while the panel is open; the clock keeps updating
                    // either way.
                    if(ecallActive) { // if eCall activated we check countdown value
                        countdown--;

                        if (countdown >= 0) {
                            // Ticks are 500 ms apart, so two ticks make one second. Starting from
                            // 10, the first tick gives 9/2+1 = 5, then 8→5, 7→4 … 1→1, 0→1. The
                            // eleventh tick reaches -1 and dials, about 5.5 seconds after opening.
                            final int remainSec = (countdown / 2) + 1; // 2Hz to 1sec
                            cancelCountView.setText("" + remainSec);
                        } else {  // auto make emergency call
                            // dialContact clears ecallActive first, so the automatic call happens
                            // once per opening rather than on every later tick.
                            dialContact(0);
                        }
                    }

                    updateClock();
                    // The handler reschedules itself after each message, so the clock keeps
                    // running until stopClock removes the pending message.
                    sendMessageDelayed(Message.obtain(this, clockMessageId), 500);

                    mainScreen.updateSearchingText();
                }
            } // switch
        }
    } // class

    private void updateClock() {
        Date today = new Date (System.currentTimeMillis());
        SimpleDateFormat date_form;
        String date;
        String time;

        // The AM/PM marker uses Locale.US, while the time uses the default locale in 12-hour form,
        // giving text like "PM 03:04:05".
        date_form = new SimpleDateFormat ("a", Locale.US);
        date = date_form.format(today);
        date_form = new SimpleDateFormat (" hh:mm:ss");
        time = date_form.format(today);

        clockView.setText("" + date+time);
    }

    private void startClock() {
        if (clockHandler == null) {
            clockHandler = new ClockHandler();
        }
        // The first tick comes after 1000 ms; every later one follows 500 ms after the previous.
        Message msg = clockHandler.obtainMessage(clockMessageId, 0, 0);
        clockHandler.sendMessageDelayed(msg, 1000);
    }

    /**
     * Only the queued message is removed; the handler posts a successor only while handling one,
     * so nothing else restarts the clock.
     */
    public void stopClock() {
        clockHandler.removeMessages(clockMessageId);
    }

    private void loadPreferences() {
        primaryName = readPreference("SharPrefKey.primaryName");
        primaryContact = readPreference("SharPrefKey.primaryContact");
        secondaryName = readPreference("SharPrefKey.secondaryName");
        secondaryContact = readPreference("SharPrefKey.secondaryContact");
        insuranceContact = readPreference("SharPrefKey.insuranceContact");
        emergencyContact = readPreference("SharPrefKey.emergencyContact");
        // The rescue number has its own key, so a country name that contains ", " cannot split it.
        rescueContact = readPreference("SharPrefKey.emergencyNumber");
    }

    private void bindViews(View root) {
        clockView = (TextView) root.findViewById(R.id.txt_auto_top_clock);

        root.findViewById(R.id.layout_ecall_btn).setOnClickListener(this);
        root.findViewById(R.id.layout_expanded_ecall_btn).setOnClickListener(this);

        ecallLayout = (FrameLayout) root.findViewById(R.id.layout_ecall);
        ecallLayout.setVisibility(View.INVISIBLE);

        primaryNameView = (TextView) root.findViewById(R.id.txv_primary_contact_name);
        secondaryNameView = (TextView) root.findViewById(R.id.txv_secondary_contact_name);
        primaryNumberView = (TextView) root.findViewById(R.id.txv_primary_contact_number);
        secondaryNumberView = (TextView) root.findViewById(R.id.txv_secondary_contact_number);
        insuranceNumberView = (TextView) root.findViewById(R.id.txv_insurance_number);

        insuranceTitleView = (TextView) root.findViewById(R.id.txv_insurance_title);
        insuranceCallView = (TextView) root.findViewById(R.id.txv_call_insurance);
        rescueNumberView = (TextView) root.findViewById(R.id.txv_rescue_number);
        cancelCountView = (TextView) root.findViewById(R.id.txv_cancel_count);

        insuranceLayout = (LinearLayout) root.findViewById(R.id.layout_insurance);

        root.findViewById(R.id.txv_cancel).setOnClickListener(this);
        root.findViewById(R.id.txv_call_secondary_contact).setOnClickListener(this);
        root.findViewById(R.id.txv_call_insurance).setOnClickListener(this);
        root.findViewById(R.id.txv_call_rescue).setOnClickListener(this);
    }

    /**
     * The value 0 selects the primary contact and is what the countdown passes; other values are
     * clicked view ids. The panel is closed and the fragment's sendEcall runs before any call is
     * placed, and an unmatched id still does both but dials nothing.
     */
    private void dialContact(int resourceId) {
        setEcallActive(false);
        mainScreen.sendEcall();

        switch(resourceId) {
            case 0: mainScreen.makeCall(primaryContact);
                break;
            case R.id.txv_call_secondary_contact: mainScreen.makeCall(secondaryContact);
                break;
            case R.id.txv_call_insurance: mainScreen.makeCall(insuranceContact);
                break;
            case R.id.txv_call_rescue:
                // The rescue number is dialed only when a non-empty value was stored; the other
                // branches hand their value to makeCall as is.
                if (rescueContact != null && rescueContact.length() > 0) {
                    mainScreen.makeCall(rescueContact);
                }
                break;
            default:
                break;
        }
    }

    /////////////////////////////////// 여기서부터 EventHandler 동작 ///////////////////////////////////////
    public void setEcallActive(boolean active) {
        if (active) {
            mainScreen.mode = stateActive;
            countdown = 10;
            // "5" matches what the first tick shows for countdown 10, so the number does not jump
            // when ticking starts.
            cancelCountView.setText("5");

            primaryNameView.setText(primaryName);
            primaryNumberView.setText(primaryContact);
            secondaryNameView.setText(secondaryName);
            secondaryNumberView.setText(secondaryContact);
            // The rescue row shows the stored emergencyContact text, while the rescue button dials
            // rescueContact, which is read from a different key.
            rescueNumberView.setText(emergencyContact);
            // With no insurance number, the insurance row is greyed out and its call text is
            // emptied and made unclickable, so it cannot reach dialContact.
            if (insuranceContact != null && insuranceContact.length() > 0) {
                insuranceNumberView.setText(insuranceContact);
            } else {
                insuranceLayout.setBackgroundResource(R.drawable.ecall_message_bt_un);
                insuranceTitleView.setTextColor(Color.rgb(230,230,230));
                insuranceNumberView.setText("");
                insuranceCallView.setText("");
                insuranceCallView.setClickable(false);
            }

            ecallLayout.setVisibility(View.VISIBLE);
        } else {
            mainScreen.mode = stateIdle;
            ecallLayout.setVisibility(View.INVISIBLE);
        }

        // Every path that opens or closes the panel goes through this method, so mode, visibility
        // and this flag change together.
        ecallActive = active; // IMPORTANT !!!
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.txv_call_secondary_contact:
            case R.id.txv_call_insurance:
            case R.id.txv_call_rescue:
                dialContact(v.getId());
                break;
            case R.id.layout_ecall_btn:
            case R.id.layout_expanded_ecall_btn:
                // Either eCall button toggles the panel, so pressing it while the panel is open
                // closes it without dialing.
                setEcallActive(!ecallActive);
                break;
            case R.id.txv_cancel:
                setEcallActive(false);
                break;
        } // switch
    } // onClick
}
