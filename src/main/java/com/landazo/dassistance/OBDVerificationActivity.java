/*
 * Walks the driver through a check that the vehicle link delivers left and right turn-signal,
 * brake, accelerator and steering ("handle") samples, as a linear state machine held in
 * currentStep. onCreate registers a broadcast receiver and starts a short delayTimer. The first
 * 40-byte packet, or the timer running out, decides whether the walkthrough starts, an exit
 * warning is shown, or the screen jumps straight to calibration. Each Next press goes through
 * advanceStep. A test state runs the 5-second signalTimer while the receiver Base64-encodes
 * 17-byte samples into the matching deque. A delayed handler message then moves to the done state,
 * which saves those samples on a background task.
 */
package com.landazo.dassistance;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.landazo.dassistance.adapter.DialogHelper;
import com.landazo.dassistance.bluetooth.BleUtil;
import com.landazo.dassistance.broadcast.AdasModeBroadcaster;
import com.landazo.dassistance.database.DatabaseHelper;
import com.landazo.dassistance.database.DriveDatabaseHelper;
import com.landazo.dassistance.database.DatabaseManager;
import com.landazo.dassistance.database.DriveDatabaseManager;
import com.landazo.dassistance.obd.ObdPacket;

import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.Iterator;

/**
 * Every callback here (receiver, both timers, the handler and the buttons) branches on
 * currentStep, so changing the step order means updating all of those switch statements together.
 */
public class OBDVerificationActivity extends Activity {

    private static final String TAG = OBDVerificationActivity.class.getSimpleName();

    private LinearLayout introLayout;
    private LinearLayout step1Layout;
    private TextView step1GuideText;
    private View leftTurnSignalView;
    private View rightTurnSignalView;
    private LinearLayout step2Layout;
    private TextView step2GuideText;
    private View brakeView;
    private View acceleratorView;
    private LinearLayout step3Layout;
    private TextView step3GuideText;
    private View handleView;
    private LinearLayout endSceneLayout;

    private Button cancelButton;
    private Button nextButton;
    private SoundPool soundPool;
    /**
     * Stays -1 until SoundLoadListener reports a successful load; playSound checks it before
     * playing.
     */
    private int loadedSoundId = -1;

    /**
     * Lets unregisterBluetoothReceiver run only when a registration exists, since unregistering a
     * receiver that is not registered throws IllegalArgumentException.
     */
    private boolean receiverRegistered = false;

    /**
     * One buffer per test, filled by recordSample only while currentStep is the matching *_TEST
     * state; 500 is just an initial capacity and ArrayDeque grows past it.
     */
    private ArrayDeque<String> leftTurnSamples = new ArrayDeque<>(500);
    private ArrayDeque<String> rightTurnSamples = new ArrayDeque<>(500);
    private ArrayDeque<String> brakeSamples = new ArrayDeque<>(500);
    private ArrayDeque<String> acceleratorSamples = new ArrayDeque<>(500);
    private ArrayDeque<String> handleSamples = new ArrayDeque<>(500);

    /**
     * Read from DatabaseManager in initScene; while it is null SignalSaveTask writes nothing.
     */
    private String sessionId = null;

    /**
     * Starts at STEP_START (0). initScene moves it to STEP_INTRO, or to STEP_START - 1 (-1), which
     * matches no case, so advanceStep, recordSample and the timers ignore it.
     */
    private int currentStep = 0;

    /**
     * Set from the FROM_SETTINGS extra. When true, Cancel and Back can leave the screen, no mode
     * commands are broadcast, and ending the flow does not open calibration.
     */
    private boolean fromSettings = false;

    private synchronized void setCurrentStep(int step) {
        this.currentStep = step;
    }

    /**
     * Each signal uses three consecutive states: prompt (Next starts the test), test (samples
     * recorded, timer running) and done (samples saved, Next moves on). For example, the left turn
     * signal goes 2 → 3 → 4.
     */
    private static final int STEP_START = 0;
    private static final int STEP_INTRO = 1;
    private static final int STEP_LEFT_SIGNAL = 2;
    private static final int STEP_LEFT_SIGNAL_TEST = 3;
    private static final int STEP_LEFT_SIGNAL_TEST_DONE = 4;
    private static final int STEP_RIGHT_SIGNAL = 5;
    private static final int STEP_RIGHT_SIGNAL_TEST = 6;
    private static final int STEP_RIGHT_SIGNAL_TEST_DONE = 7;
    private static final int STEP_BRAKE_SIGNAL = 8;
    private static final int STEP_BRAKE_SIGNAL_TEST = 9;
    private static final int STEP_BRAKE_SIGNAL_TEST_DONE = 10;
    private static final int STEP_ACCELERATOR_SIGNAL = 11;
    private static final int STEP_ACCELERATOR_SIGNAL_TEST = 12;
    private static final int STEP_ACCELERATOR_SIGNAL_TEST_DONE = 13;
    private static final int STEP_HANDLE_SIGNAL = 14;
    private static final int STEP_HANDLE_SIGNAL_TEST = 15;
    private static final int STEP_HANDLE_SIGNAL_TEST_DONE = 16;
    private static final int STEP_END = 17;

    /**
     * Both the tick period of signalTimer (about ten ticks over 5000 ms, so a turn indicator
     * blinks every half second) and the whole length of delayTimer.
     */
    private static final int TIMER_INTERVAL = 500;

    /**
     * Codes dispatched by ActivityHandler.handleMessage.
     */
    private static final int WHAT_ADVANCE_STEP = 3001;
    private static final int WHAT_INIT_SCENE = 3002;
    private static final int WHAT_FINISH = 1;

    /**
     * Broadcasts mode 301 through AdasModeBroadcaster. It is sent from onCreate and onResume on
     * the non-settings path and paired with sendStopCommand's mode 300 in onPause.
     */
    private void sendStartCommand(Context context) {
        AdasModeBroadcaster.sendModeChange(context, 301, null);
    }

    private void sendStopCommand(Context context) {
        AdasModeBroadcaster.sendModeChange(context, 300, null);
    }

    /**
     * Inflates the layout and initializes both database singletons before sessionId is read, so
     * later saves have a manager and an id. With exitAsBackPressed the step is parked at -1, both
     * buttons are disabled, and 200 ms later WHAT_INIT_SCENE shows the exit warning dialog.
     * Otherwise the intro is shown and BleUtil is asked to turn debug on.
     */
    private void initScene(final boolean exitAsBackPressed) {
        setContentView(R.layout.acticity_obd_verification);

        initViews();

        // Must precede the getInstance call below and any SignalSaveTask, which both use these
        // singletons.
        DriveDatabaseManager.initializeInstance(new DriveDatabaseHelper(getApplicationContext()));
        DatabaseManager.initializeInstance(new DatabaseHelper(getApplicationContext()));

        sessionId = DatabaseManager.getInstance().getLastCarUniqueId();

        if (exitAsBackPressed) {
            currentStep = STEP_START - 1;
            setButtonEnabled(cancelButton, false);
            setButtonEnabled(nextButton, false);
            handler.sendMessageDelayed(Message.obtain(handler, WHAT_INIT_SCENE), 200);
        } else {
            currentStep = STEP_INTRO;
            BleUtil.sendDebugOnRequest(getApplicationContext());
        }
    }

    /**
     * Picks the color through ContextCompat on API 23 and later, and through the older
     * Resources.getColor below that, then toggles clickability to match.
     */
    private void setButtonEnabled(Button button, boolean enabled) {
        button.setTextColor(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                android.support.v4.content.ContextCompat.getColor(getApplicationContext(), enabled ? R.color.color_button_enable : R.color.color_button_disable)
                : getResources().getColor(enabled ? R.color.color_button_enable : R.color.color_button_disable));
        button.setEnabled(enabled);
    }

    /**
     * One 500 ms wait started in onCreate. If no 40-byte packet has cancelled it by then and the
     * step is still START, the walkthrough starts anyway through initScene(false).
     */
    private CountDownTimer delayTimer = new CountDownTimer(TIMER_INTERVAL, TIMER_INTERVAL) {
        @Override
        public void onTick(long millisUntilFinished) {

        }

        @Override
        public void onFinish() {
            // The START check stops a second initScene if a packet already moved the step on.
            if (getCurrentStep() == STEP_START) {
                initScene(false);
            }
        }
    };

    /**
     * Routes the sample to the deque of the test now running; outside a test state it is dropped.
     * Each sample becomes a Base64 string through commons-codec, so a 17-byte sample becomes 24
     * characters (6 groups of 3 bytes, 4 characters each).
     */
    private void recordSample(byte[] sample) {
        switch (getCurrentStep()) {
            case STEP_LEFT_SIGNAL_TEST:
                leftTurnSamples.add(new String(org.apache.commons.codec.binary.Base64.encodeBase64(sample)));
                break;
            case STEP_RIGHT_SIGNAL_TEST:
                rightTurnSamples.add(new String(org.apache.commons.codec.binary.Base64.encodeBase64(sample)));
                break;
            case STEP_BRAKE_SIGNAL_TEST:
                brakeSamples.add(new String(org.apache.commons.codec.binary.Base64.encodeBase64(sample)));
                break;
            case STEP_ACCELERATOR_SIGNAL_TEST:
                acceleratorSamples.add(new String(org.apache.commons.codec.binary.Base64.encodeBase64(sample)));
                break;
            case STEP_HANDLE_SIGNAL_TEST:
                handleSamples.add(new String(org.apache.commons.codec.binary.Base64.encodeBase64(sample)));
                break;
            default:
                break;
        }
    }

    /**
     * Connection broadcasts are received but not acted on; only the sample action does anything.
     */
    private BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.hyic.dassistance.ble.noti.connected".equals(action) || "com.hyic.dassistance.ble.res.connected".equals(action)) {
                // connection changes are not handled on this screen
            } else if ("com.hyic.dassistance.ble.noti.disconnected".equals(action) || "com.hyic.dassistance.ble.res.disconnected".equals(action)) {
                // disconnection is not handled on this screen
            } else if ("btservice.noti.sample".equals(action)) {
                byte[] sample = intent.getByteArrayExtra("btservice.noti.sample.object");

                if (sample != null) {
                    // 17-byte payloads are test samples. A 40-byte payload is parsed only while
                    // the step is START, and every branch moves the step away from START, so only
                    // the first one counts.
                    if (sample.length == 17) {
                        recordSample(sample);
                    } else if (sample.length == 40) {
                        if (getCurrentStep() == STEP_START) {
                            delayTimer.cancel();
                            ObdPacket obdPacket = new ObdPacket(sample);
                            // Zero speed with an event count below 1000 starts the walkthrough.
                            // For example, speed 0 with 1500 events goes to the else branch, which
                            // shows the exit dialog when opened from settings and otherwise skips
                            // to calibration.
                            if (obdPacket.getSpeed() == 0 && obdPacket.getEventCount() < 1000) {
                                initScene(false);
                            } else {
                                if (fromSettings) {
                                    initScene(true);
                                } else {
                                    // Setting END first makes any later 40-byte packet fail the
                                    // START check before finish() takes effect.
                                    setCurrentStep(STEP_END);
                                    startCalibration();
                                    finish();
                                }
                            }
                        }
                    }
                }
            }
        }
    };

    /**
     * A 5-second test window shared by all five tests; start() restarts it from the full duration.
     * Ticks animate the indicator for the current test, and onFinish hides it and schedules the
     * move to the done state.
     */
    private CountDownTimer signalTimer = new CountDownTimer(5000, TIMER_INTERVAL) {
        @Override
        public void onTick(long millisUntilFinished) {
            // Turn signals blink by toggling, while pedals and steering are only made visible and
            // stay lit for the whole window.
            switch (getCurrentStep()) {
                case STEP_LEFT_SIGNAL_TEST:
                    toggleView(leftTurnSignalView);
                    break;
                case STEP_RIGHT_SIGNAL_TEST:
                    toggleView(rightTurnSignalView);
                    break;
                case STEP_BRAKE_SIGNAL_TEST:
                    showView(brakeView);
                    break;
                case STEP_ACCELERATOR_SIGNAL_TEST:
                    showView(acceleratorView);
                    break;
                case STEP_HANDLE_SIGNAL_TEST:
                    showView(handleView);
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onFinish() {
            switch (getCurrentStep()) {
                case STEP_LEFT_SIGNAL_TEST:
                    hideViewAndScheduleNext(leftTurnSignalView);
                    break;
                case STEP_RIGHT_SIGNAL_TEST:
                    hideViewAndScheduleNext(rightTurnSignalView);
                    break;
                case STEP_BRAKE_SIGNAL_TEST:
                    hideViewAndScheduleNext(brakeView);
                    break;
                case STEP_ACCELERATOR_SIGNAL_TEST:
                    hideViewAndScheduleNext(acceleratorView);
                    break;
                case STEP_HANDLE_SIGNAL_TEST:
                    hideViewAndScheduleNext(handleView);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * A GONE view is treated like INVISIBLE and becomes VISIBLE.
     */
    private void toggleView(View view) {
        if (view.getVisibility() == View.VISIBLE) {
            view.setVisibility(View.INVISIBLE);
        } else {
            view.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Acts only on INVISIBLE, so a view set to GONE stays hidden.
     */
    private void showView(View view) {
        if (view.getVisibility() == View.INVISIBLE) {
            view.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The 1 s delay before WHAT_ADVANCE_STEP keeps the step in its test state, so samples arriving
     * in that second are still recorded before advanceStep moves to the done state.
     */
    private void hideViewAndScheduleNext(View view) {
        if (view.getVisibility() == View.VISIBLE) {
            view.setVisibility(View.INVISIBLE);
        }

        Message msg = Message.obtain(handler, WHAT_ADVANCE_STEP);
        handler.sendMessageDelayed(msg, 1000);
    }

    /**
     * Static, holding only a WeakReference, so delayed messages do not keep a destroyed activity
     * alive; messages arriving after it is collected are dropped.
     */
    private static class ActivityHandler extends Handler {

        private final WeakReference<OBDVerificationActivity> activityRef;

        private ActivityHandler(OBDVerificationActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            OBDVerificationActivity activity = activityRef.get();
            if (activity != null) {
                switch (msg.what) {
                    case WHAT_FINISH:
                        activity.finish();
                        break;
                    case WHAT_ADVANCE_STEP:
                        activity.advanceStep();
                        break;
                    // Despite the name, this code opens the exit warning dialog; initScene has
                    // already run by the time it is posted.
                    case WHAT_INIT_SCENE:
                        activity.showExitDialog();
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Created when the activity is constructed on the main thread, so the no-argument Handler
     * binds to the main looper and its messages may touch views.
     */
    private final ActivityHandler handler = new ActivityHandler(this);

    /**
     * Looks up the views and applies the two typefaces. Cancel starts disabled unless opened from
     * settings. The SoundPool allows one stream, and its chime loads asynchronously, so playSound
     * only works once SoundLoadListener has fired.
     */
    private void initViews() {
        Typeface extraBoldTypeface = Typeface.createFromAsset(getAssets(), "fonts/HYGothic_A1_800.otf");
        Typeface semiBoldTypeface = Typeface.createFromAsset(getAssets(), "fonts/HYGothic_A1_600.otf");

        TextView titleText = (TextView) findViewById(R.id.tv_obd_title);
        titleText.setTypeface(extraBoldTypeface);

        cancelButton = (Button) findViewById(R.id.btn_cancel);
        cancelButton.setTypeface(semiBoldTypeface);
        cancelButton.setOnClickListener(buttonClickListener);
        if (!fromSettings) {
            setButtonEnabled(cancelButton, false);
        }

        nextButton = (Button) findViewById(R.id.btn_next);
        nextButton.setTypeface(semiBoldTypeface);
        nextButton.setOnClickListener(buttonClickListener);

        introLayout = (LinearLayout) findViewById(R.id.layout_test_intro);
        TextView introGuideText1 = (TextView) findViewById(R.id.tv_intro_guide1);
        TextView introGuideText2 = (TextView) findViewById(R.id.tv_intro_guide2);
        introGuideText1.setTypeface(semiBoldTypeface);
        introGuideText2.setTypeface(extraBoldTypeface);

        step1Layout = (LinearLayout) findViewById(R.id.layout_test_step1);
        step1GuideText = (TextView) findViewById(R.id.tv_test_step1_guide);
        step1GuideText.setTypeface(semiBoldTypeface);
        leftTurnSignalView = findViewById(R.id.view_left_turn_signal);
        rightTurnSignalView = findViewById(R.id.view_right_turn_signal);

        step2Layout =  (LinearLayout) findViewById(R.id.layout_test_step2);
        step2GuideText = (TextView) findViewById(R.id.tv_test_step2_guide);
        step2GuideText.setTypeface(semiBoldTypeface);
        brakeView = findViewById(R.id.view_brake);
        acceleratorView = findViewById(R.id.view_accelerator);

        step3Layout = (LinearLayout) findViewById(R.id.layout_test_step3);
        step3GuideText = (TextView) findViewById(R.id.tv_test_step3_guide);
        step3GuideText.setTypeface(semiBoldTypeface);
        handleView = findViewById(R.id.view_handle);

        endSceneLayout = (LinearLayout) findViewById(R.id.layout_end_scene);
        TextView endGuideText = (TextView) findViewById(R.id.tv_end_scene_guide);
        endGuideText.setTypeface(semiBoldTypeface);

        // SoundPool.Builder exists only from API 21; older devices use the deprecated constructor.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        } else {
            soundPool = new SoundPool.Builder().setMaxStreams(1).build();
        }
        soundPool.setOnLoadCompleteListener(new SoundLoadListener());
        soundPool.load(getApplicationContext(), R.raw.effect_dingdong, 1);
    }

    private View.OnClickListener buttonClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {

            switch (view.getId()) {
                // Goes through onBackPressed, so Cancel only closes the screen in the same cases
                // as the Back key.
                case R.id.btn_cancel:
                    onBackPressed();
                    break;
                case R.id.btn_next:
                    advanceStep();
                    break;
            }

        }
    };

    /**
     * Synchronized read paired with setCurrentStep, so the step is always read under the same lock
     * it is written with.
     */
    private int getCurrentStep() {
        int step = 0;
        synchronized (this) {
            step = currentStep;
        }
        return step;
    }

    /**
     * Called by the Next button and by WHAT_ADVANCE_STEP. A prompt state disables Next, enters its
     * test state, plays the chime and starts signalTimer. A test state, reached through the
     * handler because Next is disabled, marks it done, queues the save and re-enables Next. A done
     * state moves to the next prompt, swapping layouts between groups. START and -1 have no case
     * and do nothing.
     */
    private void advanceStep() {
        switch (getCurrentStep()) {
            case STEP_INTRO:
                nextButton.setText(R.string.start_button);
                setCurrentStep(STEP_LEFT_SIGNAL);
                introLayout.setVisibility(View.GONE);
                step1Layout.setVisibility(View.VISIBLE);
                break;

            case STEP_LEFT_SIGNAL:
                setButtonEnabled(nextButton, false);
                setCurrentStep(STEP_LEFT_SIGNAL_TEST);
                playSound();
                signalTimer.start();
                break;

            // The save runs as an AsyncTask so database work stays off the main thread.
            case STEP_LEFT_SIGNAL_TEST:
                setCurrentStep(STEP_LEFT_SIGNAL_TEST_DONE);
                (new SignalSaveTask(leftTurnSamples, STEP_LEFT_SIGNAL_TEST)).execute();
                step1GuideText.setText(R.string.obd_verification_signal_test_end);
                nextButton.setText(R.string.next_button);
                setButtonEnabled(nextButton, true);
                break;

            // Stays in step1Layout and only changes the guide text, because both turn signals
            // share that screen.
            case STEP_LEFT_SIGNAL_TEST_DONE:
                nextButton.setText(R.string.start_button);
                setCurrentStep(STEP_RIGHT_SIGNAL);
                step1GuideText.setText(R.string.obd_verification_turn_signal_right_guide);
                break;

            case STEP_RIGHT_SIGNAL:
                setButtonEnabled(nextButton, false);
                setCurrentStep(STEP_RIGHT_SIGNAL_TEST);
                playSound();
                signalTimer.start();
                break;

            case STEP_RIGHT_SIGNAL_TEST:
                setCurrentStep(STEP_RIGHT_SIGNAL_TEST_DONE);
                (new SignalSaveTask(leftTurnSamples, STEP_RIGHT_SIGNAL_TEST)).execute();
                step1GuideText.setText(R.string.obd_verification_signal_test_end);
                nextButton.setText(R.string.next_button);
                setButtonEnabled(nextButton, true);
                break;
            case STEP_RIGHT_SIGNAL_TEST_DONE:
                nextButton.setText(R.string.start_button);
                setCurrentStep(STEP_BRAKE_SIGNAL);
                step1Layout.setVisibility(View.GONE);
                step2Layout.setVisibility(View.VISIBLE);
                break;

            case STEP_BRAKE_SIGNAL:
                setButtonEnabled(nextButton, false);
                setCurrentStep(STEP_BRAKE_SIGNAL_TEST);
                playSound();
                signalTimer.start();
                break;

            case STEP_BRAKE_SIGNAL_TEST:
                setCurrentStep(STEP_BRAKE_SIGNAL_TEST_DONE);
                (new SignalSaveTask(leftTurnSamples, STEP_BRAKE_SIGNAL_TEST)).execute();
                step2GuideText.setText(R.string.obd_verification_signal_test_end);
                nextButton.setText(R.string.next_button);
                setButtonEnabled(nextButton, true);
                break;
            case STEP_BRAKE_SIGNAL_TEST_DONE:
                nextButton.setText(R.string.start_button);
                setCurrentStep(STEP_ACCELERATOR_SIGNAL);
                step2GuideText.setText(R.string.obd_verification_accelerator_guide);
                break;

            case STEP_ACCELERATOR_SIGNAL:
                setButtonEnabled(nextButton, false);
                setCurrentStep(STEP_ACCELERATOR_SIGNAL_TEST);
                playSound();
                signalTimer.start();
                break;

            case STEP_ACCELERATOR_SIGNAL_TEST:
                setCurrentStep(STEP_ACCELERATOR_SIGNAL_TEST_DONE);
                (new SignalSaveTask(leftTurnSamples, STEP_ACCELERATOR_SIGNAL_TEST)).execute();
                step2GuideText.setText(R.string.obd_verification_signal_test_end);
                nextButton.setText(R.string.next_button);
                setButtonEnabled(nextButton, true);
                break;
            case STEP_ACCELERATOR_SIGNAL_TEST_DONE:
                nextButton.setText(R.string.start_button);
                setCurrentStep(STEP_HANDLE_SIGNAL);
                step2Layout.setVisibility(View.GONE);
                step3Layout.setVisibility(View.VISIBLE);
                step3GuideText.setText(R.string.obd_verification_handle_guide);
                break;

            case STEP_HANDLE_SIGNAL:
                setButtonEnabled(nextButton, false);
                setCurrentStep(STEP_HANDLE_SIGNAL_TEST);
                playSound();
                signalTimer.start();
                break;

            case STEP_HANDLE_SIGNAL_TEST:
                setCurrentStep(STEP_HANDLE_SIGNAL_TEST_DONE);
                (new SignalSaveTask(leftTurnSamples, STEP_HANDLE_SIGNAL_TEST)).execute();
                step3GuideText.setText(R.string.obd_verification_signal_test_end);
                nextButton.setText(R.string.next_button);
                setButtonEnabled(nextButton, true);
                break;

            // Disabling Cancel here means the end scene can only be left through the exit button.
            case STEP_HANDLE_SIGNAL_TEST_DONE:
                setCurrentStep(STEP_END);
                step3Layout.setVisibility(View.GONE);
                nextButton.setText(R.string.exit_button);
                setButtonEnabled(cancelButton, false);
                endSceneLayout.setVisibility(View.VISIBLE);

                // Logs how many samples each test collected.
                Log.d(TAG, "TurnLeftSignal : " + leftTurnSamples.size() + " TurnRightSignal : " + rightTurnSamples.size() + " BrakeSignal : "
                        + brakeSamples.size() + " AcceleratorSignal : " + acceleratorSamples.size() + " HandleSignal : " + handleSamples.size());
                break;

            // Opens calibration only on the first-run path; from settings the screen simply
            // closes.
            case STEP_END:
                if (!fromSettings) {
                    startCalibration();
                }
                finish();
                break;
        }
    }

    /**
     * Passes this activity's handler to DialogHelper; ActivityHandler finishes the activity when
     * it receives WHAT_FINISH.
     */
    private void showExitDialog() {
        DialogHelper dialogHelper = new DialogHelper(this, handler);
        dialogHelper.showNotification(getString(R.string.obd_verification_warning_exit));
    }

    private void playSound() {
        if (loadedSoundId != -1) {
            // Full volume on both channels, priority 1, no loop, normal rate.
            soundPool.play(loadedSoundId, 1.0f, 1.0f, 1, 0, 1f);
        } else {
            Log.w(TAG, "OnLoad sound resource Fail!!!");
        }
    }

    private class SoundLoadListener implements SoundPool.OnLoadCompleteListener {

        @Override
        public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
            // SoundPool reports status 0 for a successful load; failed loads leave loadedSoundId
            // at -1.
            if (status == 0) {
                loadedSoundId = sampleId;
            }
        }
    }

    /**
     * Subscribes to connection and sample broadcasts. The connect-check request is sent only after
     * registering, so any reply reaches a live receiver.
     */
    private void registerBluetoothReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.smartcar.bluetooth.connected");
        intentFilter.addAction("android.smartcar.bluetooth.disconnected");
        intentFilter.addAction("btservice.noti.sample");
        intentFilter.addAction("com.hyic.dassistance.ble.noti.connected");
        intentFilter.addAction("com.hyic.dassistance.ble.noti.disconnected");
        intentFilter.addAction("com.hyic.dassistance.ble.res.connected");
        intentFilter.addAction("com.hyic.dassistance.ble.res.disconnected");
        registerReceiver(bluetoothReceiver, intentFilter);
        receiverRegistered = true;
        sendBroadcast(new Intent("com.hyic.dassistance.ble.req.connectcheck"));
    }

    private void unregisterBluetoothReceiver() {
        if (receiverRegistered) {
            unregisterReceiver(bluetoothReceiver);
            receiverRegistered = false;
        }
    }

    /**
     * CLEAR_TASK with NEW_TASK starts calibration as the only activity in a fresh task, so Back
     * cannot return to this screen.
     */
    private void startCalibration() {
        Intent intent = new Intent(OBDVerificationActivity.this, CalibrationActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Ignored unless opened from settings, so on first run neither Back nor Cancel leaves the
     * flow.
     */
    @Override
    public void onBackPressed() {
        if (fromSettings) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestWindowFeature must come before any content is set, which happens later in
        // initScene.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        Intent intent = getIntent();
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                if (bundle.getBoolean("FROM_SETTINGS")) {
                    fromSettings = true;
                }
            }
        }

        // The start command goes out before the receiver is registered and the timer started, and
        // onResume sends it again right after.
        if (!fromSettings) {
            sendStartCommand(getApplicationContext());
        }
        registerBluetoothReceiver();

        // Opens the 500 ms window in which a 40-byte packet may decide the first scene.
        delayTimer.start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops pending step-advance and dialog messages and timers so they do not run after
        // destroy.
        handler.removeCallbacksAndMessages(null);
        delayTimer.cancel();
        signalTimer.cancel();
        // soundPool is only created in initViews, which may not have run if the activity is
        // destroyed early.
        if (soundPool != null) soundPool.release();
        unregisterBluetoothReceiver();
    }

    /**
     * Can only switch fromSettings on. The cancel button state set in initViews is not refreshed
     * here.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            if (bundle.getBoolean("FROM_SETTINGS")) {
                fromSettings = true;
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Mirrors onResume: the mode stop and the debug-off request are sent only where onResume
        // sent the start and debug-on.
        if (!fromSettings) {
            sendStopCommand(getApplicationContext());
        }

        int step = getCurrentStep();
        // START and -1 mean initScene(false) has not asked for debug output, so there is nothing
        // to turn off.
        if (step != STEP_START && step != (STEP_START - 1)) {
            BleUtil.sendDebugOffRequest(getApplicationContext());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        int step = getCurrentStep();
        // Turns debug back on only once the walkthrough has started. In the START and -1 states it
        // was never requested.
        if (step != STEP_START && step != (STEP_START - 1)) {
            BleUtil.sendDebugOnRequest(getApplicationContext());
        }

        if (!fromSettings) {
            sendStartCommand(getApplicationContext());
        }
    }

    /**
     * doInBackground picks the activity's deque for signalType, joins its samples with a "." after
     * each one, and inserts the result under sessionId with record type 1 to 5 (left, right,
     * brake, accelerator, steering). For example, samples "AAA" and "BBB" are stored as
     * "AAA.BBB.".
     */
    public class SignalSaveTask extends AsyncTask<Void, Void, Void> {

        private final ArrayDeque<String> samples;
        private final int signalType;

        public SignalSaveTask(final ArrayDeque<String> samples, final int signalType) {
            this.samples = samples;
            this.signalType = signalType;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {

            // Brackets the insert so its duration is logged.
            long startTime = System.currentTimeMillis();

            switch (signalType) {
                case STEP_LEFT_SIGNAL_TEST:
                    // Nothing is written when no samples arrived or no car id was found.
                    if (leftTurnSamples.size() > 0 && sessionId != null) {
                        StringBuilder stringBuilder = new StringBuilder();
                        Iterator<String> iterator = leftTurnSamples.iterator();
                        while (iterator.hasNext()) {
                            String sample = iterator.next();
                            stringBuilder.append(sample);
                            stringBuilder.append(".");
                        }
                        DriveDatabaseManager.getInstance().insertDebug(sessionId, 1, stringBuilder.toString());
                    }
                    break;
                case STEP_RIGHT_SIGNAL_TEST:
                    if (rightTurnSamples.size() > 0 && sessionId != null) {
                        StringBuilder stringBuilder = new StringBuilder();
                        Iterator<String> iterator = rightTurnSamples.iterator();
                        while (iterator.hasNext()) {
                            String sample = iterator.next();
                            stringBuilder.append(sample);
                            stringBuilder.append(".");
                        }
                        DriveDatabaseManager.getInstance().insertDebug(sessionId, 2, stringBuilder.toString());
                    }
                    break;
                case STEP_BRAKE_SIGNAL_TEST:
                    if (brakeSamples.size() > 0 && sessionId != null) {
                        StringBuilder stringBuilder = new StringBuilder();
                        Iterator<String> iterator = brakeSamples.iterator();
                        while (iterator.hasNext()) {
                            String sample = iterator.next();
                            stringBuilder.append(sample);
                            stringBuilder.append(".");
                        }
                        DriveDatabaseManager.getInstance().insertDebug(sessionId, 3, stringBuilder.toString());
                    }
                    break;
                case STEP_ACCELERATOR_SIGNAL_TEST:
                    if (acceleratorSamples.size() > 0 && sessionId != null) {
                        StringBuilder stringBuilder = new StringBuilder();
                        Iterator<String> iterator = acceleratorSamples.iterator();
                        while (iterator.hasNext()) {
                            String sample = iterator.next();
                            stringBuilder.append(sample);
                            stringBuilder.append(".");
                        }
                        DriveDatabaseManager.getInstance().insertDebug(sessionId, 4, stringBuilder.toString());
                    }
                    break;
                case STEP_HANDLE_SIGNAL_TEST:
                    if (handleSamples.size() > 0 && sessionId != null) {
                        StringBuilder stringBuilder = new StringBuilder();
                        Iterator<String> iterator = handleSamples.iterator();
                        while (iterator.hasNext()) {
                            String sample = iterator.next();
                            stringBuilder.append(sample);
                            stringBuilder.append(".");
                        }
                        DriveDatabaseManager.getInstance().insertDebug(sessionId, 5, stringBuilder.toString());
                    }
                    break;
            }

            long endTime = System.currentTimeMillis();

            Log.d(TAG, "Insert process time : " + (endTime - startTime) + " ms");

            return null;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
        }
    }
}
