/*
 * Shows a driving summary for the month that contains a given timestamp. The page has text
 * statistics, a pie chart of time per speed band and a sliding legend. onCreate reads the
 * timestamp, typefaces and unit preference from the host activity, which must implement
 * FontProvider. onCreateView binds the views, shows the loading layout and calls loadMonthlyData.
 * That method either shows the no-record view right away or starts LoadMonthlyTask, which fills
 * this fragment's statistic fields off the UI thread; onPostExecute then renders them through
 * showRecordViews. The statistic fields are shared between the background thread and the UI
 * thread, and the UI reads them only after the task has finished.
 */
package com.landazo.dassistance.fragment;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.landazo.dassistance.R;
import com.landazo.dassistance.callback.FontProvider;
import com.landazo.dassistance.database.DriveDatabaseManager;
import com.landazo.dassistance.database.SpeedDistribution;
import com.landazo.dassistance.network.ChartCallback;
import com.landazo.dassistance.utility.CommonUtils;
import com.landazo.dassistance.utility.UnitConverter;
import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class MonthlyDrivingFragment extends Fragment {

    private static final String TAG = MonthlyDrivingFragment.class.getSimpleName();

    public static final String CLASS_NAME = MonthlyDrivingFragment.class.getSimpleName();

    /**
     * 1 selects miles in updateStatistics and any other value selects kilometres; it is set once
     * in onCreate from the host's preference.
     */
    private int unitSystem;

    /**
     * Written by LoadMonthlyTask on a background thread. updateStatistics then overwrites these
     * values in place with converted and rounded ones, so it must run only once per load or the
     * conversion would be applied again.
     */
    private float totalDistance;
    /**
     * A value above zero is the test for having a record: the other fields are queried, and the
     * record views shown, only in that case.
     */
    private int driveTime;
    private int frequency;
    private int idleTime;
    private float averageMileage;
    private float fuelConsumption;
    private int averageSpeed;
    private int maximumSpeed;
    private int rapidAccelerationCount;
    private int rapidDecelerationCount;
    /**
     * Assigned only when driveTime is positive; updatePieChart reads it, and it is reached only
     * through the driveTime > 0 branch of showRecordViews.
     */
    private SpeedDistribution speedDistribution;

    /**
     * Visibility states: loading alone while the query runs, then contents with either the
     * no-record layout or the record layout inside it.
     */
    private FrameLayout loadingLayout;
    private FrameLayout contentsLayout;
    private LinearLayout noRecordLayout;
    private LinearLayout recordLayout;
    private LinearLayout legendLayout;

    private Typeface labelTypeface;
    private Typeface headerTypeface;
    private Typeface valueTypeface;

    private PieChart pieChart;
    private TextView distanceView;
    private TextView driveTimeView;
    private TextView frequencyView;
    private TextView idleTimeView;
    private TextView averageMileageView;
    private TextView fuelConsumptionView;
    private TextView averageSpeedView;
    private TextView maximumSpeedView;
    private TextView rapidAccelerationView;
    private TextView rapidDecelerationView;
    private TextView ecoLabelView;
    private TextView ecoValueView;

    /**
     * These three lists run in parallel, one element per pie slice in the same order. The
     * selection listener indexes all of them by the highlighted x value, so any slice added must
     * add to all three.
     */
    ArrayList<PieEntry> pieEntries;
    ArrayList<Integer> colors;
    ArrayList<Integer> backgroundResIds;

    /**
     * Set by loadMonthlyData to midnight on the first day of the requested month; the background
     * task reads it to build its query key.
     */
    Calendar calendar;

    /**
     * Epoch milliseconds taken from the arguments. It stays 0 when there are none, which falls in
     * 1970 and therefore leads to the no-record view.
     */
    private long date;

    /**
     * Created on the thread that constructs the fragment and bound to that thread's looper. It
     * holds the delayed legend retraction, and onDestroyView clears it.
     */
    protected Handler handler = new Handler();

    /**
     * At most one load runs at a time; loadMonthlyData cancels the previous task before starting a
     * new one, and onDestroyView cancels and clears it.
     */
    private LoadMonthlyTask loadTask = null;
    private ChartCallback callback = null;

    /**
     * On a tap, the highlighted slice's label and colour go to ecoLabelView and its background
     * drawable and value go to ecoValueView; the highlight's x is used as the index into the
     * parallel lists.
     */
    private OnChartValueSelectedListener chartSelectionListener = new OnChartValueSelectedListener() {
        @Override
        public void onValueSelected(Entry e, Highlight h) {
            if (e == null || h == null) {
                return;
            }
            try {
                ecoLabelView.setText(pieEntries.get((int) h.getX()).getLabel());
                ecoLabelView.setTextColor(colors.get((int) h.getX()));
                ecoValueView.setBackgroundResource(backgroundResIds.get((int) h.getX()));
                // Entry Y is the raw slice value, which is already a percentage from
                // SpeedDistribution; for example 23.5 becomes "23.5%".
                ecoValueView.setText(String.format("%s%%", String.valueOf(e.getY())));
            } catch (IndexOutOfBoundsException exception) {
                exception.printStackTrace();
            }
        }

        @Override
        public void onNothingSelected() {

        }
    };

    /**
     * A tap on the legend replays the slide-in followed by the delayed slide-out.
     */
    private View.OnClickListener legendClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            animateLegend();
        }
    };

    public static MonthlyDrivingFragment newInstance(long timestamp) {
        MonthlyDrivingFragment fragment = new MonthlyDrivingFragment();
        Bundle args = new Bundle();
        // The "date" key must match the one read back in onCreate(Bundle).
        args.putLong("date", timestamp);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Styles the chart with percentage values, a white hole at 47% radius inside a translucent
     * white ring at 55%, no rotation and no library legend. Tap highlighting is enabled and wired
     * to chartSelectionListener, so this must run before data is set.
     */
    private void setupChart(PieChart chart) {

        int color = Color.WHITE;

        chart.setUsePercentValues(true);
        chart.getDescription().setEnabled(false);

        chart.setLogEnabled(false);

        chart.setDrawHoleEnabled(true);
        chart.setHoleColor(color);
        chart.setHoleRadius(47f);

        chart.setTransparentCircleColor(color);
        chart.setTransparentCircleAlpha(110);
        chart.setTransparentCircleRadius(55f);

        chart.setDrawCenterText(false);

        chart.setRotationEnabled(false);

        chart.setHighlightPerTapEnabled(true);

        chart.setEntryLabelTypeface(labelTypeface);
        chart.setEntryLabelColor(Color.WHITE);
        chart.setEntryLabelTextSize(11.33f);

        chart.setOnChartValueSelectedListener(chartSelectionListener);

        chart.getLegend().setEnabled(false);
    }

    /**
     * Zeroes the time of day so that comparisons between calendars depend only on the date.
     */
    private void clearTimeOfDay(Calendar calendar) {
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
    }

    /**
     * Normalises both the requested date and today to midnight on the first of their months, then
     * compares whole months. For example, if today is June 15, a request for July 3 gives July 1,
     * which is after June 1, so no record is shown; a request for June 30 gives June 1, which is
     * not after June 1, so the data loads.
     */
    private void loadMonthlyData() {

        Calendar currentDate = Calendar.getInstance();
        calendar = Calendar.getInstance();
        Calendar calDayBefore = Calendar.getInstance();

        calendar.setTimeInMillis(date);

        // Years before 2017 are rejected without a query; a missing date of 0 lands here as well.
        if (calendar.get(Calendar.YEAR) < 2017) {

            Log.d(TAG, "There is no record before 2017.");

            showNoRecordView();
        } else {
            // Otherwise gather monthly driving information.
            calendar.set(Calendar.DAY_OF_MONTH, 1);

            currentDate.set(Calendar.DAY_OF_MONTH, 1);

            calDayBefore.add(Calendar.MONTH, -2);
            calDayBefore.set(Calendar.DAY_OF_MONTH, 1);

            clearTimeOfDay(currentDate);
            clearTimeOfDay(calendar);
            clearTimeOfDay(calDayBefore);

            // after() is strict, so the current month passes and only later months are rejected.
            if (calendar.after(currentDate)) {
                showNoRecordView();
                Log.d(TAG, "There is no future record.");
            } else {
                // Cancelling the older task means its onPostExecute will not run, so it cannot
                // overwrite the views after the newer load.
                if (loadTask != null) {
                    loadTask.cancel(true);
                }
                loadTask = new LoadMonthlyTask();
                loadTask.execute();
            }
        }
    }

    /**
     * doInBackground delegates to queryMonthData, and AsyncTask's result and cancel callbacks
     * delegate to handleResult and handleCancelled.
     */
    private class LoadMonthlyTask extends AsyncTask<Void, Void, Void> {

        /**
         * The key is the first day of the requested month in US-locale "yyyy-MM-dd" form, for
         * example "2024-03-01", and every query receives it with a second argument of 0. When the
         * drive time is zero or below, the other fields keep whatever values they held before, but
         * showRecordViews does not display them in that case.
         */
        protected Void queryMonthData(Void... aVoid) {
            String yearMonth = String.format(Locale.US, "%04d-%02d-%02d", calendar.get(Calendar.YEAR),
                    calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH));
            driveTime = DriveDatabaseManager.getInstance().getTotalDrivingTime(yearMonth, 0);
            if (driveTime > 0) {
                totalDistance = DriveDatabaseManager.getInstance().getTotalDistance(yearMonth, 0);
                frequency = DriveDatabaseManager.getInstance().countDrives(yearMonth, 0);
                idleTime = DriveDatabaseManager.getInstance().getTotalIdleTime(yearMonth, 0);
                fuelConsumption = DriveDatabaseManager.getInstance().getTotalFuel(yearMonth, 0);
                averageMileage = DriveDatabaseManager.getInstance().getFuelEfficiency(yearMonth, 0);
                averageSpeed = DriveDatabaseManager.getInstance().getAverageSpeed(yearMonth, 0);
                maximumSpeed = DriveDatabaseManager.getInstance().getMaxSpeed(yearMonth, 0);
                rapidAccelerationCount= DriveDatabaseManager.getInstance().getTotalRapidAcceleration(yearMonth, 0);
                rapidDecelerationCount = DriveDatabaseManager.getInstance().getTotalRapidDeceleration(yearMonth, 0);
                speedDistribution = DriveDatabaseManager.getInstance().getDriveSummary(yearMonth, 0);
            }
            return null;
        }

        /**
         * Runs on the UI thread after the query and hands off to showRecordViews, which picks the
         * record or no-record view.
         */
        protected void handleResult(Void aVoid) {
            super.onPostExecute(aVoid);
            showRecordViews();
        }

        /**
         * Calling super.onCancelled(Void) reaches AsyncTask's default, which calls the no-argument
         * onCancelled(). A cancelled task therefore logs "onCancelled()" first and then
         * "onCancelled(Void aVoid)", and it never runs onPostExecute.
         */
        protected void handleCancelled(Void aVoid) {
            super.onCancelled(aVoid);
            Log.d(TAG, "onCancelled(Void aVoid)");
        }

        @Override
        protected Void doInBackground(Void... aVoid) {
            return queryMonthData(aVoid);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            Log.d(TAG, "onCancelled()");
        }

        @Override
        protected void onCancelled(Void aVoid) {
            handleCancelled(aVoid);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            handleResult(aVoid);
        }
    }

    /**
     * Used both for months that are out of range and for months with no driving. It also shows the
     * calendar button again, which onCreateView had hidden.
     */
    private void showNoRecordView() {
        loadingLayout.setVisibility(View.GONE);
        recordLayout.setVisibility(View.GONE);
        noRecordLayout.setVisibility(View.VISIBLE);
        contentsLayout.setVisibility(View.VISIBLE);
        ((FontProvider) getActivity()).showCalendarButton();
    }

    /**
     * The chart is styled before its data is set, and the statistics are written before the layout
     * becomes visible. The legend animates only when there is a record to show.
     */
    private void showRecordViews() {
        if (driveTime > 0) {
            setupChart(pieChart);
            updateStatistics();
            loadingLayout.setVisibility(View.GONE);
            noRecordLayout.setVisibility(View.GONE);
            recordLayout.setVisibility(View.VISIBLE);
            contentsLayout.setVisibility(View.VISIBLE);
            updatePieChart(pieChart);
            ((FontProvider) getActivity()).showCalendarButton();
            animateLegend();
        } else {
            showNoRecordView();
        }
    }

    /**
     * When unitSystem is 1, distance and mileage are converted to two decimals and speeds are
     * rounded, all in place. Distances and fuel of 100 or more are then cut to one decimal:
     * 123.456 becomes Math.round(1234.56) = 1235, divided by 10, giving 123.5. Values below 100
     * keep their precision.
     */
    private void updateStatistics() {

        String distanceUnit;
        String speedUnit;
        String fuelUnit;

        if (unitSystem == 1) {

            // Apply mile system.
            distanceUnit = getString(R.string.length_unit_mile);
            speedUnit = getString(R.string.mile_per_hour);
            fuelUnit = getString(R.string.mile_per_liter);

            totalDistance = UnitConverter.kmToMiles(totalDistance, 2);
            averageSpeed = UnitConverter.kmToMilesRounded(averageSpeed);
            maximumSpeed = UnitConverter.kmToMilesRounded(maximumSpeed);
            averageMileage = UnitConverter.kmToMiles(averageMileage, 2);
        } else {
            distanceUnit = getString(R.string.length_unit_km);
            speedUnit = getString(R.string.km_per_hour);
            fuelUnit = getString(R.string.km_per_liter);
        }

        if (totalDistance >= 100) {
            totalDistance = Math.round(totalDistance * 10) / 10f;
        }
        distanceView.setText(String.format("%s %s", String.valueOf(totalDistance), distanceUnit));
        averageSpeedView.setText(String.format("%s %s", String.valueOf(averageSpeed), speedUnit));
        maximumSpeedView.setText(String.format("%s %s", String.valueOf(maximumSpeed), speedUnit));
        driveTimeView.setText(CommonUtils.formatHoursMinutes(driveTime));
        frequencyView.setText(String.format("%s %s", String.valueOf(frequency), getString(R.string.times)));
        idleTimeView.setText(CommonUtils.formatHoursMinutes(idleTime));

        // With no fuel recorded, fuel consumption and average mileage both show the not-applicable
        // string, because mileage has no meaning without fuel.
        if (fuelConsumption == 0) {
            fuelConsumptionView.setText(getString(R.string.not_applicable));
            averageMileageView.setText(getString(R.string.not_applicable));
        } else {
            if (fuelConsumption >= 100) {
                fuelConsumption = Math.round(fuelConsumption * 10) / 10f;
            }
            fuelConsumptionView.setText(String.format("%s %s", String.valueOf(fuelConsumption), getString(R.string.liter)));
            averageMileageView.setText(String.format("%s %s", String.valueOf(averageMileage), fuelUnit));
        }

        rapidAccelerationView.setText(String.format("%s %s", String.valueOf(rapidAccelerationCount), getString(R.string.times)));
        rapidDecelerationView.setText(String.format("%s %s", String.valueOf(rapidDecelerationCount), getString(R.string.times)));
    }

    /**
     * Adds slices only for positive values, in the order idle, high, low, normal and then eco, and
     * each added slice appends to all three lists at once. If all four non-eco values are zero,
     * the eco slice is still added, even at zero, so the chart always has at least one entry.
     */
    private void updatePieChart(PieChart chart) {

        pieEntries = new ArrayList<>();
        colors = new ArrayList<>();
        backgroundResIds = new ArrayList<>();
        float ecoValue;
        float tempSum = 0f;

        // tempSum collects all four non-eco values, including zero ones, for the eco test below.
        float idleValue = Float.valueOf(speedDistribution.getIdlePercent());
        tempSum += idleValue;
        if (idleValue > 0) {
            pieEntries.add(new PieEntry(idleValue, getString(R.string.idle)));
            colors.add(Color.rgb(250, 135, 79));
            backgroundResIds.add(R.drawable.sds_month1_graph_value_idle);
        }

        float highValue = Float.valueOf(speedDistribution.getHighPercent());
        tempSum += highValue;
        if (highValue > 0) {
            pieEntries.add(new PieEntry(highValue, getString(R.string.high_speed)));
            colors.add(Color.rgb(250, 204, 79));
            backgroundResIds.add(R.drawable.sds_month1_graph_value_high);
        }

        float lowValue = Float.valueOf(speedDistribution.getLowPercent());
        tempSum += lowValue;
        if (lowValue > 0) {
            pieEntries.add(new PieEntry(lowValue, getString(R.string.low_speed)));
            colors.add(Color.rgb(186, 217, 63));
            backgroundResIds.add(R.drawable.sds_month1_graph_value_low);
        }

        float normalValue = Float.valueOf(speedDistribution.getNormalPercent());
        tempSum += normalValue;
        if (normalValue > 0) {
            pieEntries.add(new PieEntry(normalValue, getString(R.string.normal_speed)));
            colors.add(Color.rgb(79, 250, 172));
            backgroundResIds.add(R.drawable.sds_month1_graph_value_normal);
        }

        // The eco slice is also shown when every other value is zero.
        ecoValue = Float.valueOf(speedDistribution.getEcoPercent());
        if (ecoValue != 0 || tempSum == 0) {
            pieEntries.add(new PieEntry(ecoValue, getString(R.string.eco)));
            colors.add(Color.rgb(79, 216, 250));
            backgroundResIds.add(R.drawable.sds_month1_graph_value_eco);
        }

        PieDataSet set = new PieDataSet(pieEntries, "");
        set.setSliceSpace(2f);
        set.setSelectionShift(4.33f);

        set.setColors(colors);

        PieData data = new PieData(set);
        // The data set's values are shown through the library's percent formatter, while
        // setUsePercentValues in setupChart decides how they are scaled.
        data.setValueFormatter(new com.github.mikephil.charting.formatter.PercentFormatter());

        data.setValueTextSize(10f);
        data.setValueTextColor(Color.WHITE);
        data.setValueTypeface(labelTypeface);

        chart.animateY(1000, Easing.EasingOption.EaseInOutQuad);

        // Setting the data and then invalidating redraws the chart, using the Y animation started
        // just above.
        chart.setData(data);
        chart.invalidate();

        // Before any tap, the value box shows the eco percentage; the label view keeps its layout
        // text until a slice is selected.
        ecoValueView.setText(String.format("%s%%", speedDistribution.getEcoPercent()));
    }

    /**
     * The calendar button is hidden until loading ends; both result paths show it again.
     * loadMonthlyData may show the no-record view synchronously, before this method returns.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_driving_monthly, container, false);

        // This typeface is applied across the whole tree first, and then the value views below are
        // switched to the medium typeface.
        CommonUtils.applyTypeface(rootView, labelTypeface);

        loadingLayout = (FrameLayout) rootView.findViewById(R.id.layout_loading);
        contentsLayout = (FrameLayout) rootView.findViewById(R.id.layout_contents);

        loadingLayout.setVisibility(View.VISIBLE);
        contentsLayout.setVisibility(View.GONE);

        noRecordLayout = (LinearLayout) rootView.findViewById(R.id.layout_no_driving_record);
        recordLayout = (LinearLayout) rootView.findViewById(R.id.layout_driving_record);

        distanceView = (TextView) rootView.findViewById(R.id.tv_distance_value);
        driveTimeView = (TextView) rootView.findViewById(R.id.tv_drive_time_value);
        frequencyView = (TextView) rootView.findViewById(R.id.tv_frequency_value);
        idleTimeView = (TextView) rootView.findViewById(R.id.tv_idle_time_value);
        averageMileageView = (TextView) rootView.findViewById(R.id.tv_average_mileage_value);
        fuelConsumptionView = (TextView) rootView.findViewById(R.id.tv_fuel_consumption_value);
        averageSpeedView = (TextView) rootView.findViewById(R.id.tv_average_speed_value);
        maximumSpeedView = (TextView) rootView.findViewById(R.id.tv_maximum_speed_value);
        rapidAccelerationView = (TextView) rootView.findViewById(R.id.tv_rapid_acceleration_value);
        rapidDecelerationView = (TextView) rootView.findViewById(R.id.tv_rapid_deceleration_value);
        ecoLabelView = (TextView) rootView.findViewById(R.id.tv_eco_label);
        ecoValueView = (TextView) rootView.findViewById(R.id.tv_eco_value);

        TextView noRecordText = (TextView) rootView.findViewById(R.id.tv_no_record);

        distanceView.setTypeface(valueTypeface);
        driveTimeView.setTypeface(valueTypeface);
        frequencyView.setTypeface(valueTypeface);
        idleTimeView.setTypeface(valueTypeface);
        averageMileageView.setTypeface(valueTypeface);
        fuelConsumptionView.setTypeface(valueTypeface);
        averageSpeedView.setTypeface(valueTypeface);
        maximumSpeedView.setTypeface(valueTypeface);
        rapidAccelerationView.setTypeface(valueTypeface);
        rapidDecelerationView.setTypeface(valueTypeface);
        ecoLabelView.setTypeface(valueTypeface);
        ecoValueView.setTypeface(valueTypeface);
        noRecordText.setTypeface(valueTypeface);

        pieChart = (PieChart) rootView.findViewById(R.id.pie_chart);

        legendLayout = (LinearLayout) rootView.findViewById(R.id.layout_legend);

        // The legend is also animated automatically once a record is shown.
        legendLayout.setOnClickListener(legendClickListener);

        ((FontProvider) getActivity()).hideCalendarButton();

        // Loading starts only after every view is bound, because the result handlers write to
        // these views.
        loadMonthlyData();

        return rootView;
    }

    // Slides the legend in, then slides it back out after two seconds.
    private void animateLegend() {
        // 24dp is converted to pixels. The retract shift is the legend's width minus this margin;
        // for example, a 200px-wide legend at 3x density shifts 200 − 72 = 128px.
        int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                24, getContext().getResources().getDisplayMetrics());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Both the retract and the immediate slide-in act on the same view animator, so
                // the retraction posted here takes over two seconds after the slide-in.
                legendLayout.animate().translationXBy(0);
                legendLayout.animate().translationX(legendLayout.getWidth() - margin)
                        .setInterpolator(new AccelerateInterpolator(2f))
                        .start();
            }
        }, 2000);
        // The slide-in back to zero offset starts at once; the retraction is posted to the handler
        // and runs 2000 ms later.
        legendLayout.animate().translationX(0).setInterpolator(new DecelerateInterpolator(2f)).start();
    }

    /**
     * Runs before onCreateView, so the typefaces and unit system are ready when views are bound.
     * The host activity must implement FontProvider or these casts throw ClassCastException.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments, date stays 0, which loadMonthlyData treats as a year before 2017.
        if (getArguments() != null) {
            date = getArguments().getLong("date");
        }

        labelTypeface = ((FontProvider) getActivity()).getRegularFont();
        headerTypeface = ((FontProvider) getActivity()).getBoldFont();
        valueTypeface = ((FontProvider) getActivity()).getMediumFont();
        unitSystem = ((FontProvider) getActivity()).getUnitsPreference();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onActivityCreated(Bundle outState) {
        super.onActivityCreated(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Removing every pending callback stops a delayed legend retraction from touching a destroyed
     * view. Cancelling the task, with interruption allowed, keeps its result from reaching the
     * views being released.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        handler.removeCallbacksAndMessages(null);
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
