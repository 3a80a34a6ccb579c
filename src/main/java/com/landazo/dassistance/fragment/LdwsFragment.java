/*
 * Shows lane-departure statistics for one month or one day. An AsyncTask queries
 * DriveDatabaseManager for drive time, distance, speeds, and left/right lane-change and warning
 * counts in three sections, and stores them in fragment fields. Back on the UI thread the results
 * either switch to the no-record panel or fill the text views and wait for a layout pass. After
 * that pass, an invisible HorizontalBarChart is used only to measure pixel lengths that size
 * coloured segment views inside eight row layouts. The hosting activity must implement
 * FontProvider, which supplies fonts, the unit preference and the calendar button toggles.
 */
package com.landazo.dassistance.fragment;

import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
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
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * Create through newInstance so the date arguments are present; without them dateKind and date
 * stay 0.
 */
public class LdwsFragment extends android.support.v4.app.Fragment {
    /**
     * Runs the database queries off the UI thread; the fields written in doInBackground are read
     * by showRecords only after onPostExecute hands control back to the UI thread.
     */
    private class LoadTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Cancellation only logs; a cancelled AsyncTask skips onPostExecute, so no view is touched
         * after onDestroyView cancels the task.
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();
            Log.d(TAG, "onCancelled()");
        }

        @Override
        protected void onCancelled(Void aVoid) {
            super.onCancelled(aVoid);
            Log.d(TAG, "onCancelled(Void aVoid)");
        }

        /**
         * Every query uses the same date string and date type, and the remaining queries run only
         * when some driving time was found, so an empty period costs a single query.
         */
        @Override
        protected Void doInBackground(Void... params) {
            int dateType = 0;
            // Calendar months are zero-based, hence the +1; in month mode loadRecords has already
            // moved the calendar to day 1, so May 2019 gives "2019-05-01".
            String selectedDate = String.format(Locale.US, "%04d-%02d-%02d",
                    calendar.get(Calendar.YEAR),
                    calendar.get(Calendar.MONTH) + 1,
                    calendar.get(Calendar.DAY_OF_MONTH));

            // dateKind 0 queries with type 0; any other dateKind maps to type 1, so only these two
            // type values reach the database.
            if (dateKind != 0) {
                dateType = 1;
            }

            driveTime = DriveDatabaseManager.getInstance()
                    .getTotalDrivingTime(selectedDate, dateType);

            // When driveTime is 0 or less the other fields keep their earlier values, which does
            // no harm because showRecords then shows the no-record panel without reading them.
            if (driveTime > 0) {
                distance = DriveDatabaseManager.getInstance()
                        .getTotalDistance(selectedDate, dateType);

                averageSpeed = DriveDatabaseManager.getInstance()
                        .getAverageSpeed(selectedDate, dateType);

                maximumSpeed = DriveDatabaseManager.getInstance()
                        .getMaxSpeed(selectedDate, dateType);

                leftLaneChangeSection1 = DriveDatabaseManager.getInstance()
                        .countLdwsLeft(selectedDate, dateType, 1);

                leftLaneChangeSection2 = DriveDatabaseManager.getInstance()
                        .countLdwsLeft(selectedDate, dateType, 2);

                leftLaneChangeSection3 = DriveDatabaseManager.getInstance()
                        .countLdwsLeft(selectedDate, dateType, 3);

                // Each total is the sum of sections 1 to 3, e.g. 4 + 2 + 1 = 7, so in drawBars a
                // total row spans as much as its three section rows together.
                leftLaneChangeTotal = leftLaneChangeSection1 + leftLaneChangeSection2 + leftLaneChangeSection3;

                rightLaneChangeSection1 = DriveDatabaseManager.getInstance()
                        .countLdwsRight(selectedDate, dateType, 1);

                rightLaneChangeSection2 = DriveDatabaseManager.getInstance()
                        .countLdwsRight(selectedDate, dateType, 2);

                rightLaneChangeSection3 = DriveDatabaseManager.getInstance()
                        .countLdwsRight(selectedDate, dateType, 3);

                rightLaneChangeTotal = rightLaneChangeSection1 + rightLaneChangeSection2 + rightLaneChangeSection3;

                leftWarningSection1 = DriveDatabaseManager.getInstance()
                        .countLdwsLeftMismatch(selectedDate, dateType, 1);

                leftWarningSection2 = DriveDatabaseManager.getInstance()
                        .countLdwsLeftMismatch(selectedDate, dateType, 2);

                leftWarningSection3 = DriveDatabaseManager.getInstance()
                        .countLdwsLeftMismatch(selectedDate, dateType, 3);

                leftWarningTotal = leftWarningSection1 + leftWarningSection2 + leftWarningSection3;

                rightWarningSection1 = DriveDatabaseManager.getInstance()
                        .countLdwsRightMismatch(selectedDate, dateType, 1);

                rightWarningSection2 = DriveDatabaseManager.getInstance()
                        .countLdwsRightMismatch(selectedDate, dateType, 2);

                rightWarningSection3 = DriveDatabaseManager.getInstance()
                        .countLdwsRightMismatch(selectedDate, dateType, 3);

                rightWarningTotal = rightWarningSection1 + rightWarningSection2 + rightWarningSection3;

            }
            return null;
        }

        /**
         * Runs on the UI thread, and only when the task was not cancelled.
         */
        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            showRecords();
        }
    }

    private static final String TAG = LdwsFragment.class.getSimpleName();
    public static final String NAME = LdwsFragment.class.getSimpleName();

    private LinearLayout recordLayout;
    private LinearLayout noRecordLayout;
    private FrameLayout loadingLayout;
    private FrameLayout contentsLayout;
    private LinearLayout legendLayout;
    /**
     * Eight rows matching the first eight rows of the values matrix in drawBars; each receives the
     * coloured segment views for its row.
     */
    private LinearLayout[] barLayouts;
    /**
     * Bound to the looper of the thread that constructs the fragment; holds the delayed legend
     * slide-out that onDestroyView clears.
     */
    protected Handler handler = new Handler();

    private TextView distanceView;
    private TextView driveTimeView;
    private TextView averageSpeedView;
    private TextView maximumSpeedView;
    private TextView leftLaneChangeView;
    private TextView rightLaneChangeView;
    private TextView leftWarningView;
    private TextView rightWarningView;

    private HorizontalBarChart barChart;

    /**
     * 0 selects month mode in loadRecords and date type 0 in the queries; any other value selects
     * a single day.
     */
    private int dateKind;
    /**
     * Epoch milliseconds from the arguments, read in onCreate and turned into a calendar by
     * loadRecords.
     */
    private long date;
    /**
     * 1 means miles: fillTexts converts values and onCreateView swaps the speed section labels;
     * any other value keeps kilometres.
     */
    private int unitSystem;
    /**
     * Set by loadRecords to the normalized selected date and then read by LoadTask on its
     * background thread.
     */
    Calendar calendar;
    /**
     * Loaded in kilometres; fillTexts overwrites it, and the two speeds, with converted values
     * when miles are chosen.
     */
    private float distance;
    private int driveTime;
    private int averageSpeed;
    private int maximumSpeed;

    /**
     * Per-section counts as returned for section numbers 1, 2 and 3; the same numbers select the
     * rows of drawBars.
     */
    private int leftLaneChangeSection1;
    private int leftLaneChangeSection2;
    private int leftLaneChangeSection3;
    private int leftLaneChangeTotal;

    private int rightLaneChangeSection1;
    private int rightLaneChangeSection2;
    private int rightLaneChangeSection3;
    private int rightLaneChangeTotal;

    private int leftWarningSection1;
    private int leftWarningSection2;
    private int leftWarningSection3;
    private int leftWarningTotal;

    private int rightWarningSection1;
    private int rightWarningSection2;
    private int rightWarningSection3;
    private int rightWarningTotal;

    private LoadTask loadTask = null;

    private ChartCallback statsHolder = null;

    private Typeface defaultTypeface;
    private Typeface boldTypeface;
    private Typeface textTypeface;

    /**
     * Fires after the record layout has been laid out, which is when the chart can report the
     * pixel positions drawBars relies on.
     */
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener
            = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            // Removed first so the bars are added only once; a later layout pass would otherwise
            // append another set of segments to each row.
            barLayouts[0].getViewTreeObserver().removeOnGlobalLayoutListener(this);
            drawBars(barChart);
            ((FontProvider) getActivity()).showCalendarButton();
            animateLegend();
        }
    };

    /**
     * Tapping the legend slides it back in and schedules another slide-out.
     */
    private View.OnClickListener legendClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            animateLegend();
        }
    };

    /**
     * The keys written here are the ones read back in onCreate(Bundle).
     */
    public static LdwsFragment newInstance(int dateKind, long date) {
        LdwsFragment fragment = new LdwsFragment();
        Bundle args = new Bundle();
        args.putInt("date_kind", dateKind);
        args.putLong("date", date);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Reads the arguments and caches fonts and the unit preference before onCreateView uses them;
     * missing arguments leave dateKind and date at 0, and an activity that does not implement
     * FontProvider makes the casts throw ClassCastException.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            this.dateKind = getArguments().getInt("date_kind");
            this.date = getArguments().getLong("date");
        }

        defaultTypeface = ((FontProvider) this.getActivity()).getRegularFont();
        boldTypeface = ((FontProvider) this.getActivity()).getBoldFont();
        textTypeface = ((FontProvider) this.getActivity()).getMediumFont();

        unitSystem = ((FontProvider) this.getActivity()).getUnitsPreference();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onActivityCreated(Bundle outState) {
        super.onActivityCreated(outState);
    }

    @Override
    public void onResume() {
        super.onResume();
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

        // Drops any pending legend slide-out so it cannot run against views that are being
        // released.
        handler.removeCallbacksAndMessages(null);

        if (loadTask != null) {
            // Cancelling keeps onPostExecute from calling showRecords on views of a destroyed
            // layout.
            loadTask.cancel(true);
            loadTask = null;
        }
    }

    /**
     * The chart's bars are transparent and it serves only for measurement, so interaction,
     * description, legend and both value axes on the left and x side are turned off.
     */
    private void setupChart(HorizontalBarChart chart) {
        chart.getDescription().setEnabled(false);
        chart.getLegend().setEnabled(false);
        chart.setPinchZoom(false);
        chart.setDoubleTapToZoomEnabled(false);
        chart.setDrawGridBackground(false);
        chart.setDrawBarShadow(false);
        chart.setDrawValueAboveBar(false);
        chart.setHighlightFullBarEnabled(false);
        chart.setHighlightPerDragEnabled(false);
        chart.setHighlightPerTapEnabled(false);

        // Both axes start at 0 so an all-zero row sits at the origin, the reference point drawBars
        // measures from.
        chart.getAxisRight().setAxisMinimum(0f);
        chart.getAxisLeft().setAxisMinimum(0f);
        chart.getAxisLeft().setEnabled(false);
        chart.getXAxis().setEnabled(false);
    }

    /**
     * Zeroes the time fields so the before/after comparison in loadRecords compares dates only.
     */
    private void clearTimeOfDay(Calendar datetime) {
        datetime.set(Calendar.HOUR_OF_DAY, 0);
        datetime.set(Calendar.MINUTE, 0);
        datetime.set(Calendar.SECOND, 0);
        datetime.set(Calendar.MILLISECOND, 0);
    }

    /**
     * Normalizes the selected date, then either shows the no-record panel at once or starts a
     * fresh LoadTask; the no-record path runs synchronously and needs the views bound in
     * onCreateView.
     */
    private void loadRecords() {
        Calendar currentDate = Calendar.getInstance();
        calendar = Calendar.getInstance();
        Calendar firstDate = Calendar.getInstance();
        calendar.setTimeInMillis(date);
        // Dates before 2017 are answered without any query.
        if (calendar.get(Calendar.YEAR) < 2017) {
            Log.d(TAG, "There is no record before 2017.");
            showNoRecords();
        } else {
            // In month mode both the selection and today move to day 1. With today 2019-05-20,
            // 2019-05-28 becomes 2019-05-01, which is not after 2019-05-01 and loads, while
            // 2019-06-03 becomes 2019-06-01 and is rejected as future.
            if (dateKind == 0) {
                calendar.set(Calendar.DAY_OF_MONTH, 1);
                currentDate.set(Calendar.DAY_OF_MONTH, 1);
            }
            firstDate.add(Calendar.MONTH, -2);
            firstDate.set(Calendar.DAY_OF_MONTH, 1);
            clearTimeOfDay(currentDate);
            clearTimeOfDay(calendar);
            clearTimeOfDay(firstDate);
            if (calendar.after(currentDate)) {
                showNoRecords();
                Log.d(TAG, "There is no future record.");
            } else {
                // A running task is cancelled before being replaced, so only the newest task
                // reaches showRecords.
                if (loadTask != null) loadTask.cancel(true);
                loadTask = new LoadTask();
                loadTask.execute();
            }
        }
    }

    /**
     * Shows the empty state and brings back the calendar button that onCreateView hid.
     */
    private void showNoRecords() {
        loadingLayout.setVisibility(View.GONE);
        recordLayout.setVisibility(View.GONE);
        noRecordLayout.setVisibility(View.VISIBLE);
        contentsLayout.setVisibility(View.VISIBLE);
        ((FontProvider) getActivity()).showCalendarButton();
    }

    /**
     * driveTime is the sign that data exists; a zero or negative value leads to the empty state.
     */
    private void showRecords() {
        if (driveTime > 0) {
            setupChart(barChart);

            fillTexts();
            loadingLayout.setVisibility(View.GONE);
            // The listener is attached before the record layout becomes visible, so the layout
            // pass that measures these rows triggers drawBars.
            barLayouts[0].getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
            noRecordLayout.setVisibility(View.GONE);
            recordLayout.setVisibility(View.VISIBLE);
            contentsLayout.setVisibility(View.VISIBLE);
        } else {
            showNoRecords();
        }
    }

    /**
     * Writes the loaded values into the text views, converting to miles first when unitSystem is
     * 1; because the fields are overwritten, the view shows exactly what is stored afterwards.
     */
    private void fillTexts() {
        String distanceUnit;
        String speedUnit;

        // Converted distance keeps two decimals, while the converted speeds are rounded to whole
        // numbers.
        if (this.unitSystem == 1) {
            distanceUnit = getString(R.string.length_unit_mile);
            speedUnit = getString(R.string.mile_per_hour);
            this.distance = UnitConverter.kmToMiles(this.distance, 2);
            this.averageSpeed = UnitConverter.kmToMilesRounded(this.averageSpeed);
            this.maximumSpeed = UnitConverter.kmToMilesRounded(this.maximumSpeed);
        } else {
            distanceUnit = getString(R.string.length_unit_km);
            speedUnit = getString(R.string.km_per_hour);
        }

        // Distances of 100 or more keep one decimal: 123.456 times 10 is 1234.56, which rounds to
        // 1235 and divides back to 123.5; smaller values print as stored.
        if (this.distance >= 100) {
            this.distance = (float) Math.round(this.distance * 10) / 10;
        }

        distanceView.setText(String.format("%s %s", String.valueOf(this.distance), distanceUnit));
        averageSpeedView.setText(String.format("%s %s", String.valueOf(this.averageSpeed), speedUnit));
        maximumSpeedView.setText(String.format("%s %s", String.valueOf(this.maximumSpeed), speedUnit));
        driveTimeView.setText(CommonUtils.formatHoursMinutes(driveTime));

        // Totals of 1000 or more drop the space before the unit text to keep the label short;
        // smaller totals keep it.
        if (leftLaneChangeTotal >= 1000)
            leftLaneChangeView.setText(String.format("%s%s", String.valueOf(leftLaneChangeTotal), getString(R.string.times)));
        else
            leftLaneChangeView.setText(String.format("%s %s", String.valueOf(leftLaneChangeTotal), getString(R.string.times)));

        if (rightLaneChangeTotal >= 1000)
            rightLaneChangeView.setText(String.format("%s%s", String.valueOf(rightLaneChangeTotal), getString(R.string.times)));
        else
            rightLaneChangeView.setText(String.format("%s %s", String.valueOf(rightLaneChangeTotal), getString(R.string.times)));

        if (leftWarningTotal >= 1000)
            leftWarningView.setText(String.format("%s%s", String.valueOf(leftWarningTotal), getString(R.string.times)));
        else
            leftWarningView.setText(String.format("%s %s", String.valueOf(leftWarningTotal), getString(R.string.times)));

        if (rightWarningTotal >= 1000)
            rightWarningView.setText(String.format("%s%s", String.valueOf(rightWarningTotal), getString(R.string.times)));
        else
            rightWarningView.setText(String.format("%s %s", String.valueOf(rightWarningTotal), getString(R.string.times)));
    }

    /**
     * Feeds nine stacked rows to the chart only to read back pixel positions, then builds each
     * visible row from LinearLayout children whose widths split the row's measured pixel length in
     * proportion to their values.
     */
    private void drawBars(HorizontalBarChart chart) {
        // Rows alternate lane changes and warnings: totals first, then sections 1, 2 and 3.
        // Columns are left change, right change, left warning and right warning, in the same order
        // as the drawables below.
        float[][] values = new float[][]{
                {leftLaneChangeTotal, rightLaneChangeTotal, 0, 0},
                {0, 0, leftWarningTotal, rightWarningTotal},
                {leftLaneChangeSection1, rightLaneChangeSection1, 0, 0},
                {0, 0, leftWarningSection1, rightWarningSection1},
                {leftLaneChangeSection2, rightLaneChangeSection2, 0, 0},
                {0, 0, leftWarningSection2, rightWarningSection2},
                {leftLaneChangeSection3, rightLaneChangeSection3, 0, 0},
                {0, 0, leftWarningSection3, rightWarningSection3},
                {0, 0, 0, 0}};

        ArrayList<BarEntry> entries = new ArrayList<>();
        int totalLength = values.length;
        for (int i = 0; i < totalLength; i++) {
            entries.add(i, new BarEntry(i, values[i]));
        }

        BarDataSet dataSet = new BarDataSet(entries, "");
        // One transparent colour hides the chart's own bars, so only the segment views are seen.
        dataSet.setColors(new int[]{android.graphics.Color.TRANSPARENT});

        ArrayList<IBarDataSet> dataSets = new ArrayList<>();
        dataSets.add(dataSet);

        BarData data = new BarData(dataSets);
        data.setDrawValues(false);
        chart.setData(data);
        chart.setFitBars(true);
        chart.invalidate();

        int[] drawables = new int[]{R.drawable.ldws_left_lane_change_graph,
                R.drawable.ldws_right_lane_change_graph,
                R.drawable.ldws_left_lane_warning_graph,
                R.drawable.ldws_right_lane_warning_graph};

        // The last, empty row marks the zero position of the bars
        float lastValueX;

        // Pixel x where a zero-length bar ends, used as the start of every row.
        lastValueX = chart.getPosition(data.getDataSetByIndex(0).getEntryForIndex(totalLength - 1), YAxis.AxisDependency.LEFT).x;

        for (int i = 0; i < totalLength - 1; i++) {
            // Pixel length of row i: the x where its stack ends minus the zero position.
            int maxWidth = (int) (chart.getPosition(data.getDataSetByIndex(0).getEntryForIndex(i), YAxis.AxisDependency.LEFT).x - lastValueX);
            // For a stacked entry getY is the sum of its values, so this is the row total that the
            // pixel length stands for.
            float maxValue = dataSet.getEntryForIndex(i).getY();
            int value;

            // An all-zero row has no width and is skipped, which also keeps a maxValue of 0 out of
            // the division below.
            if (maxWidth > 0) {
                for (int j = 0; j < values[i].length; j++) {
                    value = (int) values[i][j];
                    if (value > 0) {
                        LinearLayout view = new LinearLayout(this.getContext());
                        // Width is value * maxWidth / maxValue: row {3, 1, 0, 0} with maxWidth 400
                        // gives segments of 300 and 100 px; the product is computed in int before
                        // the float division.
                        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams((int) (value * maxWidth / maxValue), LinearLayout.LayoutParams.MATCH_PARENT);
                        view.setBackgroundResource(drawables[j]);

                        // Rows without a layout are ignored; the loop already stops before the
                        // ninth, zero-reference row.
                        if (i < barLayouts.length) {
                            barLayouts[i].addView(view, p);
                        }
                    }
                }
            }
        }
    }

    /**
     * Slides the legend fully in at once and, two seconds later, slides it right by its width less
     * 24 dp, leaving a 24 dp edge visible to tap.
     */
    private void animateLegend() {
        // Convert 24 dp to px
        Resources r = this.getContext().getResources();
        final int offset = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                24,
                r.getDisplayMetrics());

        // Posted on the shared handler so onDestroyView can remove it; each call adds one more
        // delayed slide-out.
        handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    legendLayout.animate().translationXBy(0);
                                    legendLayout.animate().translationX(legendLayout.getWidth() - offset)
                                            .setInterpolator(new AccelerateInterpolator(2f)).start();
                                }
                            }, 2000
        );

        // Starts immediately, well before the delayed slide-out runs.
        legendLayout.animate().translationX(0).setInterpolator(new DecelerateInterpolator(2f)).start();

    }

    /**
     * Binds all views, applies fonts and unit labels, and starts loading; the loading panel stays
     * visible until showRecords or showNoRecords swaps it out.
     */
    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.fragment_ldws, container, false);

        // Applies the regular font to the whole tree first; the value views below then get the
        // medium font instead.
        CommonUtils.applyTypeface(view, defaultTypeface);

        loadingLayout = (FrameLayout) view.findViewById(R.id.layout_loading);
        contentsLayout = (FrameLayout) view.findViewById(R.id.layout_contents);
        loadingLayout.setVisibility(View.VISIBLE);
        contentsLayout.setVisibility(View.GONE);

        noRecordLayout = (LinearLayout) view.findViewById(R.id.layout_no_driving_record);
        recordLayout = (LinearLayout) view.findViewById(R.id.layout_driving_record);

        distanceView = (TextView) view.findViewById(R.id.tv_distance_value);
        driveTimeView = (TextView) view.findViewById(R.id.tv_drive_time_value);
        leftLaneChangeView = (TextView) view.findViewById(R.id.tv_left_lane_change_value);
        rightLaneChangeView = (TextView) view.findViewById(R.id.tv_right_lane_change_value);
        leftWarningView = (TextView) view.findViewById(R.id.tv_left_warning_value);
        rightWarningView = (TextView) view.findViewById(R.id.tv_right_warning_value);
        averageSpeedView = (TextView) view.findViewById(R.id.tv_average_speed_value);
        maximumSpeedView = (TextView) view.findViewById(R.id.tv_maximum_speed_value);
        TextView noRecord = (TextView) view.findViewById(R.id.tv_no_record);

        distanceView.setTypeface(textTypeface);
        driveTimeView.setTypeface(textTypeface);
        leftLaneChangeView.setTypeface(textTypeface);
        rightLaneChangeView.setTypeface(textTypeface);
        leftWarningView.setTypeface(textTypeface);
        rightWarningView.setTypeface(textTypeface);
        averageSpeedView.setTypeface(textTypeface);
        maximumSpeedView.setTypeface(textTypeface);
        noRecord.setTypeface(textTypeface);

        // In miles mode the three speed section labels switch to mile strings; the section counts
        // themselves are not changed.
        if (this.unitSystem == 1) {
            TextView speedSection1 = (TextView) view.findViewById(R.id.tv_speed_section1);
            TextView speedSection2 = (TextView) view.findViewById(R.id.tv_speed_section2);
            TextView speedSection3 = (TextView) view.findViewById(R.id.tv_speed_section3);

            speedSection1.setText(R.string.ldws_speed1_section_mile);
            speedSection2.setText(R.string.ldws_speed2_section_mile);
            speedSection3.setText(R.string.ldws_speed3_section_mile);
        }

        // Only rows 0 to 7 of drawBars have a layout; the ninth values row serves as the zero
        // reference.
        barLayouts = new LinearLayout[8];
        barLayouts[0] = (LinearLayout) view.findViewById(R.id.layout_bar1);
        barLayouts[1] = (LinearLayout) view.findViewById(R.id.layout_bar2);
        barLayouts[2] = (LinearLayout) view.findViewById(R.id.layout_bar3);
        barLayouts[3] = (LinearLayout) view.findViewById(R.id.layout_bar4);
        barLayouts[4] = (LinearLayout) view.findViewById(R.id.layout_bar5);
        barLayouts[5] = (LinearLayout) view.findViewById(R.id.layout_bar6);
        barLayouts[6] = (LinearLayout) view.findViewById(R.id.layout_bar7);
        barLayouts[7] = (LinearLayout) view.findViewById(R.id.layout_bar8);

        barChart = (HorizontalBarChart) view.findViewById(R.id.bar_chart);

        legendLayout = (LinearLayout) view.findViewById(R.id.layout_legend);
        legendLayout.setOnClickListener(legendClickListener);

        ((FontProvider) getActivity()).hideCalendarButton();
        // Called last because the no-record path touches views synchronously; the calendar button
        // hidden just before returns once data or the empty state is shown.
        loadRecords();

        return view;
    }
}
