package com.landazo.dassistance;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.landazo.dassistance.database.DriveDatabaseHelper;
import com.landazo.dassistance.database.DriveDatabaseManager;
import com.landazo.dassistance.database.GPSItem;
import com.landazo.dassistance.utility.UnitConverter;
import com.landazo.dassistance.utility.ZoomLevels;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Locale;

/**
 * Shows the last parked location, when the car was parked, its address, and the distance from the
 * current position. Map work starts in onMapReady; each location update then redraws the markers
 * and moves the camera.
 */
public class LastParkActivity extends Activity implements OnMapReadyCallback {
    private static final String TAG = LastParkActivity.class.getSimpleName();

    private GoogleMap map;		// 구글 맵 객체
    private TextView addressView;	// 주차된 차량의 위치를 나타내는 문자열을 보여주기 위한 텍스트뷰
    private TextView distanceView;	// 주차된 차량까지의 거리 정보를 알려주는 문자열을 보여주기 위한 텍스트뷰
    private TextView timeView;	// 주차된 시간 정보를 알려주기 위한 텍스트뷰
    private CountDownTimer dotTimer;	// "위치정보 검색" 문자열에서 점을 증가시키기 위한 스레드(카운트다운 타이머)
    private LocationManager locationManager	= null;	// 위치정보 관리자
    private MarkerOptions parkedMarkerOptions = null;	// 주차된 차량위치 표시를 위한 마커의 옵션
    private MarkerOptions carMarkerOptions = null;	// 현재 차량위치 표시를 위한 마커의 옵션
    private LinearLayout distanceCircleLayout;	// 주차장까지 거리 원형 표시를 위한 표시 영역
    private TextView circleTitleView;	// 원형표시 영역의 타이틀 문자열을 나타내기 위한 텍스트뷰
    private TextView circleDistanceView;	// 원형표시 영역에 거리(km)를 나타내기 위한 텍스트뷰
    private TextView distanceUnitView;	// 원형표시 영역에 거리에 대한 단위(km/mile)를 나타내기 위한 텍스트뷰
    private GPSItem gpsItem;	// 마지막으로 주차한 곳의 위치정보를 담고 있는 객체
    /**
     * 상단의 좌우 버튼 이벤트 처리를 위한 콜백 메소드
     */
    private View.OnClickListener controlClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.iv_back :
                    // 백버튼을 누른 경우에 해당함
                    onBackPressed();
                    break;

                case R.id.iv_search :
                    // 검색버튼을 누른 경우에 해당함
                    if (distanceCircleLayout.getVisibility() == View.VISIBLE) {
                        distanceCircleLayout.setVisibility(View.GONE);
                    } else {
                        distanceCircleLayout.setVisibility(View.VISIBLE);
                    }
                    break;

                default :
                    break;
            }
        }
    };
    /**
     * 지정된 지점과 현재위치정보가 갱신되는 경우 처리하기 위한 콜백 메소드
     */
    private LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            // 위치정보가 변경된 경우
            Context context =  getApplicationContext();
            // The distance stays 0 when no parked marker exists, so the zoom step below then uses
            // the level for 0 km.
            float distance = 0;

            MarkerOptions markerOptions = getParkedMarker();
            MarkerOptions carMarkerOptions;

            map.clear();

            if (markerOptions != null) {
                map.addMarker(markerOptions);
                // distanceTo returns metres, so dividing by 1000 gives km. For example, 2350 m
                // becomes 2.35 km.
                distance = location.distanceTo(gpsItem.getLocation()) / 1000;	// 자신의 현재 위치에서 주차된 곳의 위치 사이의 거리를 구함(km)
                float formattedDistance = UnitConverter.formatDistance(context, distance, 2);
                distanceView.setText(getString(R.string.last_parking_distance_desc, String.valueOf(formattedDistance),
                        UnitConverter.getLengthUnit(context)));
                circleDistanceView.setText(String.valueOf(formattedDistance));	// 원형 영역의 거리 정보 문자열을 설정함
                distanceUnitView.setText(UnitConverter.getLengthUnit(context));// 원형 영역의 단위 정보 문자열을 설정함
            }

            // This returns null until a fix with non-zero latitude and longitude has been seen.
            carMarkerOptions = updateCarMarker(location.getLatitude(), location.getLongitude());

            if (carMarkerOptions != null) {
                map.addMarker(carMarkerOptions);
            }

            // Without a parked location, the camera centres on the current position instead of the
            // midpoint.
            if (gpsItem != null) {
                Location midpoint = gpsItem.midpointLocation(location);

                map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(midpoint.getLatitude(), midpoint.getLongitude()), 6));
            } else {
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), 6));
            }

            // The zoom depends on the distance in km, animated over 1500 ms.
            map.animateCamera(CameraUpdateFactory.zoomTo(ZoomLevels.getZoomLevel(distance)), 1500, null);
        }

        @Override
        public void onProviderDisabled(String provider) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    };

    /**
     * The handler holds only a weak reference to the activity, so queued messages do not keep it
     * alive. onDestroy also clears the handler's queue.
     */
    private final ParkHandler handler = new ParkHandler(this);

    /**
     * A fix at exactly 0 latitude or 0 longitude is ignored. The previous options, or null if none
     * exist yet, are returned. The Double arguments are unboxed for the comparison, so null
     * arguments throw.
     */
    private MarkerOptions updateCarMarker(Double latitude, Double longitude) {
        if ((latitude != 0) && (longitude != 0)) {
            // 차량위치 마커가 없는 경우 새롭게 생성함
            if (carMarkerOptions == null) {
                carMarkerOptions = new MarkerOptions();
                carMarkerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.mycar_lastp_gps_point_p));	// 마커 이미지를 설정
                carMarkerOptions.draggable(false);
            }
            // 위도/경도 정보를 설정함
            carMarkerOptions.position(new LatLng(latitude, longitude));
        }

        return carMarkerOptions;
    }

    /**
     * Built once, on first use. Later calls return the same options even if gpsItem changes.
     * Returns null while no parked location is known.
     */
    private MarkerOptions getParkedMarker() {
        if ((gpsItem != null) && (parkedMarkerOptions == null)) {
            parkedMarkerOptions = new MarkerOptions();
            parkedMarkerOptions.position(gpsItem.getLatLng()); // 위도/경도 정보를 설정함
            parkedMarkerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.mycar_lastp_gps_point_c));
            parkedMarkerOptions.draggable(false);
        }

        return parkedMarkerOptions;
    }

    /**
     * This is static, so the count carries over between instances. Values cycle from 0 to 6,
     * giving 1 to 7 dots.
     */
    private static int dotCount = 0;	// 주소 검색 중 표시되는 점의 개수
    // getMapAsync() 메소드 호출시 매개변수로 지정되는 콜백 메소드
    // 이 메소드 내부에서 지도(맵) 객체에 마커를 하나 생성하고 처리함
    @Override
    public void onMapReady(GoogleMap mapObj) {
        Context context = getApplicationContext();

        // GoogleMap 객체를 저장함
        map = mapObj;

        // Without fine location permission, the method returns before loading the parked location
        // or requesting updates. The map reference is already stored by then. Below M, permissions
        // are granted at install time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // 마시멜로 이상의 버전에서 권한 체크 기능을 수행하는 부분임
            if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED)
                return;
        }

        DriveDatabaseManager gpsManager;

        // 데이터베이스 관리자 객체를 초기화 함
        DriveDatabaseManager.initializeInstance(new DriveDatabaseHelper(context));
        gpsManager = DriveDatabaseManager.getInstance();
        gpsItem = gpsManager.getLastGpsLocation();

        // Message 3000 starts the searching dots and the parked time display on the handler's
        // thread.
        if (gpsItem != null) {
            // 주차 정보 표시 시작
            handler.sendMessage(Message.obtain(handler, 3000));
        }

        // With no requirements and cost allowed, getBestProvider may pick any provider. Because
        // enabledOnly is false, it may also return a disabled provider.
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.NO_REQUIREMENT);
        criteria.setPowerRequirement(Criteria.NO_REQUIREMENT);
        criteria.setAltitudeRequired(false);
        criteria.setBearingRequired(false);
        criteria.setSpeedRequired(false);
        criteria.setCostAllowed(true);
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        String provider = locationManager.getBestProvider(criteria, false);
        // Requests updates roughly every 1000 ms, and only after the device moves at least 10 m.
        locationManager.requestLocationUpdates(provider, 1000L, 10.0F, locationListener);

        map.setMyLocationEnabled(true);

        // The parked marker is drawn right away, before any location fix arrives.
        MarkerOptions markerOptions = getParkedMarker();

        if (markerOptions != null) {
            map.addMarker(markerOptions);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // 전체화면을 사용하기 위해 아래의 플래그를 설정
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // 화면이 항상 켜진 상태를 유지하기 위해 아래의 플래그를 설정
        getWindow().addFlags(
                        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // 화면 레이아웃을 구성함
        setContentView(R.layout.activity_last_park);

        // MapFragment 객체를 얻음
        MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.fragment_map);
        // 콜백 메소드 등록
        // 이 콜백 메소드는 onMapReady() 메소드임
        mapFragment.getMapAsync(this);

        Typeface typeface600 = Typeface.createFromAsset(getAssets(), "fonts/HYGothic_A1_600.otf");
        Typeface typeface800 = Typeface.createFromAsset(getAssets(), "fonts/HYGothic_A1_800.otf");

        ImageView backImage = (ImageView) findViewById(R.id.iv_back);
        backImage.setOnClickListener(controlClickListener);

        ImageView searchImage = (ImageView) findViewById(R.id.iv_search);
        searchImage.setOnClickListener(controlClickListener);

        TextView titleText = (TextView) findViewById(R.id.tv_title);
        titleText.setTypeface(typeface800);

        addressView = (TextView) findViewById(R.id.tv_address);
        addressView.setTypeface(typeface600);

        distanceView = (TextView) findViewById(R.id.tv_distance);
        distanceView.setTypeface(typeface600);

        timeView = (TextView) findViewById(R.id.tv_time);
        timeView.setTypeface(typeface600);

        distanceCircleLayout = (LinearLayout) findViewById(R.id.layout_distance_circle);

        circleTitleView = (TextView) findViewById(R.id.tv_circle_title);
        circleTitleView.setTypeface(typeface800);

        circleDistanceView = (TextView) findViewById(R.id.tv_circle_distance);
        circleDistanceView.setTypeface(typeface600);

        distanceUnitView = (TextView) findViewById(R.id.tv_distance_unit);
        distanceUnitView.setTypeface(typeface600);

        // A span of 1,000,000 ms with 1,000 ms ticks gives about 1000 ticks, roughly 16.7 minutes,
        // unless the timer is cancelled when an address arrives.
        dotTimer = new CountDownTimer(1000000L, 1000L) {
            @Override
            public void onFinish() {
            }

            @Override
            public void onTick(long millisUntilFinished) {
                String dots;

                dotCount++;
                // Worked example: a count of 6 becomes 7, then 0, which shows a single dot again.
                dotCount = (dotCount % 7);

                dots = ". ";

                for (int i = 0; i < dotCount; i++) {
                    dots = dots + ". ";
                }
                addressView.setText(dots);
            }
        };
    }

    private static class ParkHandler extends Handler {
        private final WeakReference<LastParkActivity> activityRef;

        private ParkHandler(LastParkActivity activity) {
            activityRef = new WeakReference<LastParkActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            final LastParkActivity activity = activityRef.get();

            // UI 스레드에서 처리되어야 할 메시지의 작업을 처리함
            switch (msg.what) {
                // Message 3000 is sent from onMapReady and chains to 3001, which starts the
                // geocoding task.
                case 3000 :
                    // 주소 검색 중 표시를 시작하고 주차 시간을 표시한 뒤 주소 검색을 요청함
                    activity.dotTimer.start();

                    if (activity.gpsItem != null) {
                        activity.timeView.setText(activity.gpsItem.formatParkingTime(activity));
                        sendMessage(Message.obtain(this, 3001));
                    }
                    break;

                case 3001 :
                    AsyncTask<GPSItem, Void, String> addressTask = new AsyncTask<GPSItem, Void, String>() {
                        // doInBackground 메소드의 작업이 완료된 이후에 호출되는 콜백 메소드
                        // 작업이 모두 완료된 이후에 UI를 업데이트할 수 있음
                        protected void onAddressResolved(String address) {
                            super.onPostExecute(address);

                            // A null address posts 3001 again, so geocoding repeats until an
                            // address arrives or the screen is gone. The dots keep running in the
                            // meantime.
                            if (address != null) {
                                // doInBackground() 메소드의 처리 결과로 받아온 주소문자열을 표시함
                                activity.dotTimer.cancel();
                                activity.addressView.setText(address);
                            } else if (!activity.isDestroyed()) {
                                // 주소를 얻지 못한 경우 다시 검색함
                                activity.handler.sendMessage(Message.obtain(activity.handler, 3001));
                            }
                        }
                        // doInBackground() 메소드에서 처리 작업 중간에 UI 표시를 위해 필요한 정보를
                        // 업데이트하기 위한 콜백 메소드
                        protected void onProgressPublished(Void... values) {
                            super.onProgressUpdate(values);
                        }
                        // 이 메소드는 백그라운드 스레드에서 호출됨
                        @Override
                        protected String doInBackground(GPSItem... params) {
                            // Only the first parameter is used; execute passes activity.gpsItem.
                            GPSItem gpsLocation = params[0];
                            Geocoder geocoder = new Geocoder(activity.getApplicationContext(), Locale.getDefault());
                            List<Address> addressList = null;
                            String result = null;

                            try {
                                // 위치 정보(위도/경도)를 이용하여 주소를 기반 데이터를 얻어옴 (Geocoding)
                                addressList = geocoder.getFromLocation(gpsLocation.getLatitude(), gpsLocation.getLongitude(), 1);
                            } catch (IOException e) {
                                e.printStackTrace();
                            } finally {
                                // Placed in finally, so this check also runs after an IOException.
                                if ((addressList != null) && (addressList.size() > 0)) {
                                    result = addressList.get(0).getAddressLine(0);
                                }
                            }

                            return result;
                        }
                        // doInBackground() 메소드의 백그라운드 스레드 처리 작업이 완료된 이후에 UI 스레드에서 처리될 콜백 메소드
                        // UI 스레드에서 호출되기 때문에 UI 객체들을 업데이트 시키는 작업을 여기서 처리 가능함
                        @Override
                        protected void onPostExecute(String result) {
                            onAddressResolved(result);
                        }
                        // execute() 메소드가 실행된 이후에 UI 스레드에서 호출되는 메소드
                        // doInBackground() 메소드 호출 이전에 처리가 필요한 작업을 여기서 처리함
                        @Override
                        protected void onPreExecute() {
                            super.onPreExecute();
                        }
                        // 백그라운드 스레드에서 publishProgress(Progress...) 메소드 호출시 UI 스레드에서 호출되는 메소드
                        // 백그라운드 스레드에서 처리된 작업의 중간 처리 결과를 UI에 반영해야 할 때 필요한 작업을 여기서 처리함
                        @Override
                        protected void onProgressUpdate(Void... values) {
                            onProgressPublished(values);
                        }
                    };
                    addressTask.execute(activity.gpsItem);
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // locationManager stays null if onMapReady never got past the permission check. Removing
        // updates stops callbacks into the destroyed activity.
        if (locationManager != null) {
            locationManager.removeUpdates(locationListener);
        }

        // A null token removes every pending message, including a queued 3001 retry.
        handler.removeCallbacksAndMessages(null);
        dotTimer.cancel();
    }
}
