/*
 * Shows one day's driving summary and that day's route on a map. onCreate reads the day from the
 * arguments, along with fonts and the units preference from the host activity. onCreateView binds
 * the views and calls startStatsLoad, which either shows the no-record panel at once or runs
 * DailyStatsTask to fill the stat fields off the main thread. onPostExecute then calls
 * showRecordContent, which binds the text and requests the map. onMapReady draws the route, places
 * markers and starts two AddressLookupTasks that animate DotsTimers until the start and arrival
 * addresses arrive. onDestroyView cancels every task still running.
 */
package com.landazo.dassistance.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.landazo.dassistance.DrivePathMapActivity;
import com.landazo.dassistance.R;
import com.landazo.dassistance.callback.FontProvider;
import com.landazo.dassistance.database.DriveDatabaseManager;
import com.landazo.dassistance.database.GPSItem;
import com.landazo.dassistance.network.ChartCallback;
import com.landazo.dassistance.utility.CommonUtils;
import com.landazo.dassistance.utility.UnitConverter;
import com.landazo.dassistance.utility.ZoomLevels;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * The host activity must implement FontProvider, because onCreate, onCreateView and the show
 * methods cast getActivity() to it without checking.
 */
public class DrivingDailyFragment extends android.support.v4.app.Fragment implements com.google.android.gms.maps.OnMapReadyCallback {

    private static final String DEBUG_TAG = DrivingDailyFragment.class.getSimpleName();
    public static final String TAG = DrivingDailyFragment.class.getSimpleName();

    private FrameLayout contentsLayout;
    private FrameLayout loadingLayout;
    private LinearLayout noRecordLayout;
    private LinearLayout recordLayout;
    private LinearLayout averageSpeedCircleLayout;

    private TextView distanceValue;
    private TextView driveTimeValue;
    private TextView frequencyValue;
    private TextView idleTimeValue;
    private TextView averageMileageValue;
    private TextView fuelConsumptionValue;
    private TextView averageSpeedValue;
    private TextView maximumSpeedValue;
    private TextView rapidAccelerationValue;
    private TextView rapidDecelerationValue;
    private TextView startAddressView;
    private TextView startTimeView;
    private TextView arriveAddressView;
    private TextView arriveTimeView;
    private TextView circleAverageSpeedView;
    private TextView circleDistanceUnitView;

    private Typeface titleTypeface;
    private Typeface labelTypeface;
    private Typeface valueTypeface;

    /**
     * Units preference from FontProvider; the value 1 selects the mile labels and conversions in
     * bindStats, and any other value keeps kilometres.
     */
    private int distanceUnit;
    /**
     * Day to display, in epoch milliseconds, read from the "date" argument; it stays 0 when no
     * arguments were set.
     */
    private long dateMillis;
    /**
     * Built from dateMillis in startStatsLoad and read on a worker thread by DailyStatsTask to
     * form the query date.
     */
    Calendar selectedDate;

    protected Handler handler = new Handler();
    private AddressLookupTask startAddressTask = null;
    private AddressLookupTask arriveAddressTask = null;
    private DailyStatsTask statsTask = null;

    private ChartCallback drivingSummary = null;

    /**
     * Written on the worker thread and read later on the main thread by onMapReady and the map
     * click listener. It is only filled when the day has drive time.
     */
    private ArrayList<GPSItem> locationRecords = null;

    /**
     * These stat fields are filled by DailyStatsTask and overwritten in place by bindStats with
     * converted and rounded values.
     */
    private float totalDistance;
    private int averageSpeed;
    private int maximumSpeed;
    private int driveTime;
    private int frequency;
    private int idleTime;
    private float fuelConsumption;
    private float averageMileage;
    private int rapidAccelerationCount;
    private int rapidDecelerationCount;

    SupportMapFragment mapFragment = null;

    /**
     * Stores the day under "date", the key onCreate(Bundle) reads back.
     */
    public static DrivingDailyFragment newInstance(long dateMillis) {
        DrivingDailyFragment f = new DrivingDailyFragment();

        Bundle args = new Bundle();
        args.putLong("date", dateMillis);
        f.setArguments(args);

        return f;
    }



    /**
     * Lets each AddressLookupTask drive its own TextView: onLoading starts a progress animation,
     * and the other two methods stop it.
     */
    private interface AddressLookupCallback {
        void onLoading();
        void onAddressFound(String address);
        void onLookupCancelled();
    }

    /**
     * Reverse-geocodes one GPSItem into a short address line, or null when none is found, and
     * reports it through the callback on the main thread.
     */
    private class AddressLookupTask extends AsyncTask<GPSItem, Void, String> {

        private final AddressLookupCallback callback;

        public AddressLookupTask(AddressLookupCallback callback) {
            this.callback = callback;
        }

        /**
         * Only params[0] is used, so execute is expected to receive exactly one point.
         */
        protected String doInBackground(GPSItem... params) {
            String result = null;
            GPSItem item = params[0];

            // Geocoder performs blocking I/O, which is why this lookup runs in doInBackground
            // rather than on the main thread.
            Geocoder geocoder = new Geocoder(getContext(), Locale.getDefault());
            List<Address> addresses = null;

            try {
                // Asks for at most one match. If an IOException is thrown, addresses stays null
                // and the method returns null.
                addresses = geocoder.getFromLocation(item.getLatitude(), item.getLongitude(), 1);

            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // An empty or null list leaves result null, and onAddressFound then shows only the
                // label without an address.
                if (addresses != null && addresses.size() > 0) {
                    Address address = addresses.get(0);

                    // Under the Korean locale the parts run from largest to smallest with spaces,
                    // for example "province city street". Otherwise they run street, city, region
                    // with commas.
                    if (Locale.KOREA.equals(Locale.getDefault())) {
                        result = address.getAdminArea() + " " + address.getLocality() + " " + address.getThoroughfare();
                    } else {
                        result = address.getThoroughfare() + ", " + address.getLocality() + ", " + address.getAdminArea();
                    }
                }
            }

            return result;
        }

        /**
         * After cancel(true), AsyncTask calls the onCancelled variants instead of onPostExecute,
         * so this path is what stops the dots animation when onDestroyView cancels a lookup.
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();

            callback.onLookupCancelled();
        }

        @Override
        protected void onCancelled(String result) {
            // AsyncTask's default onCancelled(result) calls onCancelled(), which is overridden
            // above, so onLookupCancelled fires twice on cancel; handlers must tolerate repeats, as
            // CountDownTimer.cancel does.
            super.onCancelled(result);

            callback.onLookupCancelled();
        }

        /**
         * Runs on the main thread before the background work, so the DotsTimer is created and
         * started there and its ticks land on the main thread.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            callback.onLoading();
        }

        /**
         * Also fires with a null address, so the callback has to handle null.
         */
        @Override
        protected void onPostExecute(String address) {
            super.onPostExecute(address);

            callback.onAddressFound(address);
        }
    }

    /**
     * Loads every daily figure from DriveDatabaseManager in the background, then hands off to
     * showRecordContent on the main thread.
     */
    private class DailyStatsTask extends AsyncTask<Void, Void, Void> {

        protected Void doInBackground(Void... params) {


            // Calendar months are zero-based, hence the +1. For example, 5 March 2018 becomes
            // "2018-03-05"; Locale.US keeps the digits ASCII.
            String strDate = String.format(Locale.US, "%04d-%02d-%02d", selectedDate.get(Calendar.YEAR), selectedDate.get(Calendar.MONTH) + 1, selectedDate.get(Calendar.DAY_OF_MONTH));

            // Drive time acts as the gate: when it is 0 or less, no other query runs and
            // showRecordContent falls through to showNoRecord.
            driveTime = DriveDatabaseManager.getInstance().getTotalDrivingTime(strDate,1);
            if(driveTime>0) {
                totalDistance = DriveDatabaseManager.getInstance().getTotalDistance(strDate,1);
                frequency = DriveDatabaseManager.getInstance().countDrives(strDate, 1);
                idleTime = DriveDatabaseManager.getInstance().getTotalIdleTime(strDate, 1);
                fuelConsumption = DriveDatabaseManager.getInstance().getTotalFuel(strDate, 1);
                averageMileage = DriveDatabaseManager.getInstance().getFuelEfficiency(strDate, 1);
                averageSpeed = DriveDatabaseManager.getInstance().getAverageSpeed(strDate, 1);
                maximumSpeed = DriveDatabaseManager.getInstance().getMaxSpeed(strDate, 1);
                rapidAccelerationCount = DriveDatabaseManager.getInstance().getTotalRapidAcceleration(strDate, 1);
                rapidDecelerationCount = DriveDatabaseManager.getInstance().getTotalRapidDeceleration(strDate, 1);
                locationRecords = DriveDatabaseManager.getInstance().getGpsTrack(strDate, 1);
            }
            return null;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            Log.d(DEBUG_TAG, "onCancelled()");
        }

        @Override
        protected void onCancelled(Void aVoid) {
            super.onCancelled(aVoid);
            Log.d(DEBUG_TAG, "onCancelled(Void aVoid)");
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Not called when the task was cancelled, so a cancelled load never touches the views.
         */
        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            showRecordContent();
        }
    }



    /**
     * Zeroes the time fields so that date comparisons in startStatsLoad work on whole days only.
     */
    private void clearTimeOfDay(Calendar calendar) {
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
    }

    /**
     * Swaps the loading panel for the no-record panel and shows the calendar button again, which
     * onCreateView hid while loading.
     */
    private void showNoRecord() {
        loadingLayout.setVisibility(View.GONE);
        recordLayout.setVisibility(View.GONE);
        noRecordLayout.setVisibility(View.VISIBLE);
        contentsLayout.setVisibility(View.VISIBLE);

        FontProvider activity = (FontProvider)getActivity();
        activity.showCalendarButton();
    }

    /**
     * The driveTime > 0 check repeats the gate used in DailyStatsTask, so a day with no driving
     * never reaches bindStats or the map.
     */
    private void showRecordContent() {
        if(driveTime > 0 ){
            bindStats();

            loadingLayout.setVisibility(View.GONE);
            noRecordLayout.setVisibility(View.GONE);
            recordLayout.setVisibility(View.VISIBLE);
            contentsLayout.setVisibility(View.VISIBLE);

            // The map is requested only after the record layout is visible. The route is drawn
            // later, in onMapReady.
            mapFragment.getMapAsync(this);

            FontProvider activity = (FontProvider)getActivity();
            activity.showCalendarButton();

        }else {
            showNoRecord();
        }
    }

    /**
     * Converts the stat fields in place, so it assumes they still hold freshly loaded kilometre
     * values each time it runs.
     */
    private void bindStats() {
        String distanceString = "";
        String speedString = "";
        String mileageString = "";

        // In miles mode, distance, both speeds and mileage are converted. Fuel litres and the
        // counts stay unchanged.
        if (distanceUnit == 1) {
            distanceString = getString(R.string.length_unit_mile);
            speedString = getString(R.string.mile_per_hour);
            mileageString = getString(R.string.mile_per_liter);

            totalDistance = UnitConverter.kmToMiles(totalDistance, 2);
            averageSpeed = UnitConverter.kmToMilesRounded(averageSpeed);
            maximumSpeed = UnitConverter.kmToMilesRounded(maximumSpeed);

            averageMileage = UnitConverter.kmToMiles(averageMileage, 2);
        } else {
            distanceString = getString(R.string.length_unit_km);
            speedString = getString(R.string.km_per_hour);
            mileageString = getString(R.string.km_per_liter);
        }

        // Values of 100 or more keep one decimal, for example 123.456 → round(1234.56) = 1235 →
        // 123.5. Smaller values are printed with Float.toString precision.
        if(totalDistance >= 100.0f) {
            totalDistance = (float)(Math.round(totalDistance * 10.0f)) / 10.0f;
        }
        distanceValue.setText(String.format("%s %s", String.valueOf(totalDistance), distanceString));
        averageSpeedValue.setText(String.format("%s %s", String.valueOf(averageSpeed), speedString));
        maximumSpeedValue.setText(String.format("%s %s", String.valueOf(maximumSpeed), speedString));
        driveTimeValue.setText(CommonUtils.formatHoursMinutes(driveTime));
        frequencyValue.setText(String.format("%s %s", String.valueOf(frequency), getString(R.string.times)));
        idleTimeValue.setText(CommonUtils.formatHoursMinutes(idleTime));
        // Zero fuel shows "not applicable" for both fuel and mileage, since mileage has no meaning
        // without fuel used.
        if(fuelConsumption == 0.0f) {
            fuelConsumptionValue.setText(getString(R.string.not_applicable));
            averageMileageValue.setText(getString(R.string.not_applicable));
        } else {
            // Uses the same one-decimal rounding as distance; for example 104.27 litres becomes
            // 104.3.
            if(fuelConsumption >= 100.0f) {
                fuelConsumption = (float)(Math.round(fuelConsumption * 10.0f)) / 10.0f;
            }
            fuelConsumptionValue.setText(String.format("%s %s", String.valueOf(fuelConsumption), getString(R.string.liter)));
            averageMileageValue.setText(String.format("%s %s", String.valueOf(averageMileage), mileageString));
        }
        rapidAccelerationValue.setText(String.format("%s %s", String.valueOf(rapidAccelerationCount), getString(R.string.times)));
        rapidDecelerationValue.setText(String.format("%s %s", String.valueOf(rapidDecelerationCount), getString(R.string.times)));

        // The circle shows the average speed already converted above, with the matching speed unit
        // label.
        circleAverageSpeedView.setText(String.valueOf(averageSpeed));
        circleDistanceUnitView.setText(speedString);
    }

    /**
     * Decides whether a database load is needed. Days before 2017, and days after today, go
     * straight to the no-record panel without querying.
     */
    private void startStatsLoad() {
        final Calendar today = Calendar.getInstance();
        selectedDate = Calendar.getInstance();
        Calendar threeMonthAgo = Calendar.getInstance();

        selectedDate.setTimeInMillis(dateMillis);

        // The year check uses the raw timestamp before its time is cleared. A zero dateMillis
        // falls in 1970, so it takes this branch.
        if (selectedDate.get(Calendar.YEAR) < 2017) {
            Log.d(DEBUG_TAG, "There is no record before 2017.");

            showNoRecord();

            return;
        }

        threeMonthAgo.add(Calendar.MONTH, -2);
        threeMonthAgo.set(Calendar.DAY_OF_MONTH, 1);

        // With the times cleared, choosing today compares equal to today and is not "after", so
        // the current day still loads.
        clearTimeOfDay(today);
        clearTimeOfDay(selectedDate);
        clearTimeOfDay(threeMonthAgo);

        if (selectedDate.after(today)) {
            showNoRecord();
            Log.d(DEBUG_TAG, "There is no future record.");

            return;
        }

        // Any earlier load is cancelled first, so at most one DailyStatsTask can deliver results
        // into the shared fields.
        if(statsTask != null)
            statsTask.cancel(true);
        statsTask = new DailyStatsTask();

        statsTask.execute();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The loading panel stays visible and the contents stay hidden until showRecordContent or
        // showNoRecord swaps them.
        View view = inflater.inflate(R.layout.fragment_driving_daily, container, false);

        CommonUtils.applyTypeface(view, titleTypeface);

        loadingLayout = (FrameLayout)view.findViewById(R.id.layout_loading);
        contentsLayout = (FrameLayout)view.findViewById(R.id.layout_contents);

        loadingLayout.setVisibility(View.VISIBLE);
        contentsLayout.setVisibility(View.GONE);

        noRecordLayout = (LinearLayout)view.findViewById(R.id.layout_no_driving_record);
        recordLayout = (LinearLayout)view.findViewById(R.id.layout_driving_record);
        averageSpeedCircleLayout=(LinearLayout)view.findViewById(R.id.layout_average_speed_circle);

        distanceValue = (TextView)view.findViewById(R.id.tv_distance_value);
        driveTimeValue = (TextView)view.findViewById(R.id.tv_drive_time_value);
        frequencyValue = (TextView)view.findViewById(R.id.tv_frequency_value);
        idleTimeValue = (TextView)view.findViewById(R.id.tv_idle_time_value);
        averageMileageValue = (TextView)view.findViewById(R.id.tv_average_mileage_value);
        fuelConsumptionValue = (TextView)view.findViewById(R.id.tv_fuel_consumption_value);
        averageSpeedValue = (TextView)view.findViewById(R.id.tv_average_speed_value);
        maximumSpeedValue = (TextView)view.findViewById(R.id.tv_maximum_speed_value);
        rapidAccelerationValue = (TextView)view.findViewById(R.id.tv_rapid_acceleration_value);
        rapidDecelerationValue = (TextView)view.findViewById(R.id.tv_rapid_deceleration_value);

        distanceValue.setTypeface(valueTypeface);
        driveTimeValue.setTypeface(valueTypeface);
        frequencyValue.setTypeface(valueTypeface);
        idleTimeValue.setTypeface(valueTypeface);
        averageMileageValue.setTypeface(valueTypeface);
        fuelConsumptionValue.setTypeface(valueTypeface);
        averageSpeedValue.setTypeface(valueTypeface);
        maximumSpeedValue.setTypeface(valueTypeface);
        rapidAccelerationValue.setTypeface(valueTypeface);
        rapidDecelerationValue.setTypeface(valueTypeface);

        startAddressView = (TextView)view.findViewById(R.id.tv_start_address);
        // setSelected(true) together with single-line MARQUEE ellipsizing makes long addresses
        // scroll instead of being cut off.
        startAddressView.setSelected(true);
        startAddressView.setSingleLine();
        startAddressView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        startTimeView = (TextView)view.findViewById(R.id.tv_start_time);
        arriveAddressView = (TextView)view.findViewById(R.id.tv_arrive_address);
        arriveAddressView.setSelected(true);
        arriveAddressView.setSingleLine();
        arriveAddressView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        arriveTimeView = (TextView)view.findViewById(R.id.tv_arrive_time);

        circleAverageSpeedView = (TextView)view.findViewById(R.id.tv_circle_average_speed);
        circleDistanceUnitView = (TextView)view.findViewById(R.id.tv_circle_distance_unit);

        startAddressView.setTypeface(labelTypeface);
        startTimeView.setTypeface(labelTypeface);
        arriveAddressView.setTypeface(labelTypeface);
        arriveTimeView.setTypeface(labelTypeface);

        circleAverageSpeedView.setTypeface(valueTypeface);
        circleDistanceUnitView.setTypeface(labelTypeface);

        mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.fragment_map);

        // The calendar button stays hidden until the load finishes, so a new day cannot be picked
        // mid-load.
        FontProvider provider = (FontProvider)getActivity();
        provider.hideCalendarButton();

        // Called after every view field is bound, because showNoRecord may run synchronously and
        // touches those views.
        startStatsLoad();

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments, dateMillis stays 0, which startStatsLoad treats as a pre-2017 day
        // with no record.
        if(getArguments() != null) {
            dateMillis = getArguments().getLong("date");
        }

        FontProvider provider = (FontProvider)getActivity();
        titleTypeface = provider.getRegularFont();
        labelTypeface = provider.getBoldFont();
        valueTypeface = provider.getMediumFont();
        distanceUnit = provider.getUnitsPreference();
    }

    /**
     * Reached only through showRecordContent, after DailyStatsTask has loaded a non-zero drive
     * time. At least two points are needed to have a distinct start and arrival.
     */
    @Override
    public void onMapReady(com.google.android.gms.maps.GoogleMap googleMap) {
        if (locationRecords.size() >= 2) {
            ArrayList<LatLng> routeList = new ArrayList<>();

            GPSItem startItem = locationRecords.get(0);
            GPSItem arriveItem = locationRecords.get(locationRecords.size() - 1);

            // Each lookup gets its own callback and DotsTimer, so the two address rows animate and
            // finish independently.
            startAddressTask = new AddressLookupTask(new AddressLookupCallback() {

                private DotsTimer dotsTimer;

                @Override
                public void onLoading() {
                    // The long duration with one-second ticks keeps the dots cycling until
                    // onAddressFound or onLookupCancelled cancels the timer.
                    dotsTimer = new DotsTimer(startAddressView, 1000000L, 1000);
                    dotsTimer.start();
                }

                @Override
                public void onAddressFound(String address) {
                    dotsTimer.cancel();

                    if (address != null) {
                        startAddressView.setText(String.format("%s %s", getString(R.string.start_address), address));
                    } else {
                        startAddressView.setText(R.string.start_address);
                    }
                }

                @Override
                public void onLookupCancelled() {
                    dotsTimer.cancel();
                }
            });

            arriveAddressTask = new AddressLookupTask(new AddressLookupCallback() {

                private DotsTimer dotsTimer;

                @Override
                public void onLoading() {
                    dotsTimer = new DotsTimer(arriveAddressView, 1000000L, 1000);
                    dotsTimer.start();
                }

                @Override
                public void onAddressFound(String address) {
                    dotsTimer.cancel();

                    if (address != null) {
                        arriveAddressView.setText(String.format("%s %s", getString(R.string.arrive_address), address));
                    } else {
                        arriveAddressView.setText(R.string.arrive_address);
                    }
                }

                @Override
                public void onLookupCancelled() {
                    dotsTimer.cancel();
                }
            });

            // On the executor AsyncTask uses by default, these two run one after the other, so the
            // arrival address can appear after the start address.
            startAddressTask.execute(startItem);
            arriveAddressTask.execute(arriveItem);

            startTimeView.setText(startItem.formatAmPm(getContext()));
            arriveTimeView.setText(arriveItem.formatAmPm(getContext()));

            // This is the straight-line distance in km between the endpoints (distanceTo gives
            // metres), not the route length. It only chooses the zoom level, reduced by 2 to zoom
            // out.
            float totalDistance = startItem.getLocation().distanceTo(arriveItem.getLocation()) / 1000.0f;

            for (GPSItem item : locationRecords) {
                routeList.add(item.getLatLng());
            }

            PolylineOptions routeLine = new PolylineOptions();
            routeLine.addAll(routeList);
            routeLine.geodesic(true).width(10.0f).color(Color.RED);
            googleMap.addPolyline(routeLine);

            com.google.android.gms.maps.model.BitmapDescriptor startIcon = com.google.android.gms.maps.model.BitmapDescriptorFactory.fromResource(R.drawable.daily_map_icon_start);
            com.google.android.gms.maps.model.BitmapDescriptor arriveIcon = com.google.android.gms.maps.model.BitmapDescriptorFactory.fromResource(R.drawable.daily_map_icon_arrive);

            MarkerOptions startMarker = new MarkerOptions().position(startItem.getLatLng()).icon(startIcon);
            MarkerOptions arriveMarker = new MarkerOptions().position(arriveItem.getLatLng()).icon(arriveIcon);

            googleMap.addMarker(startMarker);
            googleMap.addMarker(arriveMarker);

            googleMap.getUiSettings().setZoomControlsEnabled(true);
            // The camera centres on the midpoint of the start and arrival points rather than on
            // the whole track.
            googleMap.animateCamera(com.google.android.gms.maps.CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder()
                    .target(startItem.midpointLatLng(arriveItem.getLatLng()))
                    .zoom(ZoomLevels.getZoomLevel(totalDistance) - 2)
                    .build()));

            // Any tap on the map opens the full route view, passing the complete GPS list.
            googleMap.setOnMapClickListener(new com.google.android.gms.maps.GoogleMap.OnMapClickListener() {
                @Override
                public void onMapClick(LatLng latLng) {
                    Intent mapIntent = new Intent(getActivity(), DrivePathMapActivity.class);
                    mapIntent.putParcelableArrayListExtra("location_list", locationRecords);
                    // Sends averageSpeed after bindStats has run, so in miles mode the value is
                    // already in miles per hour.
                    mapIntent.putExtra("speed", String.valueOf(averageSpeed));
                    getActivity().startActivity(mapIntent);
                }
            });

            averageSpeedCircleLayout.setVisibility(View.VISIBLE);
        } else {
            Toast.makeText(getContext(), getString(R.string.no_location_record), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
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
     * Cancels all three tasks when the views go away. Cancelled tasks skip onPostExecute, so no
     * result is written into released views, and the lookups stop their dot timers through
     * onLookupCancelled.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // A null token removes every pending callback and message posted to this handler.
        handler.removeCallbacksAndMessages(null);

        if (statsTask != null) {
            statsTask.cancel(true);
            statsTask = null;
        }

        if (startAddressTask != null) {
            startAddressTask.cancel(true);
            startAddressTask = null;
        }

        if (arriveAddressTask != null) {
            arriveAddressTask.cancel(true);
            arriveAddressTask = null;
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

    // Animates a growing row of dots while an address is being looked up
    private class DotsTimer extends CountDownTimer {

        final String dotText = ". ";
        /**
         * Cycles from 0 to 6; the text holds one dot more than tickCount, so the display grows
         * from one dot up to seven and then restarts.
         */
        int tickCount = 0;
        TextView textView;

        public DotsTimer(TextView tv, long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
            textView = tv;
        }

        @Override
        public void onTick(long millisUntilFinished) {
            tickCount++;
            // For example, the seventh tick makes tickCount 7, which wraps to 0, and the text goes
            // back to a single ". ".
            tickCount %= 7;

            String dotString = ". ";

            for (int i = 0; i < tickCount; i++) {
                dotString += ". ";
            }

            // The null check skips the update when no TextView was passed, while the timer keeps
            // ticking.
            if (textView != null)
                textView.setText(dotString);
        }

        @Override
        public void onFinish() {

        }
    }
}
