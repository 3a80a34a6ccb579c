/*
 * Feeds GPS fixes to a LocationCallback. The constructor asks LocationManager for GPS updates when
 * the provider is on and fine location is granted, reports onPermissionDenied when it is not, and
 * starts a background HandlerThread. Each fix is passed on as latitude, longitude and whole km/h.
 * Periodically an AsyncTask reverse-geocodes the position and hands a short place name to
 * onAddress on the UI thread. stopUpdates removes the listener and quits the thread.
 */
package com.landazo.dassistance.call;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class GpsManager {
    private final String tag = "GPSManager";

    private Context context = null;
    private LocationCallback listener = null;
    private LocationManager locationManager = null;

    private HandlerThread handlerThread = null;
    private Looper looper = null;

    public GpsManager(Context context, LocationCallback listener) {
        this.context = context;
        this.listener = listener;

        if(locationManager==null)
            requestUpdates();

        if(handlerThread==null) {
            handlerThread = new HandlerThread("ADAS_LOCATION", Process.THREAD_PRIORITY_BACKGROUND);
            handlerThread.start();

            looper = handlerThread.getLooper();
        }
    } // function GpsManager

    private void requestUpdates() {
        locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
        // When the GPS provider is off, nothing is requested and no callback is made here;
        // onGpsDisabled comes only from the listener's onProviderDisabled.
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            // Reported as denied when fine location is denied, since the GPS provider needs it.
            // Below API 23 there is no runtime check.
            if ( (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) &&
                    (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {

                // permission is blocked!
                listener.onPermissionDenied();
            } else { // permission is granted!!! - request update
                // minTime and minDistance of 0 ask for every fix the provider produces.
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener, looper); // disable sensor delay
            }
        }
    } // requestUpdates

    public void stopUpdates() {
        if(locationManager!=null) {
            // If both permissions are denied, updates are not removed, but the handler thread is
            // still quit.
            if (!((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) &&
                    (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                    && (context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED))) {
                locationManager.removeUpdates(locationListener);
            }
            // Nulling the manager here and the thread below makes a second stopUpdates call do
            // nothing.
            locationManager = null;
        }

        if (handlerThread!=null) {
            handlerThread.quit();
            handlerThread.interrupt();
            handlerThread = null;
        }

    } // stopUpdates

    /**
     * This counts fixes since the last geocode, and the check runs before the increment. The first
     * lookup therefore happens on the 32nd fix (counter 31 > 30). Each later lookup comes 31 fixes
     * after the previous one, since the reset to 0 is followed by an increment to 1.
     */
    private int updateCounter = 0;
    private int updateInterval = 30;
    private LocationListener locationListener = new LocationListener() {
        public void onLocationChanged(Location location) {


            // getSpeed is in metres per second; multiplying by 3.6 and truncating gives whole
            // km/h, e.g. 13.9 m/s → 50.04 → 50.
            int speed = (int) (location.getSpeed() * 3.6f); // km/h

            listener.onLocation(location.getLatitude(), location.getLongitude(), speed);

            if(updateCounter > updateInterval) {
                updateCounter = 0;

                // Geocoding can block on network I/O, so it runs in doInBackground off the calling
                // thread, and the result returns through onPostExecute.
                new AsyncTask() {
                    protected String geocode(Location loc) {
                        StringBuilder builder = new StringBuilder();
                        Geocoder geocoder = new Geocoder(context, Locale.getDefault());
                        List<Address> addr = null;
                        try {
                            addr = geocoder.getFromLocation(loc.getLatitude(), loc.getLongitude(), 1);
                            if(addr!=null && addr.size()>0) {
                                Address tmp = addr.get(0);
                                // The name is the locality, then the admin area when it differs
                                // from the locality, otherwise the thoroughfare. For example,
                                // locality L and admin area A give "L, A", or "L  A" when the
                                // default locale is Korean.
                                if(tmp.getLocality()!=null && tmp.getLocality().length()>0)
                                    builder.append(tmp.getLocality());
                                if(tmp.getAdminArea()!=null && tmp.getAdminArea().length()>0
                                        && !tmp.getAdminArea().equals(tmp.getLocality())) {
                                    if(builder.toString().length()>0) {
                                        if(Locale.KOREA.equals(Locale.getDefault()))
                                            builder.append("  ");
                                        else
                                            builder.append(", ");
                                    }
                                    builder.append(tmp.getAdminArea());
                                } else if(tmp.getThoroughfare()!=null && tmp.getThoroughfare().length()>0) {
                                    if(Locale.KOREA.equals(Locale.getDefault()))
                                        builder.append("  ");
                                    else
                                        builder.append(", ");
                                    builder.append(tmp.getThoroughfare());
                                }
                            }
                        } catch (IOException e) {
                            // An IOException leaves the text as built so far, normally empty,
                            // which deliverAddress then drops.
                            e.printStackTrace();
                        }
                        return builder.toString();
                    }
                    protected void deliverAddress(String adressName) {
                        super.onPostExecute(adressName);
                        // Empty results are not forwarded, so onAddress only ever receives a
                        // non-empty name.
                        if(adressName.length()>0)
                            listener.onAddress(adressName);
                    }
                    @Override
                    protected Object doInBackground(Object[] params) {
                        return geocode((Location)params[0]);
                    }
                    @Override
                    protected void onPostExecute(Object result) {
                        deliverAddress((String)result);
                    }
                }.execute(location);
            }

            updateCounter++;
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {}
        public void onProviderEnabled(String provider) {}
        // Turning GPS off after updates have begun is reported to the callback; turning it back on
        // is not.
        public void onProviderDisabled(String provider) { listener.onGpsDisabled(); }
    }; // locationListener

} // class
