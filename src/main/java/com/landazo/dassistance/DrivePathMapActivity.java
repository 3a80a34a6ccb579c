/*
 * Displays one recorded drive on a Google map: a red route line, start and arrival markers, a
 * camera centered between the two ends, and the average speed in an overlay circle. onCreate, and
 * onNewIntent for an existing instance, read the point list and speed string from intent extras.
 * The overridden setContentView loads fonts, binds the views and asks the map fragment for its
 * map, and onMapReady then draws the route or shows a toast when fewer than two points exist.
 */
package com.landazo.dassistance;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.landazo.dassistance.database.GPSItem;
import com.landazo.dassistance.utility.UnitConverter;
import com.landazo.dassistance.utility.ZoomLevels;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;

public class DrivePathMapActivity extends AppCompatActivity implements OnMapReadyCallback{

    private final static String TAG = DrivePathMapActivity.class.getSimpleName();

    private Typeface boldTypeface;
    private Typeface semiBoldTypeface;
    private Typeface regularTypeface;

    // Map related
    private SupportMapFragment mapFragment;

    private LinearLayout averageSpeedCircle;

    private TextView circleTitleView;
    private TextView averageSpeedView;
    private TextView distanceUnitView;

    /**
     * Holds the route points in recorded order; the first is the start and the last is the
     * arrival.
     */
    private ArrayList<GPSItem> locations = null;
    /**
     * Shown exactly as received, without any unit conversion.
     */
    private String speed = "";

    private View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.iv_back:
                    onBackPressed();
                    break;
            }
        }
    };

    @Override
    public void onMapReady(GoogleMap map) {
        // A start and an end marker need at least two points; a single point shows the toast
        // instead.
        if(locations.size() >= 2) {
            ArrayList<LatLng> arPoint = new ArrayList<>();

            GPSItem start = locations.get(0);
            GPSItem end = locations.get(locations.size() - 1);

            // distanceTo gives meters, so dividing by 1000 gives kilometers: ends 2500 m apart
            // yield 2.5. It is the straight-line gap between the ends, not the driven length.
            float distance = start.getLocation().distanceTo(end.getLocation()) / 1000.0f;

            for (GPSItem gpsItem : locations) {
                arPoint.add(gpsItem.getLatLng());
            }

            PolylineOptions polylineOptions = new PolylineOptions();
            polylineOptions.addAll(arPoint);
            // Geodesic segments follow great circles; the width is in screen pixels.
            polylineOptions.geodesic(true).width(10.0f).color(Color.RED);

            map.addPolyline(polylineOptions);

            // Make custom marker
            BitmapDescriptor startinfo = BitmapDescriptorFactory.fromResource(R.drawable.daily_map_icon_start);
            BitmapDescriptor endinfo = BitmapDescriptorFactory.fromResource(R.drawable.daily_map_icon_arrive);

            map.addMarker(new MarkerOptions().position(start.getLatLng()).icon(startinfo));
            map.addMarker(new MarkerOptions().position(end.getLatLng()).icon(endinfo));

            map.getUiSettings().setZoomControlsEnabled(true);
            // The camera targets the midpoint of the two ends, and the zoom comes from the
            // straight-line distance in kilometers computed above.
            map.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder().target(start.midpointLatLng(end.getLatLng())).zoom(ZoomLevels.getZoomLevel(distance)).build()));

            // Show information
            averageSpeedView.setText(speed);
            // A stored preference of 1 switches the label to miles per hour; any other value keeps
            // the layout's default unit text.
            if(UnitConverter.getUnitsPreference(getApplicationContext()) == 1) {
                distanceUnitView.setText(R.string.mile_per_hour);
            }
            // The circle becomes visible only after a route has been drawn.
            averageSpeedCircle.setVisibility(View.VISIBLE);
        } else {
            Toast.makeText(getApplicationContext(), getString(R.string.no_location_record), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // No title
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Full screen
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Keep screen on
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // The map callback runs on the main thread, so it is delivered after this method has read
        // the extras below.
        setContentView(R.layout.activity_drive_path_map);

        Intent intent = getIntent();
        Bundle extras;
        if (intent != null) {
            extras = intent.getExtras();
            if (extras != null) {
                // The keys must match the ones the launching code used; a missing key leaves the
                // field null.
                locations = extras.getParcelableArrayList("location_list");
                speed = extras.getString("speed");
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Bundle extras;
        if (intent != null) {
            extras = intent.getExtras();
            if (extras != null) {
                // Replaces the stored route and speed when a new intent reaches this instance;
                // nothing here redraws the map.
                locations = extras.getParcelableArrayList("location_list");
                speed = extras.getString("speed");
            }
        }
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
        super.setContentView(layoutResID);

        // Three weights are loaded: bold for the title and speed value, semi-bold for the unit
        // label, regular for the circle title.
        boldTypeface = Typeface.createFromAsset(getAssets(), "fonts/HYGothic_A1_800.otf");
        semiBoldTypeface = Typeface.createFromAsset(getAssets(), "fonts/HYGothic_A1_600.otf");
        regularTypeface = Typeface.createFromAsset(getAssets(), "fonts/HYGothic_A1_400.otf");

        TextView tmpTxt = (TextView) findViewById(R.id.tv_title);
        tmpTxt.setTypeface(boldTypeface);

        ImageView backButton = (ImageView) findViewById(R.id.iv_back);
        backButton.setOnClickListener(backClickListener);

        averageSpeedCircle = (LinearLayout) findViewById(R.id.layout_average_speed_circle);
        circleTitleView = (TextView) findViewById(R.id.tv_circle_title);
        averageSpeedView = (TextView) findViewById(R.id.tv_circle_average_speed);
        distanceUnitView = (TextView) findViewById(R.id.tv_circle_distance_unit);

        circleTitleView.setTypeface(regularTypeface);
        averageSpeedView.setTypeface(boldTypeface);
        distanceUnitView.setTypeface(semiBoldTypeface);

        // The map fragment is declared in the layout; getMapAsync later calls onMapReady on this
        // activity.
        mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_map);
        mapFragment.getMapAsync(this);
    }

}
