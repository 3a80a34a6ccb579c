/*
 * Shows driving statistics for one day or one month: distance, drive time, average and maximum
 * speed, rapid-deceleration count, and three collision-alert counts, each split into four speed
 * sections. newInstance stores the date in the arguments, onCreate reads them back along with
 * fonts and the unit preference from the host activity, and onCreateView binds the views and calls
 * loadData. loadData checks the date and starts LoadStatsTask, which fills the stat fields in the
 * background; onPostExecute then calls showRecord on the UI thread. showRecord writes the text and
 * registers a layout listener that draws the bars once the chart has a measured size, and
 * onDestroyView cancels the task and any pending legend slide.
 */
package com.landazo.dassistance.fragment;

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
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.landazo.dassistance.R;
import com.landazo.dassistance.callback.FontProvider;
import com.landazo.dassistance.database.DriveDatabaseManager;
import com.landazo.dassistance.network.ChartCallback;
import com.landazo.dassistance.utility.CommonUtils;
import com.landazo.dassistance.utility.UnitConverter;
import com.github.mikephil.charting.charts.HorizontalBarChart;
import com.github.mikephil.charting.data.BarEntry;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class FcwsFragment extends Fragment {
    private static final String TAG = FcwsFragment.class.getSimpleName();
    public static final String CLASS_NAME = FcwsFragment.class.getSimpleName();

    private FrameLayout layoutLoading;
    private FrameLayout layoutContents;
    private LinearLayout layoutNoRecord;
    private LinearLayout layoutRecord;
    private LinearLayout layoutLegend;
    private TextView distanceView;
    private TextView driveTimeView;
    private TextView frontCautionView;
    private TextView collisionCautionView;
    private TextView collisionWarningView;
    private TextView rapidDecelerationView;
    private TextView averageSpeedView;
    private TextView maximumSpeedView;
    /**
     * Five row containers that drawBarChart fills with coloured segments, row 0 for the totals and
     * rows 1 to 4 for speed sections 1 to 4.
     */
    private LinearLayout[] barLayouts;
    private HorizontalBarChart barChart;

    private Typeface fontRegular;
    private Typeface fontBold;
    private Typeface fontNumeric;
    private int unitType;

    /**
     * At most one task is kept: loadData cancels the previous one before starting another, and
     * onDestroyView cancels it and drops the reference.
     */
    private FcwsFragment.LoadStatsTask loadTask = null;
    private ChartCallback recordDetail = null;

    /**
     * Bound to the looper of the thread that builds the fragment; it holds only the delayed legend
     * slide, and onDestroyView empties it.
     */
    protected Handler handler = new Handler();

    //Data range parameters
    private int dateKind;
    /**
     * Epoch milliseconds from the arguments; loadData turns it into the calendar field that the
     * background task formats.
     */
    private long date;

    //Stats period
    Calendar calendar;
    /**
     * Read from the database in kilometres; showStats converts it to miles in place when unitType
     * is 1, so after showStats it holds the displayed value.
     */
    private float distance;
    private int driveTime;
    private int rapidDecelerationCount;
    private int averageSpeed;
    private int maximumSpeed;

    //Collision
    private int frontCautionCount;
    /**
     * Each counter has four section fields, and its Count field is their sum, set in
     * LoadStatsTask.
     */
    private int frontCautionSection1;
    private int frontCautionSection2;
    private int frontCautionSection3;
    private int frontCautionSection4;
    private int collisionCautionCount;
    private int collisionCautionSection1;
    private int collisionCautionSection2;
    private int collisionCautionSection3;
    private int collisionCautionSection4;
    private int collisionWarningCount;
    private int collisionWarningSection1;
    private int collisionWarningSection2;
    private int collisionWarningSection3;
    private int collisionWarningSection4;

    /**
     * Fragments need a public no-argument constructor so the framework can re-create them; values
     * come in only through newInstance's arguments.
     */
    public FcwsFragment() {
    }

    /**
     * The keys "date_kind" and "date" must match the ones read back in onCreate(Bundle).
     */
    public static FcwsFragment newInstance(int dateKind, long date) {
        // A dateKind of 0 makes loadData snap the date to the first of its month, and any other
        // value is sent to the database as 1.
        FcwsFragment fragment = new FcwsFragment();
        Bundle args = new Bundle();
        args.putInt("date_kind", dateKind);
        args.putLong("date", date);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, dateKind and date stay 0; date 0 falls in 1969 or 1970 depending on
        // the time zone, so loadData shows the no-record layout.
        if (getArguments() != null) {
            dateKind = getArguments().getInt("date_kind");
            date = getArguments().getLong("date");
        }

        // The host activity must implement FontProvider, or these casts throw ClassCastException;
        // the medium font serves as the numeric font for the value fields.
        fontRegular = ((FontProvider) getActivity()).getRegularFont();
        fontBold = ((FontProvider) getActivity()).getBoldFont();
        fontNumeric = ((FontProvider) getActivity()).getMediumFont();
        unitType = ((FontProvider) getActivity()).getUnitsPreference();
    }

    /**
     * Runs after a layout pass, once the chart has real pixel bounds, because drawBarChart turns
     * chart positions into segment widths and needs those bounds.
     */
    private ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener
            = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            // Removed first, so later layout passes do not run drawBarChart again and stack a
            // second set of segments into the rows.
            barLayouts[0].getViewTreeObserver().removeOnGlobalLayoutListener(this);
            drawBarChart(barChart);
            ((FontProvider) getActivity()).showCalendarButton();
            animateLegend();
        }
    };

    /**
     * The chart only supplies geometry, so interaction, legend, description, axes and value labels
     * are turned off; both axes start at 0 so a zero value sits at the bar's start.
     */
    private void configureChart(HorizontalBarChart barChart) {
        barChart.getDescription().setEnabled(false);
        barChart.getLegend().setEnabled(false);
        barChart.setPinchZoom(false);
        barChart.setDoubleTapToZoomEnabled(false);
        barChart.setDrawGridBackground(false);
        barChart.setDrawBarShadow(false);
        barChart.setDrawValueAboveBar(false);
        barChart.setHighlightFullBarEnabled(false);
        barChart.setHighlightPerDragEnabled(false);
        barChart.setHighlightPerTapEnabled(false);
        barChart.getAxisRight().setAxisMinimum(0.0F);
        barChart.getAxisLeft().setAxisMinimum(0.0F);
        barChart.getAxisLeft().setEnabled(false);
        barChart.getXAxis().setEnabled(false);
    }

    /**
     * Zeroing the time fields lets after() in loadData compare whole dates; 2018-05-17 15:30
     * becomes 2018-05-17 00:00:00.000.
     */
    private void clearTime(Calendar calendar) {
        calendar.set(Calendar.HOUR_OF_DAY, 0);    // 시간을 0으로 셋팅한다.
        calendar.set(Calendar.MINUTE, 0);         // 분을 0으로 셋팅한다.
        calendar.set(Calendar.SECOND, 0);         // 초를 0으로 셋팅한다.
        calendar.set(Calendar.MILLISECOND, 0);    // 밀리세컨드를 0으로 셋팅한다.
    }

    /**
     * Runs the database queries off the main thread and writes the results into the fragment's
     * fields, which the UI thread reads only after onPostExecute calls showRecord.
     */
    private class LoadStatsTask extends AsyncTask<Void, Void, Void> {
        protected Void doInBackground(Void... v) {
            // Calendar.MONTH is zero-based, hence the +1; March 5, 2018 gives "2018-03-05", and
            // Locale.US keeps the digits ASCII.
            String yearMonthDay = String.format(Locale.US, "%04d-%02d-%02d",
                    calendar.get(Calendar.YEAR),
                    (calendar.get(Calendar.MONTH) + 1),
                    calendar.get(Calendar.DATE));
            int dateKind = 0;

            // Any value other than 0 is passed to the database as 1.
            if (FcwsFragment.this.dateKind == 0) {
                dateKind = 0;
            } else {
                dateKind = 1;
            }

            // Drive time is queried first; when it is 0 the other queries are skipped, the other
            // fields keep their earlier values (0 on first load), and showRecord shows the
            // no-record layout.
            driveTime = DriveDatabaseManager.getInstance().getTotalDrivingTime(yearMonthDay, dateKind);

            if (driveTime > 0) {
                distance = DriveDatabaseManager.getInstance().getTotalDistance(yearMonthDay, dateKind);

                rapidDecelerationCount = DriveDatabaseManager.getInstance().getTotalRapidDeceleration(yearMonthDay, dateKind);
                averageSpeed = DriveDatabaseManager.getInstance().getAverageSpeed(yearMonthDay, dateKind);
                maximumSpeed = DriveDatabaseManager.getInstance().getMaxSpeed(yearMonthDay, dateKind);

                frontCautionSection1 = DriveDatabaseManager.getInstance().countTtcHigh(yearMonthDay, dateKind, 1);
                frontCautionSection2 = DriveDatabaseManager.getInstance().countTtcHigh(yearMonthDay, dateKind, 2);
                frontCautionSection3 = DriveDatabaseManager.getInstance().countTtcHigh(yearMonthDay, dateKind, 3);
                frontCautionSection4 = DriveDatabaseManager.getInstance().countTtcHigh(yearMonthDay, dateKind, 4);
                // The total is the sum of the four sections, so counts of 3, 0, 2 and 1 give 6;
                // the bar row for this total relies on that sum.
                frontCautionCount = frontCautionSection1 + frontCautionSection2 + frontCautionSection3 + frontCautionSection4;

                collisionCautionSection1 = DriveDatabaseManager.getInstance().countTtcMid(yearMonthDay, dateKind, 1);
                collisionCautionSection2 = DriveDatabaseManager.getInstance().countTtcMid(yearMonthDay, dateKind, 2);
                collisionCautionSection3 = DriveDatabaseManager.getInstance().countTtcMid(yearMonthDay, dateKind, 3);
                collisionCautionSection4 = DriveDatabaseManager.getInstance().countTtcMid(yearMonthDay, dateKind, 4);
                collisionCautionCount = collisionCautionSection1 + collisionCautionSection2 + collisionCautionSection3 + collisionCautionSection4;

                collisionWarningSection1 = DriveDatabaseManager.getInstance().countTtcLow(yearMonthDay, dateKind, 1);
                collisionWarningSection2 = DriveDatabaseManager.getInstance().countTtcLow(yearMonthDay, dateKind, 2);
                collisionWarningSection3 = DriveDatabaseManager.getInstance().countTtcLow(yearMonthDay, dateKind, 3);
                collisionWarningSection4 = DriveDatabaseManager.getInstance().countTtcLow(yearMonthDay, dateKind, 4);
                collisionWarningCount = collisionWarningSection1 + collisionWarningSection2 + collisionWarningSection3 + collisionWarningSection4;
            }

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Called on the UI thread only if the task was not cancelled, so a cancelled load never
         * touches the views.
         */
        protected void onPostExecute(Void v) {
            super.onPostExecute(v);
            FcwsFragment.this.showRecord();
        }

        /**
         * Cancellation only logs, and the loading layout stays as it is.
         */
        protected void onCancelled(Void v) {
            super.onCancelled(v);
            Log.d(TAG, "onCancelled(Void aVoid)");
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            Log.d(TAG, "onCancelled()");
        }
    }

    /**
     * For dateKind 0 both the chosen date and today move to the first of their month, so any day
     * in the current month is still accepted. For other kinds a day after today, such as tomorrow,
     * shows no record.
     */
    private void loadData() {
        Calendar today = Calendar.getInstance();
        calendar = Calendar.getInstance();
        Calendar maxDate = Calendar.getInstance();
        calendar.setTimeInMillis(date);
        // Checked on the raw date before any snapping; any year before 2017 goes straight to the
        // no-record layout without a query.
        if (calendar.get(Calendar.YEAR) < 2017) {
            Log.d(TAG, "There is no record before 2017.");
            showNoRecord();
        } else {
            if (dateKind == 0) {
                calendar.set(Calendar.DAY_OF_MONTH, 1);
                today.set(Calendar.DAY_OF_MONTH, 1);
            }

            maxDate.add(Calendar.MONTH,-2);
            maxDate.set(Calendar.DAY_OF_MONTH,1);

            // Both sides of the after() test must have their times cleared, or a date earlier
            // today could still count as after today.
            clearTime(today);
            clearTime(calendar);
            clearTime(maxDate);

            // after() is strict, so a date equal to today, or to this month for dateKind 0, still
            // loads.
            if (calendar.after(today)) {
                showNoRecord();
                Log.d(TAG, "There is no future record.");
            } else {
                // Cancels a load still in flight so only the newest task's onPostExecute updates
                // the views.
                if (loadTask != null) {
                    loadTask.cancel(true);
                }
                loadTask = new FcwsFragment.LoadStatsTask();
                loadTask.execute();
            }
        }
    }

    /**
     * Also shows the calendar button again, which onCreateView hid while loading.
     */
    private void showNoRecord() {
        layoutLoading.setVisibility(View.GONE);
        layoutRecord.setVisibility(View.GONE);
        layoutNoRecord.setVisibility(View.VISIBLE);
        layoutContents.setVisibility(View.VISIBLE);
        ((FontProvider) getActivity()).showCalendarButton();
    }

    /**
     * The text is set and the listener registered before the record layout becomes visible, so the
     * layout pass that follows measures the chart and then starts the bar drawing.
     */
    private void showRecord() {
        if (driveTime > 0) {
            configureChart(barChart);

            showStats();

            layoutLoading.setVisibility(View.GONE);

            barLayouts[0].getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);

            layoutNoRecord.setVisibility(View.GONE);
            layoutRecord.setVisibility(View.VISIBLE);
            layoutContents.setVisibility(View.VISIBLE);
        } else {
            showNoRecord();
        }
    }

    /**
     * unitType 1 selects miles. Distance is converted with two decimals and both speeds are
     * rounded; any other value keeps kilometres.
     */
    private void showStats() {
        String distanceUnit;
        String speedUnit;
        if (unitType == 1) {
            distanceUnit = getString(R.string.length_unit_mile);
            speedUnit = getString(R.string.mile_per_hour);
            distance = UnitConverter.kmToMiles(distance, 2);
            averageSpeed = UnitConverter.kmToMilesRounded(averageSpeed);
            maximumSpeed = UnitConverter.kmToMilesRounded(maximumSpeed);
        } else {
            distanceUnit = getString(R.string.length_unit_km);
            speedUnit = getString(R.string.km_per_hour);
        }

        // Only values of 100 or more drop to one decimal: 123.456 gives round(1234.56) = 1235,
        // then 123.5.
        if(distance >= 100.0f)
            distance = Math.round(distance*10)/10.0f;

        // %s prints the float through Float.toString, so 123.5 shows as "123.5" and 100 as
        // "100.0".
        distanceView.setText(String.format("%s %s", distance, distanceUnit));
        averageSpeedView.setText(String.format("%s %s", averageSpeed, speedUnit));
        maximumSpeedView.setText(String.format("%s %s", maximumSpeed, speedUnit));
        driveTimeView.setText(CommonUtils.formatHoursMinutes(driveTime));

        // Counts of 1000 or more drop the space before the unit: 999 gives "999 " plus the unit,
        // 1000 gives "1000" plus the unit.
        if (frontCautionCount >= 1000) {
            frontCautionView.setText(String.format("%s%s", frontCautionCount, getString(R.string.times)));
        } else {
            frontCautionView.setText(String.format("%s %s", frontCautionCount, getString(R.string.times)));
        }

        if (collisionCautionCount >= 1000) {
            collisionCautionView.setText(String.format("%s%s", collisionCautionCount, getString(R.string.times)));
        } else {
            collisionCautionView.setText(String.format("%s %s", collisionCautionCount, getString(R.string.times)));
        }

        if (collisionWarningCount >= 1000) {
            collisionWarningView.setText(String.format("%s%s", collisionWarningCount, getString(R.string.times)));
        } else {
            collisionWarningView.setText(String.format("%s %s", collisionWarningCount, getString(R.string.times)));
        }

        rapidDecelerationView.setText(String.format("%s %s", rapidDecelerationCount, getString(R.string.times)));
    }

    /**
     * The chart draws nothing visible. It turns counts into pixel positions, and the visible bars
     * are LinearLayout segments with drawable backgrounds, sized in proportion and added to
     * barLayouts.
     */
    private void drawBarChart(HorizontalBarChart barChart) {
        // creating data values
        float[][] chartItems = new float[][]{
                new float[]{frontCautionCount, collisionCautionCount, collisionWarningCount},
                new float[]{frontCautionSection1, collisionCautionSection1, collisionWarningSection1},
                new float[]{frontCautionSection2, collisionCautionSection2, collisionWarningSection2},
                new float[]{frontCautionSection3, collisionCautionSection3, collisionWarningSection3},
                new float[]{frontCautionSection4, collisionCautionSection4, collisionWarningSection4},
                new float[]{0, 0, 0}
        };

        // Each entry stacks the three counts of one row at x = idx; the last row is all zeros and
        // serves as the zero baseline.
        ArrayList<BarEntry> entries = new ArrayList<>();

        for (int idx = 0, len = chartItems.length; idx < len; idx++) {
            entries.add(idx, new BarEntry(idx, chartItems[idx]));
        }

        com.github.mikephil.charting.data.BarDataSet set = new com.github.mikephil.charting.data.BarDataSet(entries, "");
        // Transparent bars let the chart supply positions while only the added segment views show.
        set.setColors(new int[]{android.graphics.Color.TRANSPARENT});

        ArrayList<com.github.mikephil.charting.interfaces.datasets.IBarDataSet> sets = new ArrayList<>();
        sets.add(set);

        com.github.mikephil.charting.data.BarData data = new com.github.mikephil.charting.data.BarData(sets);
        data.setDrawValues(false);

        // applying to the chart
        barChart.setData(data);
        // The data is applied and the chart invalidated before getPosition is called, so positions
        // reflect this data.
        barChart.setFitBars(true);
        barChart.invalidate();

        int[] bgs = new int[]{
                R.drawable.fcws_fc_graph,
                R.drawable.fcws_cc_graph,
                R.drawable.fcws_cw_graph
        };

        // The zero row's horizontal pixel position marks where the value 0 lies on the value axis.
        float minX = barChart.getPosition(
                data.getDataSetByIndex(0).getEntryForIndex(chartItems.length - 1),
                com.github.mikephil.charting.components.YAxis.AxisDependency.LEFT).x;

        // Walks the five data rows and skips the zero baseline row.
        for (int idx = 0; idx < chartItems.length - 1; idx++) {
            // get the position from the x-value and y-value
            float maxX = barChart.getPosition(
                    data.getDataSetByIndex(0).getEntryForIndex(idx),
                    com.github.mikephil.charting.components.YAxis.AxisDependency.LEFT).x;
            // Width is the bar's length in pixels, and sum is the stacked entry's total; a row
            // with counts 3, 1 and 2 and a width of 300 px gives segments of 150, 50 and 100 px.
            int width = (int) (maxX - minX);
            float sum = set.getEntryForIndex(idx).getY();

            // A row whose total is 0 gets no width, so it never reaches the division by sum and
            // stays empty.
            if (width > 0) {
                for (int idx2 = 0; idx2 < chartItems[idx].length; idx2++) {
                    int length = (int) chartItems[idx][idx2];

                    if (length > 0) {
                        LinearLayout barSection = new LinearLayout(getContext());
                        // width * length is an int, dividing by the float sum gives a float, and
                        // the cast truncates, so the segments can fall a few pixels short of the
                        // full width.
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                                (int) (width * length / sum),
                                ViewGroup.LayoutParams.MATCH_PARENT
                        );

                        // Column 0 uses the front-caution drawable, column 1 the collision-caution
                        // one and column 2 the collision-warning one.
                        barSection.setBackgroundResource(bgs[idx2]);

                        // With five data rows and five row layouts this always holds.
                        if (idx < barLayouts.length) {
                            barLayouts[idx].addView(barSection, params);
                        }
                    }
                }
            }
        }
    }

    /**
     * Slides the legend to translation 0 at once, then 2 seconds later moves it right by its width
     * less 24 dp. Each call, including each legend click, posts one more delayed slide.
     */
    private void animateLegend() {
        int rightMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getContext().getResources().getDisplayMetrics());

        // Pending slides stay queued on handler until onDestroyView() clears them.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                layoutLegend.animate().translationXBy(0);
                layoutLegend.animate().translationX(
                        layoutLegend.getWidth() - rightMargin
                ).setInterpolator(new AccelerateInterpolator(2.0f)).start();
            }
        }, 2000);

        // Starts before the delayed slide, so the legend shows fully for the 2 seconds first.
        layoutLegend.animate().translationX(0).setInterpolator(new DecelerateInterpolator(2f)).start();

    }

    /**
     * Lets the user bring back the legend after it has slid away.
     */
    private View.OnClickListener legendClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            animateLegend();
        }
    };

    /**
     * Applies the regular font to the whole tree, then sets the numeric font on the value fields.
     * It shows the loading layout, swaps in the mile section labels when unitType is 1, and binds
     * every view loadData and the draw code use.
     */
    @Override
    public View onCreateView(LayoutInflater inflater,
                  ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_fcws, container, false);
        CommonUtils.applyTypeface(view, fontRegular);

        TextView noRecordView;

        layoutLoading = view.findViewById(R.id.layout_loading);
        layoutContents = view.findViewById(R.id.layout_contents);

        // The loading layout stays until showRecord or showNoRecord swaps it for the contents.
        layoutLoading.setVisibility(View.VISIBLE);
        layoutContents.setVisibility(View.GONE);

        layoutNoRecord = view.findViewById(R.id.layout_no_driving_record);
        layoutRecord = view.findViewById(R.id.layout_driving_record);

        distanceView = view.findViewById(R.id.tv_distance_value);
        driveTimeView = view.findViewById(R.id.tv_drive_time_value);
        frontCautionView = view.findViewById(R.id.tv_front_caution_value);
        collisionCautionView = view.findViewById(R.id.tv_collision_caution_value);
        collisionWarningView = view.findViewById(R.id.tv_collision_warning_value);
        rapidDecelerationView = view.findViewById(R.id.tv_rapid_deceleration_value);
        averageSpeedView = view.findViewById(R.id.tv_average_speed_value);
        maximumSpeedView = view.findViewById(R.id.tv_maximum_speed_value);
        noRecordView = view.findViewById(R.id.tv_no_record);

        distanceView.setTypeface(fontNumeric);
        driveTimeView.setTypeface(fontNumeric);
        frontCautionView.setTypeface(fontNumeric);
        collisionCautionView.setTypeface(fontNumeric);
        collisionWarningView.setTypeface(fontNumeric);
        rapidDecelerationView.setTypeface(fontNumeric);
        averageSpeedView.setTypeface(fontNumeric);
        maximumSpeedView.setTypeface(fontNumeric);

        noRecordView.setTypeface(fontNumeric);

        if (unitType == 1) {

            TextView speedSection1View = view.findViewById(R.id.tv_speed_section1);
            TextView speedSection2View = view.findViewById(R.id.tv_speed_section2);
            TextView speedSection3View = view.findViewById(R.id.tv_speed_section3);
            TextView speedSection4View = view.findViewById(R.id.tv_speed_section4);

            speedSection1View.setText(R.string.fcws_speed1_section_mile);
            speedSection2View.setText(R.string.fcws_speed2_section_mile);
            speedSection3View.setText(R.string.fcws_speed3_section_mile);
            speedSection4View.setText(R.string.fcws_speed4_section_mile);

        }

        // Five rows, one for each non-baseline row of chartItems in drawBarChart.
        barLayouts = new LinearLayout[5];

        barLayouts[0] = view.findViewById(R.id.layout_bar1);
        barLayouts[1] = view.findViewById(R.id.layout_bar2);
        barLayouts[2] = view.findViewById(R.id.layout_bar3);
        barLayouts[3] = view.findViewById(R.id.layout_bar4);
        barLayouts[4] = view.findViewById(R.id.layout_bar5);
        barChart = view.findViewById(R.id.bar_chart);
        layoutLegend = view.findViewById(R.id.layout_legend);
        layoutLegend.setOnClickListener(legendClickListener);

        ((FontProvider) getActivity()).hideCalendarButton();

        // Called last because showNoRecord and showRecord can reach every view bound above.
        loadData();

        return view;
    }

    /**
     * These lifecycle overrides only call super; onDestroyView is the only one with cleanup.
     */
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

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A null token removes every pending runnable, so a queued legend slide cannot run against
        // a destroyed view.
        handler.removeCallbacksAndMessages(null);

        // Cancelling stops onPostExecute from running, so showRecord never runs after the view is
        // gone.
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
