package com.landazo.dassistance;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Spinner;

import com.landazo.dassistance.database.DatabaseManager;
import com.landazo.dassistance.database.DatabaseManager2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.Collections;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Explore11Test {
    static File dir = new File("target/screens");

    static void shot(Activity a, String name) throws Exception {
        dir.mkdirs();
        StartApp.Phone.save(a, new File(dir, name + ".png"));
        System.out.println("== " + name + ": " + StartApp.Phone.texts(a));
    }

    static void settle(long ms) throws Exception {
        for (long w = 0; w < ms; w += 50) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
    }

    static void tap(RecyclerView rv, int pos) {
        View child = rv.getLayoutManager().findViewByPosition(pos);
        float x = child.getX() + child.getWidth() / 2f, y = child.getY() + child.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    static Intent next(Application app) {
        Intent i = shadowOf(app).getNextStartedActivity();
        System.out.println("   next: " + i);
        return i;
    }

    @Test
    public void walk() throws Exception {
        Application app = (Application) Singletons.fresh();
        StartApp.Phone.prepare(app);
        Activity apps = StartApp.Phone.open(new Intent(app, AppsMainActivity.class));
        tap((RecyclerView) apps.findViewById(R.id.rv_adas_menu), 3);
        Activity settings = StartApp.Phone.open(next(app));
        shot(settings, "s1_settings");
        RecyclerView rv = settings.findViewById(R.id.rv_settings_menu);
        for (int i = 0; i < 4; i++) {
            tap(rv, i);
            next(app);
        }
        Activity adas = StartApp.Phone.open(new Intent(app, SettingsAdasActivity.class));
        shot(adas, "s2_adas");
        app.getSharedPreferences(app.getPackageName() + "_preferences", 0).edit().putInt("SharPrefKey.settings.firm.obdversion", 9).commit();
        Activity dev = StartApp.Phone.open(new Intent(app, SettingsDeviceActivity.class));
        shot(dev, "s3_device");

        // drives
        Singletons.withDatabases();
        DatabaseManager2 db = DatabaseManager2.getInstance();
        String now = db.getCurrentLocalTime();
        String utc = db.getCurrentTimestamp();
        long id = db.insertDrive(utc, now, 1.5f, 0.12f, 45, 88, 1, 2, 5, 10, 20, 30, 5);
        db.updateDriveRecord((int) db.getLatestInt("drive_table", "_id"), 3.0f, 0.2f, 60, 104, 2, 1, 20, 100, 200, 300, 100);
        db.insertDriveEvent("car1", 1, 30, 2, 37.50, 127.00, 0f, 0, 0, "", 1, "");
        db.insertDriveEvent("car1", 2, 90, 1, 37.51, 127.01, 0.6f, 0, 0, "", 1, "");
        db.insertDriveEvent("car1", 2, 110, 1, 37.51, 127.01, 0.8f, 0, 0, "", 1, "");
        db.insertDriveEvent("car1", 3, 90, 1, 37.51, 127.01, 0f, 1, 0, "", 1, "");
        db.insertDriveEvent("car1", 3, 60, 1, 37.51, 127.01, 0f, 2, 2, "", 1, "");
        db.insertDriveEvent("car1", 1, 40, 2, 37.56, 127.05, 0f, 0, 0, "", 1, "");
        Activity safe = StartApp.Phone.open(new Intent(app, SafeDrivingActivity.class));
        settle(3000);
        shot(safe, "d1_monthly");
        ((Spinner) safe.findViewById(R.id.spinner_date_kind)).setSelection(1);
        settle(3000);
        shot(safe, "d2_daily");
        ((Spinner) safe.findViewById(R.id.spinner_event_kind)).setSelection(1);
        settle(3000);
        shot(safe, "d3_ldws");
        ((Spinner) safe.findViewById(R.id.spinner_event_kind)).setSelection(2);
        settle(3000);
        shot(safe, "d4_fcws");

        // my car
        shadowOf(new Geocoder(app)).setFromLocation(Collections.singletonList(address()));
        Activity park = StartApp.Phone.open(new Intent(app, LastParkActivity.class));
        settle(500);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(37.40);
        here.setLongitude(127.10);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(LocationManager.class)).simulateLocation(here);
        settle(1500);
        shot(park, "m1_park");
        Activity maint = StartApp.Phone.open(new Intent(app, MaintenanceActivity.class));
        settle(1000);
        shot(maint, "m2_maint");
        maint.findViewById(R.id.iv_new).performClick();
        settle(500);
        shot(maint, "m3_new");
        maint.findViewById(R.id.iv_save).performClick();
        settle(1000);
        shot(maint, "m4_saved");
        db.insertDtc("car1", "P0301");
        db.insertDtc("car1", "P1326");
        Activity diag = StartApp.Phone.open(new Intent(app, DiagnosticActivity.class));
        settle(1000);
        shot(diag, "m5_diag");
    }

    static Address address() {
        Address a = new Address(Locale.US);
        a.setAddressLine(0, "1 Main St, Springfield");
        a.setThoroughfare("Main St");
        a.setLocality("Springfield");
        a.setAdminArea("IL");
        return a;
    }
}
