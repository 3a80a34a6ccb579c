/*
 * Edits one maintenance record's date, item, distance and memo, either as a new record or as a
 * copy of an entry in the host activity's list, chosen by the position given to newInstance.
 * onCreate reads that position and sets up the handler, keyboard service and fonts. onCreateView
 * then builds the record, fills the views and creates the item popup. Row taps go through one
 * click listener to a date picker, the item popup or the distance field. Date and item choices are
 * written into the record as soon as they are picked, while distance and memo are read from their
 * fields only when saveRecord inserts or updates through the database manager. The host activity
 * is cast to ItemListCallback throughout, so it must implement that interface.
 */
package com.landazo.dassistance.fragment;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.landazo.dassistance.R;
import com.landazo.dassistance.adapter.StringChoiceAdapter;
import com.landazo.dassistance.callback.ItemListCallback;
import com.landazo.dassistance.database.DriveDatabaseManager;
import com.landazo.dassistance.database.MaintenanceRecord;
import com.landazo.dassistance.utility.CommonUtils;
import com.landazo.dassistance.utility.UnitConverter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class MaintenanceEditFragment extends android.support.v4.app.Fragment {

    /* Private Member */
    private static final String logTag = MaintenanceEditFragment.class.getSimpleName();
    public static final String className = MaintenanceEditFragment.class.getSimpleName();

    /**
     * Posts showItemListRunnable. It is created in onCreate and set to null in onDestroy.
     */
    private Handler handler;

    TextView dateValueView;
    TextView itemValueView;
    EditText distanceEditText;
    EditText memoEditText;

    /**
     * Obtained in onCreate. Its isActive() result decides whether the item popup waits for the
     * keyboard to close.
     */
    InputMethodManager inputMethodManager;

    /**
     * Built by createItemPopup in onCreateView. showItemPopup rebuilds it if this field has been
     * set back to null.
     */
    private PopupWindow itemPopupWindow = null;
    /**
     * When this is null, showItemPopup centres the popup on the window's decor view instead of
     * dropping it below the anchor.
     */
    private View itemListAnchorView;

    private Typeface regularTypeface;
    private Typeface titleTypeface;
    private Typeface valueTypeface;
    private StringChoiceAdapter itemListAdapter = null;

    /**
     * Stays -1, meaning a new record, unless a "param1" value is read in onCreate(Bundle); saveRecord
     * inserts when it is negative and updates otherwise.
     */
    private int recordPosition = -1;
    /**
     * The working record, set in onCreateView either from createNewRecord or from copy() of the
     * host's list entry. The date and item pickers write straight into it, and saveRecord persists
     * it.
     */
    private MaintenanceRecord record = null;
    private DatePickerDialog datePickerDialog;

    /**
     * Record dates are stored as strings in this four-digit year, two-digit month and day form.
     * showDatePicker parses with it and onDateSet formats with it, so both sides must keep the
     * same pattern.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

    /* Private Methods */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Each row layout registers this same listener, so the view id selects the action.
            switch (v.getId()) {
                case R.id.layout_date:
                    hideKeyboard(getActivity());
                    showDatePicker();
                    break;
                case R.id.layout_item:
                    // If the input method is active, the keyboard is hidden first and the popup is
                    // posted 300 ms later. Otherwise the popup is posted at once. Both paths go
                    // through the handler, so onDestroy can drop a pending show.
                    if (inputMethodManager.isActive()) {
                        hideKeyboard(getActivity());
                        handler.postDelayed(showItemListRunnable, 300);
                    }
                    else {
                        handler.post(showItemListRunnable);
                    }
                    break;
                case R.id.layout_distance:
                    // Focusing the field and asking for the soft input makes a tap anywhere on the
                    // row act like a tap on the distance field.
                    distanceEditText.requestFocus();
                    inputMethodManager.showSoftInput(distanceEditText, InputMethodManager.SHOW_IMPLICIT);
                    break;
            }
        }
    };

    private void showDatePicker() {
        if (datePickerDialog != null) {
            datePickerDialog = null;
        }

        // A new dialog is built on every call, seeded from the record's current date.
        Calendar today = Calendar.getInstance();
        try {
            // If the stored string does not parse, the dialog opens on the current date instead.
            // Calendar.MONTH is zero-based, which is the form DatePickerDialog expects.
            today.setTime(dateFormat.parse(record.getRecordDate()));
        } catch (ParseException e) {
            e.printStackTrace();
            Log.e(logTag, "ParseException : " + e.getMessage());
            today.setTime(new Date());
        }
        datePickerDialog = new DatePickerDialog(getActivity(),
                R.style.MaintenanceDatePickerTheme,
                dateSetListener,
                today.get(Calendar.YEAR),
                today.get(Calendar.MONTH),
                today.get(Calendar.DATE));
        datePickerDialog.show();
    }

    private DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {

        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            Calendar cal = Calendar.getInstance();
            // The time of day from getInstance() stays in cal, but the pattern keeps only year,
            // month and day. monthOfYear is zero-based, so 0 becomes month 01 in the string.
            cal.set(year, monthOfYear, dayOfMonth);
            String newDate = dateFormat.format(cal.getTimeInMillis());

            // The record and the view are changed only when the picked date differs from the
            // stored string.
            if (!newDate.equals(record.getRecordDate())) {
                record.setRecordDate(newDate);
                dateValueView.setText(record.formatRecordDate(getContext()));
            }
        }
    };


    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The list position is stored directly as the item value. The string order in
            // createItemPopup fixes the mapping, so position 0 is the engine oil entry.
            record.setItem(position);
            itemValueView.setText(record.getItemText(getContext()));
            itemPopupWindow.dismiss();
        }
    };

    /**
     * This goes through the handler so the popup can be shown after the keyboard delay; onDestroy()
     * removes it if it is still pending.
     */
    private Runnable showItemListRunnable = new Runnable() {
        @Override
        public void run() {
            showItemPopup(itemListAnchorView);
        }
    };

    private Runnable dismissItemListRunnable = new Runnable() {
        @Override
        public void run() {
            if (itemPopupWindow != null) {
                itemPopupWindow.dismiss();
                itemPopupWindow = null;
            }
        }
    };

    /* Public Method */
    public static MaintenanceEditFragment newInstance(int position) {
        MaintenanceEditFragment fragment = new MaintenanceEditFragment();
        Bundle args = new Bundle();
        // onCreate reads this key back into recordPosition.
        args.putInt("param1", position);
        fragment.setArguments(args);
        return fragment;
    }

    public MaintenanceEditFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_maintenance_edit, container, false);

        CommonUtils.applyTypeface(view, regularTypeface);

        TextView quickTitle = (TextView) view.findViewById(R.id.tv_title);
        quickTitle.setTypeface(titleTypeface);

        itemListAnchorView = view.findViewById(R.id.item_list_anchor_view);

        LinearLayout dateLayout = (LinearLayout) view.findViewById(R.id.layout_date);
        dateLayout.setOnClickListener(clickListener);
        TextView dateTitle = (TextView) view.findViewById(R.id.tv_date);
        dateValueView = (TextView) view.findViewById(R.id.tv_date_value);
        dateValueView.setTypeface(valueTypeface);

        LinearLayout itemLayout = (LinearLayout) view.findViewById(R.id.layout_item);
        itemLayout.setOnClickListener(clickListener);
        TextView itemTitle = (TextView) view.findViewById(R.id.tv_item);
        itemValueView = (TextView) view.findViewById(R.id.tv_item_value);
        itemValueView.setTypeface(valueTypeface);
        itemValueView.setSelected(true);    // Selected state lets the marquee run
        itemValueView.setSingleLine();
        itemValueView.setEllipsize(TextUtils.TruncateAt.MARQUEE);

        LinearLayout distanceLayout = (LinearLayout) view.findViewById(R.id.layout_distance);
        distanceLayout.setOnClickListener(clickListener);
        TextView distanceTitle = (TextView) view.findViewById(R.id.tv_distance);
        distanceEditText = (EditText) view.findViewById(R.id.edit_distance_value);
        distanceEditText.setTypeface(valueTypeface);
        TextView distanceUnit = (TextView) view.findViewById(R.id.tv_distance_unit);
        distanceUnit.setTypeface(valueTypeface);

        TextView memoTitle = (TextView) view.findViewById(R.id.tv_memo);
        memoEditText  = (EditText) view.findViewById(R.id.edit_memo);

        // A negative position builds a new record. Otherwise the entry is copied from the host's
        // list. Each branch passes its own toolbar set and title.
        if (recordPosition < 0) { /* new record */
            record = createNewRecord();
            ((ItemListCallback)getActivity()).setToolbarButtons(4);
            quickTitle.setText(getString(R.string.maintenance_new_record));
        }
        else {
            ArrayList<MaintenanceRecord> items = ((ItemListCallback)getActivity()).getItems();
            try {
                // If the lookup fails, the fragment backs out without filling the views.
                record = items.get(recordPosition).copy();
            } catch (NullPointerException | IndexOutOfBoundsException | CloneNotSupportedException e) {
                e.printStackTrace();
                getActivity().onBackPressed();
                // Returning here skips filling the views and creating the popup, so record and
                // itemPopupWindow stay null.
                return view;
            }
            ((ItemListCallback)getActivity()).setToolbarButtons(5);
            quickTitle.setText(getString(R.string.maintenance_edit_record));
        }

        dateValueView.setText(record.formatRecordDate(getContext()));
        itemValueView.setText(record.getItemText(getContext()));
        // formatDistance turns the stored distance into display units, and the int cast drops the
        // fraction. For example, 12345.6 is shown as 12345. saveRecord parses this text back.
        int shownDistance = (int) UnitConverter.formatDistance(getContext(), record.getDistance(), 1);
        distanceEditText.setText(String.valueOf(shownDistance));
        distanceUnit.setText(UnitConverter.getLengthUnit(getContext()));
        memoEditText.setText(record.getMemo());

        /* create popup */
        createItemPopup();

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // onCreate runs on the main thread, so this handler posts to the main looper.
        handler = new Handler();
        inputMethodManager = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);

        // Without arguments, recordPosition stays -1 and onCreateView treats the screen as a new
        // record.
        if (getArguments() != null) {
            recordPosition = getArguments().getInt("param1");
        }

        regularTypeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/HYGothic_A1_400.otf");
        titleTypeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/HYGothic_A1_600.otf");
        // The title and value typefaces load the same weight file.
        valueTypeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/HYGothic_A1_600.otf");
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
        // Pending popup runnables are dropped, and handler is null afterwards, so nothing may post
        // to it after onDestroy().
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        super.onDestroy();
    }

    /**
     * Passes -1, the host's current id, today's date string, 0 as the item, the default distance
     * and an empty memo to the constructor.
     */
    private MaintenanceRecord createNewRecord() {
        SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        Date now = new Date();
        String recordDate = dateFormatter.format(now);

        MaintenanceRecord record = new MaintenanceRecord(-1,
                ((ItemListCallback)getActivity()).getCurrentId(),
                recordDate,
                0,
                getDefaultDistance(),
                "");

        return record;
    }

    private float getDefaultDistance() {
        // New records start from the total distance reported by the database manager.
        return DriveDatabaseManager.getInstance().getTotalDistanceAll();
    }

    public void createItemPopup() {
        // LayoutInflater를 통해 popup_window_maintenance_item_list를 가져옵니다.
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View layout = inflater.inflate(R.layout.popup_window_maintenance_item_list, null);
        // 팝업 윈도우 객체를 초기화합니다.
        itemPopupWindow = new PopupWindow(layout, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        // Making the window focusable, with a non-null background, lets it take the key events and
        // close on a touch outside it.
        itemPopupWindow.setFocusable(true);
        itemPopupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        ListView itemList = (ListView) layout.findViewById(R.id.popup_item_list);
        // The order of these strings defines the item codes stored in the record, from 0 for
        // engine oil to 6 for the wiper. Reordering them changes what existing records show.
        ArrayList<String> items = new ArrayList<String>(Arrays.asList(
                getString(R.string.mechanics_item_engine_oil),
                getString(R.string.mechanics_item_tire_change),
                getString(R.string.mechanics_item_air_cleaner),
                getString(R.string.mechanics_item_air_conditioner),
                getString(R.string.mechanics_item_break_oil),
                getString(R.string.mechanics_item_break_pad),
                getString(R.string.mechanics_item_wiper)
        ));
        // The adapter is seeded with record.getItem(), so record must already be set. onCreateView
        // calls this method only after the record exists.
        itemListAdapter = new StringChoiceAdapter(getContext(), items, record.getItem());
        itemList.setAdapter(itemListAdapter);
        itemList.setClickable(true);
        itemList.setOnItemClickListener(itemClickListener);

        // 팝업뷰의 크기를 지정합니다.
        int popupWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 248.33f, getResources().getDisplayMetrics());
        int popupHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 211f, getResources().getDisplayMetrics());
        itemPopupWindow.setWidth(popupWidth);
        itemPopupWindow.setHeight(popupHeight);
        itemPopupWindow.setContentView(layout);
    }

    public void hideKeyboard(Activity activity) {
        // Acts only when some view in the activity has focus. Clearing that focus also takes the
        // cursor out of the edit fields.
        if (inputMethodManager.isActive()) {
            View v = activity.getCurrentFocus();
            if (v != null) {
                inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                v.clearFocus();
            }
        }
    }
    public void showItemPopup(View view) {
        if (itemPopupWindow == null) {
            createItemPopup();
        }
        // Re-syncs the highlighted row with the record each time, because the item may have
        // changed since the adapter was built.
        itemListAdapter.setSelectedPosition(record.getItem());

        if (view != null) {
            itemPopupWindow.showAsDropDown(view, 0, 0, Gravity.TOP | Gravity.END);
        }
        else {
            View rootView = getActivity().getWindow().getDecorView();
            itemPopupWindow.showAtLocation(rootView, Gravity.CENTER, 0, 0);
        }
    }

    /**
     * Must run after onCreateView has set record. The host calls it from outside to persist the
     * edits.
     */
    public void saveRecord() {
        try {
            float distance;
            // 1: distances are entered in miles and stored in km
            if (UnitConverter.getUnitsPreference(getContext()) == 1) {
                // The entered value is treated as miles and converted with milesToKm before
                // storing. For example, 10 entered gives about 16.1.
                distance = UnitConverter.milesToKm(
                        Float.valueOf(distanceEditText.getText().toString()), 1);
            } else {
                distance = Float.valueOf(distanceEditText.getText().toString());
            }
            record.setDistance(distance);
        } catch (NumberFormatException e) {
            Log.w(logTag, "mDistanceEditText : " + distanceEditText.getText().toString());
            record.setDistance(0);
        }
        record.setMemo(memoEditText.getText().toString());

        // The same negative-position rule as onCreateView decides between insert and update.
        if (recordPosition < 0) {
            DriveDatabaseManager.getInstance().insertMaintenance(record);
        }
        else {
            DriveDatabaseManager.getInstance().updateMaintenance(record);
        }
    }

}
