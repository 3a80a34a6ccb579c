/*
 * Runs a two-step calibration screen over a live camera preview. onCreate reads the stored line
 * positions and choices from the default SharedPreferences, makes the camera surface the base
 * content view, then stacks a line overlay and an inflated control layout on top of it. In the
 * first step the user picks a phone location and a vehicle type, and the next button stores them
 * and reveals the overlay and line controls. Arrow images move the selected bonnet, vanishing or
 * center line within clamped bounds, and save writes the lines back. Exit or back either returns
 * to the caller when launched with FROM_SETTINGS, or, once a save has succeeded, starts
 * LiveAdasActivity in a fresh task.
 */
package com.landazo.dassistance;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Typeface;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.landazo.dassistance.camera.CamPreviewSurface;
import com.landazo.dassistance.utility.CommonUtils;
import com.landazo.dassistance.utility.DimenUtils;
import com.landazo.dassistance.utility.RepeatClickListener;

public class CalibrationActivity extends Activity {
    private final String TAG = "CalibrationActivity";
    /**
     * Set from the FROM_SETTINGS extra in onCreate or onNewIntent. When true, exit and back simply
     * return; otherwise a successful save is required before the live screen can be opened.
     */
    private boolean fromSettings = false;

    private OrientationEventListener orientationListener = null;
    /**
     * Static, so the last rotation applied to the camera outlives this instance; the orientation
     * callback only reapplies when the display rotation differs from it.
     */
    private static int lastRotation = -1;

    /**
     * Calibration Step
     */

    private static int STEP_LOCATION    = 1;
    private static int STEP_CALIBRATION = 2;

    /**
     * Starts at the location step. initViews reads it to choose which layout is visible, and
     * nextListener moves it to the calibration step.
     */
    private int step = STEP_LOCATION;
    /**
     * Becomes true only after saveCalibrationSet actually wrote preferences in this instance; it
     * gates leaving for the live screen when not launched from settings.
     */
    private boolean calibrationSaved = false;
    /**
     * Once the user has passed step one, phone location and vehicle type are already stored, so
     * onBackPressed skips the "not saved" toast.
     */
    private boolean nextPressed = false;

    private Button btnBonnet;
    private Button btnVan;
    private Button btnCenter;
    private Button btnSave;
    private Button btnExit;

    /**
     * Highlights exactly the pressed button among the five by giving it the "on" background and
     * resetting the other four, then acts. The three line buttons choose which line the arrows
     * move, while save and exit set the selection to -1, so the arrows do nothing until a line
     * button is pressed again.
     */
    public View.OnClickListener lineButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.txv_calib_bonnet:
                    btnBonnet.setBackgroundResource(R.drawable.cali_bt_on);
                    btnVan.setBackgroundResource(R.drawable.cali_bt);
                    btnCenter.setBackgroundResource(R.drawable.cali_bt);
                    btnSave.setBackgroundResource(R.drawable.cali_bt);
                    btnExit.setBackgroundResource(R.drawable.cali_bt);
                    selectedLine = LINE_BONNET;
                    break;
                case R.id.txv_calib_van:
                    btnBonnet.setBackgroundResource(R.drawable.cali_bt);
                    btnVan.setBackgroundResource(R.drawable.cali_bt_on);
                    btnCenter.setBackgroundResource(R.drawable.cali_bt);
                    btnSave.setBackgroundResource(R.drawable.cali_bt);
                    btnExit.setBackgroundResource(R.drawable.cali_bt);
                    selectedLine = LINE_VANISHING;
                    break;
                case R.id.txv_calib_center:
                    btnBonnet.setBackgroundResource(R.drawable.cali_bt);
                    btnVan.setBackgroundResource(R.drawable.cali_bt);
                    btnCenter.setBackgroundResource(R.drawable.cali_bt_on);
                    btnSave.setBackgroundResource(R.drawable.cali_bt);
                    btnExit.setBackgroundResource(R.drawable.cali_bt);
                    selectedLine = LINE_CENTER;
                    break;
                case R.id.txv_calib_save:
                    btnBonnet.setBackgroundResource(R.drawable.cali_bt);
                    btnVan.setBackgroundResource(R.drawable.cali_bt);
                    btnCenter.setBackgroundResource(R.drawable.cali_bt);
                    btnSave.setBackgroundResource(R.drawable.cali_bt_on);
                    btnExit.setBackgroundResource(R.drawable.cali_bt);
                    selectedLine = -1;
                    // A rejected save (unchanged or invalid set) leaves the flag as it was, so an
                    // earlier successful save still counts.
                    if (saveCalibrationSet()) {
                        calibrationSaved = true;
                    }
                    break;
                case R.id.txv_calib_exit:
                    btnBonnet.setBackgroundResource(R.drawable.cali_bt);
                    btnVan.setBackgroundResource(R.drawable.cali_bt);
                    btnCenter.setBackgroundResource(R.drawable.cali_bt);
                    btnSave.setBackgroundResource(R.drawable.cali_bt);
                    btnExit.setBackgroundResource(R.drawable.cali_bt_on);
                    selectedLine = -1;
                    // From settings this finishes through onBackPressed; otherwise it follows the
                    // same rule as back: go live only after a successful save.
                    if (fromSettings) {
                        onBackPressed();
                    } else {
                        if (calibrationSaved) {
                            goToLive();
                        } else {
                            Toast toast = Toast.makeText(getApplicationContext(), R.string.calib_need_first_set, Toast.LENGTH_LONG);
                            toast.show();
                        }
                    }
                    break;
            }
        }
    };

    /**
     * Installed as a touch listener on the four arrow images, so the click callback comes from
     * RepeatClickListener rather than from the views. The outer arrows move the selected line by
     * 20 and the inner ones by 2; negative values are upward.
     */
    public RepeatClickListener adjustTouchListener = new RepeatClickListener(1000, 100, new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.imgv_cal_up2:
                    adjustLine(-20);
                    break;
                case R.id.imgv_cal_up1:
                    adjustLine(-2);
                    break;
                case R.id.imgv_cal_down1:
                    adjustLine(2);
                    break;
                case R.id.imgv_cal_down2:
                    adjustLine(20);
                    break;
            }
        }
    });

    /**
     * 1. Phone Location Layout
     **/
    private int phoneLocation = 1;
    /**
     * 1 means sedan and 2 means SUV, as set by vehicleListener and read by updateGuideText.
     */
    private int vehicleType   = 1;
    private ImageView imgPhoneLocation1;

    private ImageView imgPhoneLocation2;

    private ImageView imgVehicleSedan;
    private ImageView imgVehicleSuv;

    private TextView  tvGuide;

    private LinearLayout layoutArrow;

    /**
     * Treats the two location images as a radio pair, using image level 1 for selected and 0 for
     * not selected, then refreshes the guide text.
     */
    public View.OnClickListener phoneLocationListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.iv_phone_location1:
                    phoneLocation = 1;
                    imgPhoneLocation1.setImageLevel(1);
                    imgPhoneLocation2.setImageLevel(0);
                    break;
                case R.id.iv_phone_location2:
                    phoneLocation = 2;
                    imgPhoneLocation1.setImageLevel(0);
                    imgPhoneLocation2.setImageLevel(1);
                    break;
            }
            updateGuideText();
        }
    };

    public View.OnClickListener vehicleListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.iv_vehicle_sedan:
                    vehicleType = 1;
                    imgVehicleSedan.setImageLevel(1);
                    imgVehicleSuv.setImageLevel(0);
                    break;
                case R.id.iv_vehicle_suv:
                    vehicleType = 2;
                    imgVehicleSedan.setImageLevel(0);
                    imgVehicleSuv.setImageLevel(1);
                    break;
            }
            updateGuideText();
        }
    };

    /**
     * Stores both choices before switching layouts, so a later load finds them even if the line
     * calibration is never saved.
     */
    public View.OnClickListener nextListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // save current selected phone loc. and vehicle
            savePref("SharPrefKey.settings.calibration.phone_location", phoneLocation);
            savePref("SharPrefKey.settings.calibration.vehicle_type", vehicleType);

            step = STEP_CALIBRATION;
            nextPressed = true;
            layoutCalibration.setVisibility(View.VISIBLE);
            calibOverlay.setVisibility(View.VISIBLE);
            layoutPhoneLocation.setVisibility(View.GONE);
        }
    };

    private FrameLayout layoutPhoneLocation;
    private FrameLayout layoutCalibration;
    private CamPreviewSurface cameraView;
    private int screenWidth  = 0;
    private int screenHeight = 0;

    /**
     * The default depends on the key. The three line keys fall back to DimenUtils dp values, phone
     * location and vehicle type fall back to 1, and any other key logs an error and falls back to
     * 0. For example, on a first run with no stored bonnet value this returns DimenUtils.getDp300.
     */
    private int readPref(String key) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        int defaultValue = 0;

        if ("SharPrefKey.settings.calibration.bonnet".equals(key)) {
            defaultValue = DimenUtils.getDp300(getApplicationContext());
        } else if ("SharPrefKey.settings.calibration.vanishing".equals(key)) {
            defaultValue = DimenUtils.getDp93(getApplicationContext());
        } else if ("SharPrefKey.settings.calibration.center".equals(key)) {
            defaultValue = DimenUtils.getDp350(getApplicationContext());
        } else if ("SharPrefKey.settings.calibration.phone_location".equals(key) || "SharPrefKey.settings.calibration.vehicle_type".equals(key)) {
            defaultValue = 1;
        } else {
            Log.e(TAG, "Invalid SharedPreferences Key !!!");
        }
        int retval = sp.getInt(key, defaultValue);

        return retval;
    }

    /**
     * commit writes synchronously before returning; its boolean result is not checked.
     */
    private void savePref(String key, int value) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);

        SharedPreferences.Editor editor = sp.edit();
        editor.putInt(key, value);
        editor.commit();
    }

    /**
     * Moves the selected line by the step, then clamps all three lines: bonnet and vanishing to
     * the range getDp50 up to screenHeight, and center to toLevel(screenWidth) up to
     * fromLevel(screenWidth). Steps beyond ±20 and calls with no selected line change nothing.
     * Example: bonnet at 1070 with screenHeight 1080 and a step of +20 gives 1090, which is
     * clamped to 1080.
     */
    private void adjustLine(int y) {
        int adjust = y;
        int minCenter = DimenUtils.toLevel(screenWidth);
        int maxCenter = DimenUtils.fromLevel(screenWidth);
        int minHeight = DimenUtils.getDp50(getApplicationContext());
        int maxHeight = screenHeight;

        if (selectedLine < 0) {
            return;
        }

        if (adjust > 20) {
            return;
        } else if (adjust < -20) {
            return;
        }

        if (selectedLine == LINE_BONNET) {
            bonnetLine += adjust;
        } else if (selectedLine == LINE_VANISHING) {
            vanishingLine += adjust;
        } else if (selectedLine == LINE_CENTER) {
            // Subtracted rather than added, so a down arrow (positive step) moves the vertical
            // center line toward smaller x and an up arrow toward larger x.
            centerLine -= adjust;
        }

        if (bonnetLine < minHeight) {
            bonnetLine = minHeight;
        }
        if (bonnetLine > maxHeight) {
            bonnetLine = maxHeight;
        }
        if (vanishingLine < minHeight) {
            vanishingLine = minHeight;
        }
        if (vanishingLine > maxHeight) {
            vanishingLine = maxHeight;
        }
        if (centerLine < minCenter) {
            centerLine = minCenter;
        }
        if (centerLine > maxCenter) {
            centerLine = maxCenter;
        }

        // The clamped values are mirrored into the draw fields and pushed to the overlay, whose
        // setLines triggers a redraw.
        drawBonnet = bonnetLine;
        drawVanishing = vanishingLine;
        drawCenter = centerLine;
        calibOverlay.setLines(drawBonnet, drawVanishing, drawCenter);
    }

    private void setupCameraView() {
        // The preview surface becomes the base content view; initViews layers everything else over
        // it with addContentView, so this call must come first.
        cameraView = new CamPreviewSurface(this, 1280, 720);
        setContentView(cameraView);
    }

    private void updateGuideText() {
        String s = vehicleType == 1 ? getString(R.string.calib_vehicle_sedan) : getString(R.string.calib_vehicle_suv);

        // Formats calib_selected_text with the localized vehicle name and the phone location
        // number.
        tvGuide.setText(getString(R.string.calib_selected_text, s, phoneLocation));
    }

    private void initViews() {
        // The overlay is built from the loaded line values, so loadCalibrationSet must have run.
        // It is added before the inflated layout so the controls sit above the lines.
        calibOverlay = new CalibrationOverlay(this, screenWidth, screenHeight, bonnetLine, vanishingLine, centerLine);
        addContentView(calibOverlay, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        View parent = getLayoutInflater().inflate(R.layout.activity_calibration, null);
        addContentView(parent, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        Typeface type_regular = Typeface.createFromAsset(getAssets(), "fonts/HYGothic_A1_400.otf");
        Typeface type_bold    = Typeface.createFromAsset(getAssets(), "fonts/HYGothic_A1_600.otf");
        Typeface.createFromAsset(getAssets(), "fonts/HYGothic_A1_800.otf");

        layoutPhoneLocation = (FrameLayout)findViewById(R.id.layout_phone_location);
        layoutCalibration   = (FrameLayout)findViewById(R.id.layout_calibration);

        // Shows only the layout for the current step. The overlay is hidden during the location
        // step, so lines appear only while they can be adjusted.
        if (step == STEP_LOCATION) {
            layoutPhoneLocation.setVisibility(View.VISIBLE);
            layoutCalibration.setVisibility(View.GONE);
            calibOverlay.setVisibility(View.GONE);
        } else {
            layoutPhoneLocation.setVisibility(View.GONE);
            layoutCalibration.setVisibility(View.VISIBLE);
            calibOverlay.setVisibility(View.VISIBLE);
        }

        layoutArrow = (LinearLayout)findViewById(R.id.linear_arrow);

        // Bonnet is preselected so the arrows move a line straight away without a line button
        // being pressed.
        selectedLine = LINE_BONNET;

        btnBonnet = (Button)findViewById(R.id.txv_calib_bonnet);
        btnBonnet.setTypeface(type_regular);
        btnVan = (Button)findViewById(R.id.txv_calib_van);
        btnVan.setTypeface(type_regular);
        btnCenter = (Button)findViewById(R.id.txv_calib_center);
        btnCenter.setTypeface(type_regular);
        btnSave = (Button)findViewById(R.id.txv_calib_save);
        btnSave.setTypeface(type_regular);
        btnExit = (Button)findViewById(R.id.txv_calib_exit);
        btnExit.setTypeface(type_regular);

        btnBonnet.setTextColor(Color.WHITE);
        btnVan.setTextColor(Color.WHITE);
        btnCenter.setTextColor(Color.WHITE);
        btnSave.setTextColor(Color.WHITE);
        btnExit.setTextColor(Color.WHITE);

        btnBonnet.setOnClickListener(lineButtonListener);
        btnVan.setOnClickListener(lineButtonListener);
        btnCenter.setOnClickListener(lineButtonListener);
        btnSave.setOnClickListener(lineButtonListener);
        btnExit.setOnClickListener(lineButtonListener);

        ImageView up2   = (ImageView)findViewById(R.id.imgv_cal_up2);
        ImageView up1   = (ImageView)findViewById(R.id.imgv_cal_up1);
        ImageView down1 = (ImageView)findViewById(R.id.imgv_cal_down1);
        ImageView down2 = (ImageView)findViewById(R.id.imgv_cal_down2);

        up2.setOnTouchListener(adjustTouchListener);
        up1.setOnTouchListener(adjustTouchListener);
        down1.setOnTouchListener(adjustTouchListener);
        down2.setOnTouchListener(adjustTouchListener);

        imgPhoneLocation1 = (ImageView)findViewById(R.id.iv_phone_location1);
        imgPhoneLocation2 = (ImageView)findViewById(R.id.iv_phone_location2);

        imgPhoneLocation1.setOnClickListener(phoneLocationListener);
        imgPhoneLocation2.setOnClickListener(phoneLocationListener);

        // Reflects the values loaded from preferences on the image levels, using the same 1/0
        // convention as the click listeners.
        if (phoneLocation == 1) {
            imgPhoneLocation1.setImageLevel(1);
            imgPhoneLocation2.setImageLevel(0);
        } else {
            imgPhoneLocation1.setImageLevel(0);
            imgPhoneLocation2.setImageLevel(1);
        }

        imgVehicleSedan = (ImageView)findViewById(R.id.iv_vehicle_sedan);
        imgVehicleSuv   = (ImageView)findViewById(R.id.iv_vehicle_suv);
        imgVehicleSedan.setOnClickListener(vehicleListener);
        imgVehicleSuv.setOnClickListener(vehicleListener);

        if (vehicleType == 1) {
            imgVehicleSedan.setImageLevel(1);
            imgVehicleSuv.setImageLevel(0);
        } else {
            imgVehicleSedan.setImageLevel(0);
            imgVehicleSuv.setImageLevel(1);
        }

        tvGuide = (TextView)findViewById(R.id.tv_phone_location_guide);
        tvGuide.setTypeface(type_bold);

        ImageView next = (ImageView)findViewById(R.id.iv_next);
        next.setOnClickListener(nextListener);

        updateGuideText();
    }

    /**
     * Last values known to be stored. loadCalibrationSet and a successful save keep them in step,
     * and saveCalibrationSet compares against them to detect an unchanged set.
     */
    private int savedBonnet = 0;
    private int savedVanishing = 0;
    private int savedCenter = 0;

    private CalibrationOverlay calibOverlay = null;

    /**
     * bonnetLine and vanishingLine are y coordinates of horizontal lines; centerLine is the x
     * coordinate of the vertical line, as the overlay draws them.
     */
    private int vanishingLine = 0;
    private int bonnetLine    = 0;
    private int centerLine    = 0;

    /**
     * Copies of the values last pushed to the overlay by adjustLine.
     */
    private int drawVanishing;
    private int drawBonnet;
    private int drawCenter;

    /**
     * Identifiers held in selectedLine; -1 means no line is selected.
     */
    private final   int LINE_BONNET    = 10;
    private final   int LINE_VANISHING = 20;
    private final   int LINE_CENTER    = 30;

    private int selectedLine = -1;

    /**
     * Transparent full-screen view that draws the three lines as green dashes with white labels.
     * Positions are given at construction and replaced through setLines.
     */
    public class CalibrationOverlay extends View {
        private int screenWidth  = 0;
        private int screenHeight = 0;

        private int    bonnetY    = 0;
        private int    vanishingY = 0;
        private int    centerX    = 0;
        private Paint  textPaint  = new Paint();
        private Paint  linePaint  = new Paint();
        private Typeface type;
        private int textSize;

        public CalibrationOverlay(Context context, int width, int height, int bonnet, int vanishing, int center) {
            super(context);

            screenHeight = height;
            screenWidth  = width;

            bonnetY    = bonnet;
            vanishingY = vanishing;
            centerX    = center;

            type = Typeface.createFromAsset(getAssets(), "fonts/HYGothic_A1_600.otf");
            // Label text size of 26.67 dp, converted to pixels for the current display density.
            textSize = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 26.67f, getResources().getDisplayMetrics());
        }

        /**
         * Draws total = (endX - startX) / elapse dashes; dash n runs from x = elapse*n for half an
         * elapse. Example: with width 1080 and elapse 40 there are 27 dashes of 20 px, the last
         * from 1040 to 1060.
         */
        private void drawDashedHorizontal(Canvas canvas, int startX, int endX, Paint paint, int elapse, int y) {
            int total = (endX - startX) / elapse;

            for (int nCount = 0; nCount < total; nCount++) {
                canvas.drawLine(elapse * nCount, y, (elapse * nCount) + (elapse / 2), y, paint);
            }
        }

        /**
         * Vertical counterpart of drawDashedHorizontal, stepping along y at the fixed x instead.
         */
        private void drawDashedVertical(Canvas canvas, int startY, int endY, Paint paint, int elapse, int x) {
            int total = (endY - startY) / elapse;

            for (int nCount = 0; nCount < total; nCount++) {
                canvas.drawLine(x, elapse * nCount, x, (elapse * nCount) + (elapse / 2), paint);
            }
        }

        /**
         * invalidate schedules onDraw, so new positions appear on the next frame.
         */
        public void setLines(int bonnet, int vanishing, int center) {
            bonnetY    = bonnet;
            vanishingY = vanishing;
            centerX    = center;

            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);

            textPaint.setStyle(Paint.Style.FILL);
            textPaint.setStrokeWidth(10);
            textPaint.setTextSize(textSize);
            textPaint.setTypeface(type);

            linePaint.setStyle(Paint.Style.FILL);
            linePaint.setStrokeWidth(10);
            linePaint.setTextSize(80);
            linePaint.setColor(Color.GREEN);

            // bonnet
            drawDashedHorizontal(canvas, 0, screenWidth, linePaint, 40, bonnetY);
            textPaint.setColor(Color.WHITE);
            canvas.drawText(getString(R.string.bonnet_line), 20, bonnetY - 20, textPaint);

            // vanishing
            linePaint.setColor(Color.GREEN);
            drawDashedHorizontal(canvas, 0, screenWidth, linePaint, 40, vanishingY);
            textPaint.setColor(Color.WHITE);
            canvas.drawText(getString(R.string.vanish_line), 20, vanishingY - 20, textPaint);

            // center
            linePaint.setColor(Color.GREEN);
            drawDashedVertical(canvas, 0, screenHeight, linePaint, 40, centerX);
            textPaint.setColor(Color.WHITE);
            canvas.drawText(getString(R.string.center_line), centerX + 20, 340, textPaint);
        }
    }

    /**
     * Rejects the set with the calib_nochanged toast when all three lines match the last stored
     * values, or when the vanishing y is not above the bonnet y. Otherwise it stores the lines,
     * shows calib_save and records them as saved. Example: vanishing 300 with bonnet 900 is saved;
     * vanishing 900 with bonnet 900 is rejected.
     */
    private boolean saveCalibrationSet() {
        boolean retVal = true;

        if ((savedVanishing == vanishingLine && savedBonnet == bonnetLine && savedCenter == centerLine) ||
            (vanishingLine >= bonnetLine)) {
            Toast toast = Toast.makeText(getApplicationContext(), R.string.calib_nochanged, Toast.LENGTH_LONG);
            toast.show();

            retVal = false;
        } else {
            Toast toast = Toast.makeText(getApplicationContext(), R.string.calib_save, Toast.LENGTH_LONG);
            toast.show();

            savePref("SharPrefKey.settings.calibration.bonnet", bonnetLine);
            savePref("SharPrefKey.settings.calibration.vanishing", vanishingLine);
            savePref("SharPrefKey.settings.calibration.center", centerLine);

            savedVanishing = vanishingLine;
            savedBonnet    = bonnetLine;
            savedCenter    = centerLine;

            Log.i(TAG, "saveCalibrationSet Bonnet Line     Height = " + bonnetLine);
            Log.i(TAG, "saveCalibrationSet Vanishing Line  Height = " + vanishingLine);
            Log.i(TAG, "saveCalibrationSet Center Line     Width  = " + centerLine);
        }

        return retVal;
    }

    private void goToLive() {
        // The camera is released before leaving, and first.live.run is set to true. CLEAR_TASK
        // with NEW_TASK makes LiveAdasActivity the only activity in the task.
        cameraView.release();
        CommonUtils.putPreference(this, "first.live.run", true);

        Intent intent = new Intent(CalibrationActivity.this, LiveAdasActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        finish();
        startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        if (fromSettings) {
            selectedLine = -1;
            if (!calibrationSaved && !nextPressed) {
                Toast toast = Toast.makeText(getApplicationContext(), R.string.calib_nosave_exit, Toast.LENGTH_LONG);
                toast.show();
            }
            super.onBackPressed();
        } else {
            if (calibrationSaved) {
                goToLive();
            } else {
                Toast toast = Toast.makeText(getApplicationContext(), R.string.calib_need_first_set, Toast.LENGTH_LONG);
                toast.show();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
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

        loadCalibrationSet();
        setupCameraView();
        initViews();

        // Created here but only enabled in onResume and disabled in onPause. It reapplies the
        // camera orientation only when the display rotation changes.
        orientationListener = new OrientationEventListener(getApplicationContext(), SensorManager.SENSOR_DELAY_NORMAL) {
            @Override
            public void onOrientationChanged(int orientation) {
                if (cameraView != null) {
                    Display display = getWindowManager().getDefaultDisplay();
                    int rotation = display.getRotation();

                    if (lastRotation != rotation) {
                        cameraView.setCameraDisplayOrientation(rotation);
                        lastRotation = rotation;
                    }
                }
            }
        };
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (orientationListener != null) {
            orientationListener.disable();
            orientationListener = null;
        }

        if (cameraView != null) {
            cameraView.release();
            cameraView = null;
        }

        if (calibOverlay != null) {
            calibOverlay = null;
        }

        System.gc();
    }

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

        if (orientationListener != null) {
            orientationListener.disable();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (orientationListener.canDetectOrientation()) {
            orientationListener.enable();
        }
    }

    /**
     * Reads the display size first, because adjustLine clamps against it and the overlay spans it.
     * The saved values are set equal to the loaded ones, so pressing save without moving a line is
     * rejected as unchanged.
     */
    private void loadCalibrationSet() {
        Display disp = getWindowManager().getDefaultDisplay();
        Point point = new Point();

        disp.getSize(point);
        screenWidth = point.x;
        screenHeight = point.y;

        bonnetLine = readPref("SharPrefKey.settings.calibration.bonnet");
        vanishingLine = readPref("SharPrefKey.settings.calibration.vanishing");
        centerLine = readPref("SharPrefKey.settings.calibration.center");

        savedBonnet = bonnetLine;
        savedVanishing = vanishingLine;
        savedCenter = centerLine;

        phoneLocation = readPref("SharPrefKey.settings.calibration.phone_location");
        vehicleType   = readPref("SharPrefKey.settings.calibration.vehicle_type");

        Log.i(TAG, "loadCalibrationSet Bonnet Line     Height = " + bonnetLine);
        Log.i(TAG, "loadCalibrationSet Vanishing Line  Height = " + vanishingLine);
        Log.i(TAG, "loadCalibrationSet Center Line     Width = " + centerLine);
    }
}
