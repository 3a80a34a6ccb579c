/*
 * Shows driving statistics for one date, either as a monthly or daily range and as one of three
 * event views, by swapping the matching fragment into the container. onCreate sets the window
 * flags and calls the overridden setContentView. That method loads three typefaces, wires the back
 * and calendar buttons and two spinners, then calls updateDate for the current time with range 0
 * and event 0 to show the first page. Spinner changes and the date picker all go through
 * updateDate. It compares the request with the selected* fields and stores the new selection.
 * Unless nothing changed, it rewrites the date text and replaces the fragment. Hosted fragments
 * read fonts, the units preference and the calendar button through the FontProvider methods.
 */
package com.landazo.dassistance;

import android.app.DatePickerDialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.landazo.dassistance.callback.FontProvider;
import com.landazo.dassistance.database.DriveDatabaseHelper;
import com.landazo.dassistance.database.DriveDatabaseManager;
import com.landazo.dassistance.fragment.DrivingDailyFragment;
import com.landazo.dassistance.fragment.FcwsFragment;
import com.landazo.dassistance.fragment.LdwsFragment;
import com.landazo.dassistance.fragment.MonthlyDrivingFragment;
import com.landazo.dassistance.utility.UnitConverter;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Screen that shows driving statistics for a chosen date. As FontProvider it gives the hosted
 * fragments their typefaces, the units preference and control of the calendar button.
 */
public class SafeDrivingActivity extends AppCompatActivity implements FontProvider {
    private static final String TAG = SafeDrivingActivity.class.getSimpleName();

    /**
     * Rebuilt on every calendar tap by showDatePicker, so it always opens on the currently
     * selected date.
     */
    private DatePickerDialog datePickerDialog = null;
    private DatePickerDialog pendingDatePicker = null;
    private TextView dateDescView;
    private ImageView calendarButton;
    private Spinner dateKindSpinner;
    private Spinner eventKindSpinner;
    private ArrayAdapter<String> dateKindAdapter;
    private ArrayAdapter<String> eventKindAdapter;
    private Typeface typefaceRegular, typefaceMedium, typefaceBold;

    /**
     * Starts at 0 and is replaced by the first updateDate call in setContentView. The spinner
     * listeners pass it back in, so a range or event change keeps the chosen date.
     */
    private long selectedMillis = 0;

    /**
     * These fields hold the last selection that updateDate compares against. The kinds start at
     * -1, which no spinner position equals, so the first updateDate call can never count as
     * unchanged and always shows a fragment.
     */
    private int selectedYear = 1970;
    private int selectedMonth = 0;
    private int selectedDay = 1;
    private int selectedDateKind = -1;
    private int selectedEventKind = -1;
    /**
     * Read in onCreate after setContentView returns, and handed to fragments through
     * getUnitsPreference.
     */
    private int unitsPreference = 0;

    LinearLayout layoutSelection;
    /**
     * Runs once: it unregisters itself on the first layout pass, then narrows each spinner's
     * drop-down to the spinner's measured width minus 8dp. At density 2.0 the padding is 16px, so
     * a 300px spinner gets a 284px drop-down. A spinner still 0 wide is skipped and keeps its
     * default drop-down width.
     */
    private ViewTreeObserver.OnGlobalLayoutListener dropDownWidthListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @SuppressWarnings("deprecation")
        @Override
        public void onGlobalLayout() {
            layoutSelection.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            int padding = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getApplicationContext().getResources().getDisplayMetrics());

            if(dateKindSpinner.getWidth() > 0){
                dateKindSpinner.setDropDownWidth(dateKindSpinner.getWidth() - padding);
            }
            if(eventKindSpinner.getWidth() > 0){
                eventKindSpinner.setDropDownWidth(eventKindSpinner.getWidth() - padding);
            }
        }
    };

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.iv_back :
                    onBackPressed();
                    break;
                case R.id.iv_calendar :
                    showDatePicker();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * A range change keeps the stored date and event kind; position 0 means monthly and any other
     * position daily. After the initial updateDate(now, 0, 0), a callback for position 0 with the
     * same millis matches the same-month check and returns without rebuilding the fragment.
     */
    private AdapterView.OnItemSelectedListener dateKindListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            updateDate(selectedMillis, position, selectedEventKind);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };

    /**
     * An event change keeps the stored date and range; in updateDate, positions 0, 1 and 2 select
     * the driving, LDWS and FCWS fragments.
     */
    private AdapterView.OnItemSelectedListener eventKindListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            updateDate(selectedMillis, selectedDateKind, position);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };

    private DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {
            // Calendar.getInstance starts at the current moment, and set(year, month, day) leaves
            // the time-of-day fields alone, so the stored millis carry the current clock time. The
            // month arrives zero-based from DatePicker, as Calendar expects.
            Calendar selectedCal = Calendar.getInstance();
            selectedCal.set(year, month, day);
            updateDate(selectedCal.getTimeInMillis(), selectedDateKind, selectedEventKind);
        }
    };

    /**
     * update current date
     * @param millis
     */
    private void updateDate(long millis, int dateKind, int eventKind) {
        // Monthly mode (dateKind 0) treats the call as unchanged when range, event, year and month
        // all match. Any other dateKind is daily and also needs the day to match. The stored
        // fields are overwritten either way. Example: in monthly view on March 5, picking March 20
        // returns early and leaves the text on March, but selectedDay becomes 20, so switching the
        // range to daily then shows March 20.
        boolean isSameDate = false;
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);
        String returnType = null;

        if(dateKind == 0) {
            if (dateKind == selectedDateKind && eventKind == selectedEventKind
                    && selectedYear == c.get(Calendar.YEAR) && selectedMonth == c.get(Calendar.MONTH)) {
                isSameDate = true;
                Log.d(TAG, "same month return");
            }
            // The display pattern comes from string resources, one for monthly and one for daily,
            // and is parsed by SimpleDateFormat below.
            returnType = getApplicationContext().getString(R.string.date_display_monthly_type);
        } else {
            if(dateKind == selectedDateKind && eventKind == selectedEventKind
                    && selectedYear == c.get(Calendar.YEAR) && selectedMonth == c.get(Calendar.MONTH)
                    && selectedDay == c.get(Calendar.DAY_OF_MONTH)) {
                isSameDate = true;
                Log.d(TAG, "same day return");
            }
            returnType = getApplicationContext().getString(R.string.date_display_daily_type);
        }
        selectedDateKind = dateKind;
        selectedEventKind = eventKind;

        selectedYear = c.get(Calendar.YEAR);
        selectedMonth = c.get(Calendar.MONTH);
        selectedDay = c.get(Calendar.DAY_OF_MONTH);
        selectedMillis = c.getTimeInMillis();

        if(isSameDate) {
            return;
        }


        String dateText = null;
        SimpleDateFormat formatter;
        try {
            // Only a default locale equal to Locale.KOREA formats with Korean symbols. Every other
            // locale, including a plain Korean language locale without the country, uses US
            // symbols.
            if (Locale.KOREA.equals(Locale.getDefault())) {
                formatter = new SimpleDateFormat(returnType, Locale.KOREA);
            } else {
                formatter = new SimpleDateFormat(returnType, Locale.US);
            }

            dateText = formatter.format(millis);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            return;
        }

        dateDescView.setText(dateText);

        // Event 0 picks the monthly or daily driving fragment by range, while LDWS and FCWS
        // receive the range through newInstance. An event kind outside 0 to 2 updates the date
        // text but leaves the current fragment in place.
        switch (selectedEventKind) {
            case 0 : {
                if(selectedDateKind == 0) {
                    showFragment(MonthlyDrivingFragment.newInstance(selectedMillis), MonthlyDrivingFragment.CLASS_NAME);
                } else {
                    showFragment(DrivingDailyFragment.newInstance(selectedMillis), DrivingDailyFragment.TAG);
                }
            }
            break;
            case 1 : {
                showFragment(LdwsFragment.newInstance(selectedDateKind, selectedMillis), LdwsFragment.NAME);
            }
            break;
            case 2 : {
                showFragment(FcwsFragment.newInstance(selectedDateKind, selectedMillis), FcwsFragment.CLASS_NAME);
            }
            break;
        }
    }

    /**
     * The previous dialog reference is simply dropped. A new one is built each time, so it opens
     * on selectedMillis with the picker theme.
     */
    private void showDatePicker() {
        if(datePickerDialog != null) {
            datePickerDialog = null;
        }

        Calendar selectedCal = Calendar.getInstance();
        selectedCal.setTimeInMillis(selectedMillis);

        datePickerDialog = new DatePickerDialog(this, R.style.SafeDrivingDayDatePickerTheme, dateSetListener,
                selectedCal.get(Calendar.YEAR), selectedCal.get(Calendar.MONTH), selectedCal.get(Calendar.DAY_OF_MONTH));
        datePickerDialog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to be called before content is set, which is why it precedes
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_safe_driving);

        // This runs after setContentView, so the first fragment is created before this value and
        // the database manager are set. commit in showFragment schedules the transaction rather
        // than running it at once, so the fragment's own lifecycle runs only once the main thread
        // gets to it.
        unitsPreference = UnitConverter.getUnitsPreference(getApplicationContext());

        // initialize database helper
        DriveDatabaseManager.initializeInstance(new DriveDatabaseHelper(getApplicationContext()));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void setContentView(int layoutResID) {
        // Overridden so that view lookups and listener wiring happen right after inflation; it
        // ends by showing the first fragment for today.
        super.setContentView(layoutResID);

        // Typefaces are kept in fields for the FontProvider getters, which return null until this
        // has run.
        typefaceBold = Typeface.createFromAsset(getAssets(), "fonts/HYGothic_A1_800.otf");
        typefaceMedium = Typeface.createFromAsset(getAssets(), "fonts/HYGothic_A1_600.otf");
        typefaceRegular = Typeface.createFromAsset(getAssets(), "fonts/HYGothic_A1_400.otf");
        TextView titleView = (TextView) findViewById(R.id.tv_title);
        titleView.setTypeface(typefaceBold);
        TextView titleDateView = (TextView)findViewById(R.id.tv_date_title);
        titleDateView.setTypeface(typefaceRegular);

        // setup date
        TextView titleDateDelimiter = (TextView)findViewById(R.id.tv_date_separator);
        titleDateDelimiter.setTypeface(typefaceBold);

        dateDescView = (TextView)findViewById(R.id.tv_date_desc);
        dateDescView.setTypeface(typefaceBold);

        ImageView backButton = (ImageView)findViewById(R.id.iv_back);
        calendarButton = (ImageView)findViewById(R.id.iv_calendar);

        backButton.setOnClickListener(clickListener);
        calendarButton.setOnClickListener(clickListener);

        // date spinner initialize
        dateKindSpinner = (Spinner)findViewById(R.id.spinner_date_kind);
        dateKindAdapter = new ArrayAdapter<String>(getApplicationContext(),
                R.layout.spinner_layout, getResources().getStringArray(R.array.spinner_date));
        dateKindAdapter.setDropDownViewResource(R.layout.spinner_drop_down);
        dateKindSpinner.setAdapter(dateKindAdapter);
        // No item listener is registered yet when the adapter and initial selection are set, so
        // these setup calls do not reach updateDate.
        dateKindSpinner.setSelection(Integer.MIN_VALUE, false);
        dateKindSpinner.setOnItemSelectedListener(dateKindListener);

        // event spinner initialize
        eventKindSpinner = (Spinner)findViewById(R.id.spinner_event_kind);
        eventKindAdapter = new ArrayAdapter<String>(getApplicationContext(),
                R.layout.spinner_layout, getResources().getStringArray(R.array.spinner_event));
        eventKindAdapter.setDropDownViewResource(R.layout.spinner_drop_down);
        eventKindSpinner.setAdapter(eventKindAdapter);
        eventKindSpinner.setSelection(Integer.MIN_VALUE, false);
        eventKindSpinner.setOnItemSelectedListener(eventKindListener);

        layoutSelection = (LinearLayout)findViewById(R.id.layout_selection);
        // Spinner widths are only known after layout, so the drop-down widths are set from a
        // global layout callback instead of here.
        layoutSelection.getViewTreeObserver().addOnGlobalLayoutListener(dropDownWidthListener);

        // Range 0 (monthly) and event 0 (driving) for the current time; the -1 starting kinds
        // guarantee this call shows a fragment.
        updateDate(Calendar.getInstance().getTimeInMillis(), 0, 0);
    }

    @Override
    public Typeface getRegularFont() {
        return typefaceRegular;
    }

    @Override
    public Typeface getMediumFont() {
        return typefaceMedium;
    }

    @Override
    public Typeface getBoldFont() {
        return typefaceBold;
    }

    @Override
    public int getUnitsPreference() {
        return unitsPreference;
    }

    @Override
    public void showCalendarButton() {
        // Fragments call these to toggle the button. INVISIBLE keeps the button's space in the
        // header, so the layout does not shift.
        calendarButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideCalendarButton() {
        calendarButton.setVisibility(View.INVISIBLE);
    }

    /**
     * Show page fragment
     * @param fragment
     * @param tag
     */
    public void showFragment(Fragment fragment, String tag) {
        // replace removes whatever fragment is in R.id.container and adds this one under the given
        // tag, so each updateDate that gets this far discards the previous page.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        transaction.replace(R.id.container, fragment, tag);
        transaction.commit();
    }
}
