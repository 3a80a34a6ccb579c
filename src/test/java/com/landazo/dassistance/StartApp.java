/*
 * Runs the app screen by screen without a device. start() sets up the simulated phone through
 * Phone, points the API at a local server and pairs a dongle. Then, for each screen, it runs
 * orient, open, showSurfaces, settle, save and texts, and asks nextScreen for the activity that
 * screen started. Phone keeps shared static state: the dongle, and a map of running services tied
 * to one Application. The loop ends after start.screens screens, or as soon as no screen of this
 * app was started.
 */
package com.landazo.dassistance;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.location.LocationManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.landazo.dassistance.dongle.AoneDongle;
import com.landazo.dassistance.network.ApiEndpoints;
import com.landazo.dassistance.server.ApiServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (README): runs the app under Robolectric as a phone runs it. It grants the
 * permissions the manifest asks for, switches Bluetooth and GPS on, starts the stand-in API server
 * and pairs the stand-in dongle (-Dstart.speed sets its speed), starts the launcher activity
 * (or the one named by -Dstart.activity), then follows each screen the app opens, saving a PNG of
 * it under target/screens/ and printing the texts it shows. Run it only by name (-Dtest=StartApp).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Phone.prepare(app);
        // The server listens on the port written in versionsUrl, so the app's own requests reach
        // it; URL.getPort() gives -1 when the URL names no port.
        ApiServer server = ApiServer.start(new URL(ApiEndpoints.versionsUrl).getPort());
        Phone.dongle = AoneDongle.pair(app);
        // Integer.getInteger falls back to 0 when start.speed is unset or not a number, so the
        // dongle's speed is 0 by default.
        Phone.dongle.speed = Integer.getInteger("start.speed", 0);
        String start = System.getProperty("start.activity");
        Intent intent;
        if (start == null || start.isEmpty()) {
            // The launcher intent is null when the package declares no launcher activity, and the
            // loop below then opens nothing.
            intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        } else {
            // A leading dot follows the manifest's short form: ".SettingsActivity" becomes the
            // package name followed by ".SettingsActivity"; any other value is taken as a full
            // class name.
            intent = new Intent().setClassName(app, start.startsWith(".") ? app.getPackageName() + start : start);
        }
        File dir = new File("target/screens");
        dir.mkdirs();
        int screens = Integer.getInteger("start.screens", 6);
        for (int n = 1; n <= screens && intent != null; n++) {
            // Orientation must be set before open() so the activity is created with the matching
            // configuration and resources.
            Phone.orient(app, intent);
            Activity activity = Phone.open(intent);
            Phone.showSurfaces(activity.getWindow().getDecorView());
            Phone.settle(app, Long.getLong("start.wait", 5000));
            System.out.println("== screen " + n + ": " + activity.getClass().getSimpleName());
            Phone.save(activity, new File(dir, String.format("%02d_%s.png", n, activity.getClass().getSimpleName())));
            for (String text : Phone.texts(activity)) {
                System.out.println("   " + text);
            }
            intent = Phone.nextScreen(app);
        }
        server.stop();
    }

    /** What a user's phone does around the app: permissions, radios, screens. */
    public static class Phone {
        /** The paired dongle, if any: it sends a status frame every 100 ms while the app settles. */
        public static AoneDongle dongle;
        /**
         * Keyed by service class name: a second start request for the same class reuses the
         * created controller and only delivers another onStartCommand, as the system does for a
         * running service.
         */
        private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
        /**
         * The Application the map belongs to; startServices clears the map when called with a
         * different one, so controllers built for an earlier test's application are not reused.
         */
        private static Application servicesApp;

        public static void prepare(Application app) throws Exception {
            // GET_PERMISSIONS fills requestedPermissions, which stays null when the manifest asks
            // for none, hence the check.
            PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
            if (info.requestedPermissions != null) {
                shadowOf(app).grantPermissions(info.requestedPermissions);
            }
            BluetoothManager bluetooth = (BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE);
            shadowOf(bluetooth.getAdapter()).setEnabled(true);
            shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
            LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
            shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
            Camera.CameraInfo back = new Camera.CameraInfo();
            back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
            // Orientation is the clockwise rotation in degrees that makes the camera image
            // upright; 90 is the usual value for a back camera on a portrait phone.
            back.orientation = 90;
            ShadowCamera.addCameraInfo(0, back);
        }

        /** Holds the phone as the screen the intent names asks (the manifest's orientation), 1280x720 or 720x1280. */
        public static void orient(Application app, Intent intent) throws PackageManager.NameNotFoundException {
            int orientation = app.getPackageManager().getActivityInfo(intent.getComponent(), 0).screenOrientation;
            boolean landscape = orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                    || orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
            // At xhdpi one dp is two pixels, so 640x360 dp gives the 1280x720 pixels that save()
            // draws into.
            RuntimeEnvironment.setQualifiers(landscape ? "w640dp-h360dp-land-xhdpi" : "w360dp-h640dp-port-xhdpi");
        }

        /** The window system creates the surfaces of the screen's SurfaceViews (the camera preview), as when it shows. */
        public static void showSurfaces(View view) {
            if (view instanceof SurfaceView) {
                ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) view).getFakeSurfaceHolder();
                // A copy of the list is iterated because a callback may add or remove callbacks
                // while it runs, which would otherwise throw ConcurrentModificationException.
                for (SurfaceHolder.Callback callback : new java.util.ArrayList<>(holder.getCallbacks())) {
                    callback.surfaceCreated(holder);
                }
                holder.emitSurfaceChanged(0, view.getWidth(), view.getHeight());
            } else if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    showSurfaces(((ViewGroup) view).getChildAt(i));
                }
            }
        }

        /** Starts the activity the intent names and lets its first seconds run. */
        public static Activity open(Intent intent) {
            ActivityController<? extends Activity> controller;
            try {
                controller = Robolectric.buildActivity(
                        Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            // setup() runs create, start, postCreate and resume and makes the window visible, as
            // launching the activity would.
            controller.setup();
            // Half a second of main-looper time lets the messages the activity posted during
            // startup run before the caller inspects it.
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
            return controller.get();
        }

        /** Lets the app's clock and its background work run until it opens another screen, or for at most millis. */
        public static void settle(Application app, long millis) throws InterruptedException {
            // peekNextStartedActivity leaves the intent queued, so nextScreen still finds it; with
            // the 5000 ms default this is at most 50 rounds of 100 ms.
            for (long waited = 0; waited < millis && shadowOf(app).peekNextStartedActivity() == null; waited += 100) {
                ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
                startServices(app);
                if (dongle != null) {
                    dongle.sendStatus();
                }
                // The looper clock is simulated, so a short real sleep gives background threads
                // wall-clock time to produce their results.
                Thread.sleep(10);
            }
        }

        /** Runs the services the app has started since the last call, as the system would. */
        public static void startServices(Application app) {
            if (servicesApp != app) {
                services.clear();
                servicesApp = app;
            }
            Intent intent;
            // getNextStartedService removes each request from the queue, so every start request is
            // delivered exactly once.
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                ComponentName component = intent.getComponent();
                // Implicit intents and services of other packages are dropped, since there is no
                // class in this app to build them from.
                if (component == null || !component.getPackageName().equals(app.getPackageName())) {
                    continue;
                }
                ServiceController<? extends Service> controller = services.get(component.getClassName());
                if (controller == null) {
                    try {
                        controller = Robolectric.buildService(
                                Class.forName(component.getClassName()).asSubclass(Service.class), intent).create();
                    } catch (ClassNotFoundException e) {
                        throw new IllegalStateException(e);
                    }
                    services.put(component.getClassName(), controller);
                }
                // Every delivery uses flags 0 and start id 1, however many starts came before.
                controller.withIntent(intent).startCommand(0, 1);
            }
        }

        /** The next started screen of this app, skipping (and printing) what other apps would show. */
        public static Intent nextScreen(Application app) {
            Intent next;
            // Intents for other packages are consumed and printed, so the loop can look past them
            // to a later screen of this app.
            while ((next = shadowOf(app).getNextStartedActivity()) != null) {
                ComponentName component = next.getComponent();
                if (component != null && component.getPackageName().equals(app.getPackageName())) {
                    return next;
                }
                System.out.println("   (opens outside the app: " + next + ")");
            }
            return null;
        }

        public static void save(Activity activity, File file) throws Exception {
            View root = activity.getWindow().getDecorView();
            boolean landscape = activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
            // The same sizes that orient() selects: 1280x720 in landscape, 720x1280 otherwise.
            int width = landscape ? 1280 : 720, height = landscape ? 720 : 1280;
            // EXACTLY specs force the decor view to the bitmap's full size, whatever size the
            // window was laid out at.
            root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, width, height);
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }

        public static java.util.List<String> texts(Activity activity) {
            java.util.List<String> texts = new java.util.ArrayList<>();
            collect(activity.getWindow().getDecorView(), texts);
            return texts;
        }

        private static void collect(View view, java.util.List<String> texts) {
            // A hidden or gone view is skipped with its whole subtree, so texts the user cannot
            // see are not printed.
            if (view.getVisibility() != View.VISIBLE) {
                return;
            }
            // Any TextView subclass, buttons and edit fields included, contributes its text and
            // empty ones are left out; the order is depth first, parents before children.
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                texts.add(((TextView) view).getText().toString());
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    collect(((ViewGroup) view).getChildAt(i), texts);
                }
            }
        }
    }
}
