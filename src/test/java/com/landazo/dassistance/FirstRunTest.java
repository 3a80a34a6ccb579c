/*
 * Walks the app's first run as a user would under Robolectric: from the launcher's splash through
 * the EULA, sign-in, dongle connection, car and emergency contacts to the live screen. It then
 * tests each screen's rules, and the car and contact screens when opened from Settings. Helpers
 * play the user's hands, tapping only views that are shown and enabled, touching RecyclerView rows
 * and picking ListView rows. Other helpers play the phone around the app: the permission dialog,
 * Bluetooth, GPS, the contact picker and the sign-in results. next() runs the clock until the app
 * starts one of its own screens, collecting the intents it sends to other apps in outside.
 */
package com.landazo.dassistance;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.auth.api.Auth;
import com.facebook.login.LoginManager;
import com.landazo.dassistance.StartApp.Phone;
import com.landazo.dassistance.database.DatabaseHelper;
import com.landazo.dassistance.database.DatabaseManager;
import com.landazo.dassistance.database.UserInfo;
import com.landazo.dassistance.dongle.AoneDongle;
import com.landazo.dassistance.network.ApiEndpoints;
import com.landazo.dassistance.phone.ContactsProvider;
import com.landazo.dassistance.server.ApiServer;
import com.landazo.dassistance.utility.AssetReader;
import com.landazo.dassistance.utility.CommonUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The first run, splash to live screen, as a user runs it on a fresh install, and its screens from Settings. */
@RunWith(RobolectricTestRunner.class)
public class FirstRunTest {
    /** The action of the system's permission dialog. */
    private static final String PERMISSION_DIALOG = "android.content.pm.action.REQUEST_PERMISSIONS";
    /**
     * Extra keys of the system permission request: the names asked for and, in the answer, one
     * result per name; answer() fills both.
     */
    private static final String PERMISSION_NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";
    private static final String PERMISSION_RESULTS = "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS";
    private Application app;
    /**
     * Null unless a test starts the ApiServer, which is why tearDown checks it before stopping it.
     */
    private ApiServer server;
    /** What the app opened outside itself (system settings, pickers), in order. */
    private final List<Intent> outside = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Unlike loadCountries, which asks for withDatabases, each test begins from a fresh
        // application state.
        app = (Application) Singletons.fresh();
        Phone.prepare(app);
        // Clears a dongle left by an earlier test; tests that need one pair it with
        // AoneDongle.pair.
        Phone.dongle = null;
        // Registers ContactsProvider under the contacts authority, so contact() inserts, and the
        // app's queries of picked rows, go to it.
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    // ---------------------------------------------------------------- the user's hands

    private static void idle() {
        // Runs the main-looper tasks that are already due without advancing the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A user taps only what is shown and enabled. */
    private static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        // The failure names the view's resource entry, so it is clear which tap was not possible.
        assertTrue(activity.getResources().getResourceEntryName(id) + " not tappable", view.isShown() && view.isEnabled());
        view.performClick();
        idle();
    }

    /** Lets the app's clock and background threads run until it starts another of its screens. */
    private Intent next(long millis) throws InterruptedException {
        // The loop always runs at least once: next(0) checks the started intents, idles 50 ms,
        // checks nothing more and fails, because waited becomes 50, which is greater than 0.
        for (long waited = 0; waited <= millis; waited += 50) {
            Intent next;
            while ((next = shadowOf(app).getNextStartedActivity()) != null) {
                // An intent with a component is one of the app's screens; one without a component
                // goes to another app, such as system settings, and is kept in outside and
                // skipped.
                if (next.getComponent() != null) {
                    return next;
                }
                outside.add(next);
            }
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(5);
        }
        throw new AssertionError("no screen opened");
    }

    /** The app opened none of its screens (what it opened outside itself aside). */
    private void assertNoScreen() {
        Intent next;
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            // Drains every started intent; any intent naming a component fails here, with the
            // intent's text as the message.
            assertNull(next.toString(), next.getComponent());
        }
    }

    private void assertScreen(Class<? extends Activity> screen, Intent intent) {
        assertEquals(screen.getName(), intent.getComponent().getClassName());
    }

    /** Runs the clock and the background work until the condition holds. */
    private static void await(Callable<Boolean> done) throws Exception {
        // Up to 250 rounds of 20 ms, about 5 s of looper and wall time; the final call decides, so
        // a condition that becomes true on the last round still passes.
        for (int i = 0; i < 250 && !done.call(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        }
        assertTrue("timed out", done.call());
    }

    @SuppressWarnings("unchecked")
    private <T extends Activity> T open(Intent intent, Class<T> screen) {
        // The name check guards the unchecked cast, so a wrong screen fails as an assertion
        // instead of a ClassCastException later on.
        assertScreen(screen, intent);
        return (T) Phone.open(intent);
    }

    private <T extends Activity> T open(Class<T> screen) {
        return open(new Intent(app, screen), screen);
    }

    private ActivityController<StartPointActivity> launch() {
        // Uses the package's launch intent, so the splash receives what the launcher would send;
        // setup() takes it through create, start and resume.
        return Robolectric.buildActivity(StartPointActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
    }

    /** Scrolls the row into view and taps its middle, as RecyclerItemClickListener reads it. */
    private static void touchRow(Activity activity, int listId, int position) {
        RecyclerView list = (RecyclerView) activity.findViewById(listId);
        // The holder for an off-screen row does not exist, and findViewHolderForAdapterPosition
        // would return null for it, so the list is scrolled first.
        list.scrollToPosition(position);
        // a user's pace: two taps on one spot within the double-tap time are no single tap
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        // getLeft and getTop are relative to the RecyclerView, which is the coordinate space the
        // list's dispatchTouchEvent expects.
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // A down and an up 50 ms apart at the same point read as a single tap.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Passing a null convertView makes the adapter build a fresh row view for each
            // position.
            rows.add(text(list.getAdapter().getView(i, null, list)));
        }
        return rows;
    }

    private static String text(View view) {
        // A row's text is all its TextViews joined in child order with no separator; a view that
        // is neither a TextView nor a ViewGroup adds nothing.
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder all = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            all.append(text(((ViewGroup) view).getChildAt(i)));
        }
        return all.toString();
    }

    /** Taps the row of the shown list that reads row. */
    private static void pick(ListView list, String row) {
        assertTrue(list.isShown());
        // Rows are matched by their full joined text, so a country row must be given with its
        // number, as in "Japan, 110".
        int position = rows(list).indexOf(row);
        assertTrue(row + " not in " + rows(list), position >= 0);
        // The position is also passed as the item id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle();
    }

    private static String shown(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private String pref(String key) {
        return PreferenceManager.getDefaultSharedPreferences(app).getString(key, null);
    }

    private boolean flag(String key) {
        return (Boolean) CommonUtils.getPreference(app, key, 1);
    }

    // ---------------------------------------------------------------- the phone around the app

    private BluetoothAdapter bluetooth() {
        return ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    private void gps(boolean on) {
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, on);
    }

    /** Waits for the system's permission dialog the activity opens. */
    private static ShadowActivity.IntentForResult permissionAsked(final Activity activity) throws Exception {
        // The lambda can only capture effectively final locals, so the found dialog is handed out
        // through a one-element array.
        final ShadowActivity.IntentForResult[] dialog = new ShadowActivity.IntentForResult[1];
        await(() -> {
            ShadowActivity.IntentForResult next;
            // Drains the started-for-result list, dropping anything that is not the permission
            // dialog, until a dialog is found or the list is empty.
            while (dialog[0] == null && (next = shadowOf(activity).getNextStartedActivityForResult()) != null) {
                dialog[0] = PERMISSION_DIALOG.equals(next.intent.getAction()) ? next : null;
            }
            return dialog[0] != null;
        });
        return dialog[0];
    }

    private static String asked(ShadowActivity.IntentForResult dialog) {
        // Only the first name is read; the splash and the contact screen ask for one permission
        // per dialog.
        return dialog.intent.getStringArrayExtra(PERMISSION_NAMES)[0];
    }

    /** The user's answer in the permission dialog, handed back as the system hands it back. */
    private void answer(Activity activity, ShadowActivity.IntentForResult dialog, boolean grant) {
        String[] names = dialog.intent.getStringArrayExtra(PERMISSION_NAMES);
        if (grant) {
            // Granted permissions are set in the shadow before the result arrives, so the app's
            // own permission check agrees with the answer.
            shadowOf(app).grantPermissions(names);
        }
        int[] results = new int[names.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        shadowOf(activity).receiveResult(dialog.intent, Activity.RESULT_OK,
                new Intent().putExtra(PERMISSION_NAMES, names).putExtra(PERMISSION_RESULTS, results));
        idle();
    }

    /** The next screen of another app the activity started for a result (the permission dialog aside). */
    private static ShadowActivity.IntentForResult startedForResult(final Activity activity) throws Exception {
        await(() -> {
            ShadowActivity.IntentForResult next = shadowOf(activity).peekNextStartedActivityForResult();
            // A negative request code marks a screen started with plain startActivity, which
            // Android routes through startActivityForResult with -1. Such screens and permission
            // dialogs are dropped, and polling goes on.
            if (next != null && (next.requestCode < 0 || PERMISSION_DIALOG.equals(next.intent.getAction()))) {
                shadowOf(activity).getNextStartedActivityForResult();
                return false;
            }
            return next != null;
        });
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    /** A contact in the phone's contacts; the data row the contact picker hands back for it. */
    private Uri contact(String name, String number) {
        ContentValues values = new ContentValues();
        values.put(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, name);
        values.put(ContactsContract.CommonDataKinds.Phone.NUMBER, number);
        Uri phone = app.getContentResolver().insert(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, values);
        // Phone rows are rows of the Data table, so the new row's id appended to Data.CONTENT_URI
        // is the URI the picker hands back.
        return ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, ContentUris.parseId(phone));
    }

    /** The phone's contact picker hands back the picked phone row (null: the user backed out). */
    private static void pickContact(Activity activity, int slot, Uri picked) throws Exception {
        ShadowActivity.IntentForResult request = startedForResult(activity);
        assertEquals(Intent.ACTION_PICK, request.intent.getAction());
        assertEquals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, request.intent.getData());
        // The request code is the slot: 1 for the first contact row, 2 for the second.
        assertEquals(slot, request.requestCode);
        // A null pick returns RESULT_CANCELED with no data, as when the user backs out of the
        // picker.
        shadowOf(activity).receiveResult(request.intent, picked != null ? Activity.RESULT_OK : Activity.RESULT_CANCELED,
                picked != null ? new Intent().setData(picked) : null);
        idle();
    }

    private static void googleSignIn(LoginActivity login, Intent account) throws Exception {
        click(login, R.id.txtv_login_google);
        ShadowActivity.IntentForResult signIn = startedForResult(login);
        assertEquals(Auth.ACTION_SIGN_IN, signIn.intent.getAction());
        // The sign-in request must ask for the e-mail address; a null account answers
        // RESULT_CANCELED.
        assertTrue(signIn.intent.getBooleanExtra("requestEmail", false));
        shadowOf(login).receiveResult(signIn.intent, account != null ? Activity.RESULT_OK : Activity.RESULT_CANCELED, account);
        idle();
    }

    private static void facebookSignIn(LoginActivity login, Intent account) throws Exception {
        click(login, R.id.txtv_login_facebook);
        ShadowActivity.IntentForResult signIn = startedForResult(login);
        // The request is identified by LoginManager.REQUEST_CODE; the result is always RESULT_OK,
        // with a failure carried in the extras, as the error test sends.
        assertEquals(LoginManager.REQUEST_CODE, signIn.requestCode);
        shadowOf(login).receiveResult(signIn.intent, Activity.RESULT_OK, account);
        idle();
    }

    /** Taps the car screen's row, then picks each choice in the lists that follow. */
    private void chooseCar(First_CarInfoActivity car, int row, String... choices) throws Exception {
        final View popup = car.findViewById(R.id.frame_list_popup);
        touchRow(car, R.id.rv_vehicle, row);
        for (String choice : choices) {
            // Each list appears only after the previous pick, so the popup is awaited before every
            // choice.
            await(() -> popup.getVisibility() == View.VISIBLE);
            pick((ListView) car.findViewById(R.id.listview_vehicle), choice);
        }
    }

    private void loadCountries() throws Exception {
        // The database singletons must exist before the country list is inserted.
        Singletons.withDatabases();
        assertTrue(DatabaseManager.getInstance().insertCountryList(AssetReader.readCountryList(app)));
    }

    // ---------------------------------------------------------------- the whole first run

    @Test
    public void firstRunFromTheLauncherToTheLiveScreen() throws Exception {
        // The server listens on the port of versionsUrl, so the app's requests reach it.
        server = ApiServer.start(new URL(ApiEndpoints.versionsUrl).getPort());
        AoneDongle.pair(app);
        Uri ann = contact("Ann Lee", "555-1234");
        Uri bob = contact("Bob Stone", "555-9876");

        assertTrue(Phone.open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())) instanceof StartPointActivity);

        // The splash gets up to 5 s to finish its checks and loading before the EULA opens.
        First_EulaActivity eula = open(next(5000), First_EulaActivity.class);
        click(eula, R.id.checkbox_eula);
        click(eula, R.id.btn_next);

        LoginActivity login = open(next(0), LoginActivity.class);
        googleSignIn(login, new Intent().putExtra("id", "g-1001").putExtra("givenName", "Ann")
                .putExtra("familyName", "Lee").putExtra("email", "ann@example.com"));

        First_ConnectionActivity connection = open(next(5000), First_ConnectionActivity.class);
        click(connection, R.id.btn_next);

        First_CarInfoActivity car = open(next(0), First_CarInfoActivity.class);
        chooseCar(car, 0, "Hyundai", "Sonata", "Gasoline", "1999cc", "2019");
        click(car, R.id.btn_next);
        // Back from the contacts and Next again: the car is saved once.
        assertScreen(First_ContactActivity.class, next(0));
        click(car, R.id.btn_next);
        assertEquals(1, DatabaseUtils.queryNumEntries(new DatabaseHelper(app).getReadableDatabase(), "carInformation"));

        First_ContactActivity contacts = open(next(0), First_ContactActivity.class);
        touchRow(contacts, R.id.rv_emergency, 0);
        // The slots match the rows: row 0 picks into request code 1, row 1 into 2.
        pickContact(contacts, 1, ann);
        touchRow(contacts, R.id.rv_emergency, 1);
        pickContact(contacts, 2, bob);
        touchRow(contacts, R.id.rv_emergency, 2);
        // Row 2 opens the regions; picking one replaces the list with its countries.
        pick((ListView) contacts.findViewById(R.id.listview_emergency), "Europe");
        pick((ListView) contacts.findViewById(R.id.listview_emergency), "Germany, 110");
        touchRow(contacts, R.id.rv_emergency, 3);
        ((TextView) contacts.findViewById(R.id.edit_insurance)).setText("1588-0100");
        click(contacts, R.id.btn_edit_ok);
        click(contacts, R.id.btn_next);

        Intent live = next(0);
        assertScreen(LiveAdasActivity.class, live);
        assertTrue(flag("first_setting_complete"));
        assertEquals("ann@example.com", DatabaseManager.getInstance().getLoginInfo().getEmail());
        assertEquals("1001", DatabaseManager.getInstance().getAllCarInformation().get(1));
        assertEquals("555-9876", pref("SharPrefKey.secondaryContact"));
        assertEquals("110", pref("SharPrefKey.emergencyNumber"));
        assertTrue(Phone.open(live) instanceof LiveAdasActivity);
        // calibration is not done yet: the live screen hands over to the OBD check first
        assertScreen(OBDVerificationActivity.class, next(5000));

        // the next launch goes straight to the live screen
        launch();
        assertScreen(LiveAdasActivity.class, next(5000));
    }

    // ---------------------------------------------------------------- splash

    @Test
    public void splashLoadsTheCountriesAgainOnlyWhenTheAssetsAreNewer() throws Exception {
        launch();
        assertScreen(First_EulaActivity.class, next(5000));
        DatabaseManager db = DatabaseManager.getInstance();
        // After the first launch, the stored version of the country table is "1".
        assertEquals("1", db.getVersionCode("countryListTable"));
        assertEquals("Germany", db.getCountryById("5").countryName);
        assertEquals("110", db.getCountryById("5").rescueNumber);

        // the stored version is the asset version: the table is left alone
        new DatabaseHelper(app).getWritableDatabase().delete("countryListTable", "countryUniqueId=?", new String[]{"5"});
        launch();
        next(5000);
        assertNull(db.getCountryById("5").countryName);

        // the assets are newer than the stored version: the table is loaded again
        db.saveVersion("countryListTable", "0");
        launch();
        next(5000);
        assertEquals("Germany", db.getCountryById("5").countryName);
        assertEquals("1", db.getVersionCode("countryListTable"));
    }

    @Test
    public void splashAsksEachMissingPermissionAndADenialEndsTheApp() throws Exception {
        // Two permissions are missing, and the splash asks for them one dialog at a time, CAMERA
        // first.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_CONTACTS);
        StartPointActivity splash = launch().get();
        ShadowActivity.IntentForResult dialog = permissionAsked(splash);
        assertEquals(Manifest.permission.CAMERA, asked(dialog));
        answer(splash, dialog, true);

        dialog = permissionAsked(splash);
        assertEquals(Manifest.permission.READ_CONTACTS, asked(dialog));
        // The process is still alive before the denial, so the kill below is caused by the denial
        // itself.
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
        answer(splash, dialog, false);

        assertEquals(app.getString(R.string.permission_denied_noti), ShadowToast.getTextOfLatestToast());
        assertTrue(splash.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        assertNoScreen();
    }

    @Test
    public void splashAsksToSwitchBluetoothOnAndARefusalEndsTheApp() throws Exception {
        shadowOf(bluetooth()).setEnabled(false);
        StartPointActivity splash = launch().get();
        ShadowActivity.IntentForResult enable = startedForResult(splash);
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.intent.getAction());
        // The adapter is enabled before RESULT_OK is returned, since the splash reads the adapter
        // when it goes on.
        shadowOf(bluetooth()).setEnabled(true);
        shadowOf(splash).receiveResult(enable.intent, Activity.RESULT_OK, null);
        assertScreen(First_EulaActivity.class, next(1000));

        shadowOf(bluetooth()).setEnabled(false);
        splash = launch().get();
        enable = startedForResult(splash);
        // A cancelled enable request ends the splash and kills the process.
        shadowOf(splash).receiveResult(enable.intent, Activity.RESULT_CANCELED, null);
        assertTrue(splash.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void splashOpensLocationSettingsOnceWhenGpsIsOff() throws Exception {
        gps(false);
        shadowOf(app).denyPermissions(Manifest.permission.READ_CONTACTS);
        ActivityController<StartPointActivity> splash = launch();
        ShadowActivity.IntentForResult dialog = permissionAsked(splash.get());
        // the permission dialog covers the splash; its answer arrives before the splash resumes
        splash.pause();
        answer(splash.get(), dialog, true);
        splash.resume();
        // One second of looper time lets the resumed splash notice GPS is off and open the
        // location settings.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        // Location settings cover the splash; the user switches GPS on and comes back
        splash.pause();
        gps(true);
        splash.resume();
        assertScreen(First_EulaActivity.class, next(1000));
        // The settings intent is counted in outside; there must be exactly one, although the
        // splash resumed twice.
        int locationSettings = 0;
        for (Intent opened : outside) {
            locationSettings += Settings.ACTION_LOCATION_SOURCE_SETTINGS.equals(opened.getAction()) ? 1 : 0;
        }
        assertEquals(1, locationSettings);
    }

    @Test
    public void splashOpensTheFirstUnfinishedStep() throws Exception {
        // Each saved step moves the splash one screen on: EULA agreed leads to sign-in, a login
        // row leads to the connection, and first setup done leads to live.
        CommonUtils.putPreference(app, "SharPrefKey.eula.agreement", true);
        launch();
        assertScreen(LoginActivity.class, next(5000));

        DatabaseManager.getInstance().insertLoginInfo("google", "g-1", "Ann", "Lee", "", "ann@example.com", "");
        launch();
        assertScreen(First_ConnectionActivity.class, next(5000));

        CommonUtils.putPreference(app, "first_setting_complete", true);
        launch();
        assertScreen(LiveAdasActivity.class, next(5000));
    }

    // ---------------------------------------------------------------- EULA

    @Test
    public void eulaShowsTheThreeTextsAndSavesTheAgreement() throws Exception {
        First_EulaActivity eula = open(First_EulaActivity.class);
        click(eula, R.id.btn_service);
        assertEquals(app.getString(R.string.eula_service_contents), shown(eula, R.id.tv_eula_contents));
        click(eula, R.id.btn_location);
        assertEquals(app.getString(R.string.eula_location_contents), shown(eula, R.id.tv_eula_contents));
        click(eula, R.id.btn_privacy);
        assertEquals(app.getString(R.string.eula_privacy_contents), shown(eula, R.id.tv_eula_contents));

        View next = eula.findViewById(R.id.btn_next);
        // The checkbox alone toggles Next; the agreement is saved only when Next is tapped.
        assertFalse(next.isEnabled());
        click(eula, R.id.checkbox_eula);
        assertTrue(next.isEnabled());
        click(eula, R.id.checkbox_eula);
        assertFalse(next.isEnabled());
        click(eula, R.id.checkbox_eula);
        assertFalse(flag("SharPrefKey.eula.agreement"));
        click(eula, R.id.btn_next);

        assertTrue(flag("SharPrefKey.eula.agreement"));
        assertScreen(LoginActivity.class, next(0));
        assertTrue(eula.isFinishing());

        // already signed in: the EULA leads on to the connection
        DatabaseManager.getInstance().insertLoginInfo("google", "g-1", "Ann", "Lee", "", "ann@example.com", "");
        eula = open(First_EulaActivity.class);
        click(eula, R.id.checkbox_eula);
        click(eula, R.id.btn_next);
        assertScreen(First_ConnectionActivity.class, next(0));
    }

    // ---------------------------------------------------------------- sign-in

    @Test
    public void googleSignInSavesTheLoginRowEncryptedAndOpensTheConnection() throws Exception {
        LoginActivity login = open(LoginActivity.class);
        googleSignIn(login, new Intent().putExtra("id", "g-1001").putExtra("givenName", "Ann")
                .putExtra("familyName", "Lee").putExtra("email", "ann@example.com")
                .putExtra("photoUrl", "https://photos.example.com/ann.png"));
        // After sign-in the e-mail prompt stays hidden, because the account carried an e-mail.
        assertEquals(View.INVISIBLE, login.findViewById(R.id.layout_email).getVisibility());
        assertEquals(app.getString(R.string.login_obd_check), shown(login, R.id.txtv_marquee));
        assertScreen(First_ConnectionActivity.class, next(5000));

        UserInfo user = DatabaseManager.getInstance().getLoginInfo();
        assertEquals("google", user.getSocialType());
        assertEquals("g-1001", user.getSocialCode());
        assertEquals("Ann", user.getFirstName());
        assertEquals("Lee", user.getLastName());
        assertEquals("ann@example.com", user.getEmail());
        assertEquals("https://photos.example.com/ann.png", user.getPictureUrl());
        // The raw columns must not hold the plain values, while getLoginInfo above returned them
        // decoded.
        Cursor row = new DatabaseHelper(app).getReadableDatabase()
                .rawQuery("SELECT socialType, socialCode, email FROM loginInfoTable", null);
        assertTrue(row.moveToFirst());
        assertNotEquals("google", row.getString(0));
        assertNotEquals("g-1001", row.getString(1));
        assertFalse(row.getString(2).contains("ann"));
        row.close();
    }

    @Test
    public void anAccountWithoutEmailIsAskedForOneAndBadEmailsAreRefused() throws Exception {
        LoginActivity login = open(LoginActivity.class);
        // no e-mail and no given or family name: the display name is the first name
        googleSignIn(login, new Intent().putExtra("id", "g-2002").putExtra("displayName", "Ann Lee"));
        View prompt = login.findViewById(R.id.layout_email);
        assertEquals(View.VISIBLE, prompt.getVisibility());

        TextView email = (TextView) login.findViewById(R.id.edit_email);
        // Each entry is an input and the toast it must produce; blank input gets the enter-email
        // message, and malformed input gets the invalid-email message.
        String[][] refused = {{"  ", app.getString(R.string.enter_email)},
                {"ann@example", app.getString(R.string.invalid_email)},
                {"ann@@example.com", app.getString(R.string.invalid_email)},
                {"ann lee@example.com", app.getString(R.string.invalid_email)}};
        for (String[] entry : refused) {
            email.setText(entry[0]);
            click(login, R.id.btn_email_ok);
            // The input is the assert message, so a failure shows which entry was accepted
            // wrongly.
            assertEquals(entry[0], entry[1], ShadowToast.getTextOfLatestToast());
            assertEquals(View.VISIBLE, prompt.getVisibility());
        }
        // No refused entry may have saved a login row.
        assertFalse(DatabaseManager.getInstance().hasLoginInfo());

        email.setText(" Ann.Lee+car@Example.COM ");
        click(login, R.id.btn_email_ok);
        assertEquals(View.INVISIBLE, prompt.getVisibility());
        UserInfo user = DatabaseManager.getInstance().getLoginInfo();
        // Surrounding spaces are trimmed, and the case of the address is kept.
        assertEquals("Ann.Lee+car@Example.COM", user.getEmail());
        assertEquals("Ann Lee", user.getFirstName());
        // With no given or family name, the display name becomes the first name and the last name
        // is empty.
        assertEquals("", user.getLastName());
        assertScreen(First_ConnectionActivity.class, next(5000));
    }

    @Test
    public void facebookSignInTakesTheProfileOfTheLogin() throws Exception {
        // first setup done before (a new phone of a known user): sign-in leads to the live screen
        CommonUtils.putPreference(app, "first_setting_complete", true);
        LoginActivity login = open(LoginActivity.class);
        facebookSignIn(login, new Intent().putExtra("id", "fb-77").putExtra("first_name", "Bob")
                .putExtra("last_name", "Stone").putExtra("picture_url", "https://graph.example.com/bob.jpg")
                .putExtra("access_token", "token-1"));
        // This profile carries no e-mail, so the prompt shows before anything is saved.
        assertEquals(View.VISIBLE, login.findViewById(R.id.layout_email).getVisibility());
        ((TextView) login.findViewById(R.id.edit_email)).setText("bob@example.com");
        click(login, R.id.btn_email_ok);

        assertScreen(LiveAdasActivity.class, next(0));
        UserInfo user = DatabaseManager.getInstance().getLoginInfo();
        assertEquals("facebook", user.getSocialType());
        assertEquals("fb-77", user.getSocialCode());
        assertEquals("Bob", user.getFirstName());
        assertEquals("Stone", user.getLastName());
        assertEquals("https://graph.example.com/bob.jpg", user.getPictureUrl());
        assertEquals("bob@example.com", user.getEmail());
    }

    @Test
    public void aCancelledFailedOrOfflineSignInSavesNothing() throws Exception {
        LoginActivity login = open(LoginActivity.class);
        googleSignIn(login, null);
        // A cancelled Google result shows the retry toast.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(app.getString(R.string.login_error_retry)));

        facebookSignIn(login, new Intent().putExtra("error", "Network unreachable"));
        // A failed Facebook result shows a toast that ends with the error text from the result.
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith("Network unreachable"));

        ShadowToast.reset();
        // With no active network, tapping Google only shows a toast and starts no sign-in request.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        click(login, R.id.txtv_login_google);
        assertEquals(app.getString(R.string.login_unable_connect), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(login).getNextStartedActivityForResult());

        // Five more seconds of looper time let any delayed work run, and still nothing may be
        // saved or opened.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertFalse(DatabaseManager.getInstance().hasLoginInfo());
        assertFalse(login.isFinishing());
        assertNoScreen();
    }

    // ---------------------------------------------------------------- contacts

    @Test
    public void contactsNeedTwoContactsAndACountryThenOpenTheLiveScreen() throws Exception {
        loadCountries();
        Uri ann = contact("Ann Lee", "555-1234");
        Uri bob = contact("Bob Stone", "555-9876");
        First_ContactActivity contacts = open(First_ContactActivity.class);
        View next = contacts.findViewById(R.id.btn_next);
        ListView list = (ListView) contacts.findViewById(R.id.listview_emergency);

        touchRow(contacts, R.id.rv_emergency, 0);
        pickContact(contacts, 1, null);
        // A cancelled pick stores an empty primary contact rather than leaving it unset.
        assertEquals("", pref("SharPrefKey.primaryContact"));
        touchRow(contacts, R.id.rv_emergency, 0);
        pickContact(contacts, 1, ann);
        touchRow(contacts, R.id.rv_emergency, 1);
        pickContact(contacts, 2, bob);
        // Both contacts alone do not enable Next; a country is still needed.
        assertFalse(next.isEnabled());

        // back steps out of the countries to the regions, then closes the list
        touchRow(contacts, R.id.rv_emergency, 2);
        pick(list, "Asia");
        contacts.onBackPressed();
        assertTrue(rows(list).contains("Europe"));
        contacts.onBackPressed();
        assertFalse(list.isShown());
        assertFalse(contacts.isFinishing());

        touchRow(contacts, R.id.rv_emergency, 2);
        pick(list, "Asia");
        // After a region, the list shows each country with its rescue number.
        assertEquals("[India, 100, Japan, 110, Korea, 112]", rows(list).toString());
        pick(list, "Japan, 110");
        assertTrue(next.isEnabled());

        touchRow(contacts, R.id.rv_emergency, 3);
        ((TextView) contacts.findViewById(R.id.edit_insurance)).setText(" 1588-0100 ");
        click(contacts, R.id.btn_edit_ok);
        // The screen must show both names, the country row and the insurance number before Next is
        // tapped.
        assertTrue(Phone.texts(contacts).containsAll(Arrays.asList("Ann Lee", "Bob Stone", "Japan, 110", "1588-0100")));
        click(contacts, R.id.btn_next);

        assertScreen(LiveAdasActivity.class, next(0));
        assertTrue(flag("first_setting_complete"));
        assertEquals("555-1234", pref("SharPrefKey.primaryContact"));
        assertEquals("Ann Lee", pref("SharPrefKey.primaryName"));
        assertEquals("555-9876", pref("SharPrefKey.secondaryContact"));
        assertEquals("Bob Stone", pref("SharPrefKey.secondaryName"));
        // The stored code is the id of the picked country in the loaded country table.
        assertEquals("2", pref("SharPrefKey.contactListCountryCode"));
        assertEquals("110", pref("SharPrefKey.emergencyNumber"));
        assertEquals("1588-0100", pref("SharPrefKey.insuranceContact"));
    }

    @Test
    public void contactPickerWaitsForTheContactsPermissionAndKeepsTheSlot() throws Exception {
        loadCountries();
        Uri bob = contact("Bob Stone", "555-9876");
        // a saved country that the reloaded country list no longer has
        CommonUtils.putPreference(app, "SharPrefKey.contactListCountryCode", "99");
        shadowOf(app).denyPermissions(Manifest.permission.READ_CONTACTS);
        First_ContactActivity contacts = open(First_ContactActivity.class);

        touchRow(contacts, R.id.rv_emergency, 1);
        ShadowActivity.IntentForResult dialog = permissionAsked(contacts);
        assertEquals(Manifest.permission.READ_CONTACTS, asked(dialog));
        // A denial shows the permission toast and opens no picker.
        answer(contacts, dialog, false);
        assertEquals(app.getString(R.string.permission_denied_noti), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(contacts).getNextStartedActivityForResult());

        touchRow(contacts, R.id.rv_emergency, 1);
        // A second tap on the same row asks again; once granted, the picker opens for slot 2, so
        // the tapped slot is kept across the dialog.
        answer(contacts, permissionAsked(contacts), true);
        pickContact(contacts, 2, bob);
        List<String> shown = Phone.texts(contacts);
        assertTrue(shown.contains("Bob Stone"));
        // The picked name sits right after the second contact's label, so it was placed in slot 2.
        assertEquals(shown.indexOf(app.getString(R.string.edit_ecall_sec_contact)) + 1, shown.indexOf("Bob Stone"));
    }

    // ---------------------------------------------------------------- from Settings

    @Test
    public void carAndContactScreensFromSettingsReturnToSettings() throws Exception {
        server = ApiServer.start(new URL(ApiEndpoints.versionsUrl).getPort());
        loadCountries();
        CommonUtils.putPreference(app, "SharPrefKey.primaryContact", "555-1234");
        CommonUtils.putPreference(app, "SharPrefKey.primaryName", "Ann Lee");
        CommonUtils.putPreference(app, "SharPrefKey.secondaryContact", "555-9876");
        CommonUtils.putPreference(app, "SharPrefKey.emergencyContact", "Germany, 110");
        CommonUtils.putPreference(app, "SharPrefKey.contactListCountryCode", "5");
        // A first-run car is saved first, so Settings has a stored car to show.
        First_CarInfoActivity first = open(First_CarInfoActivity.class);
        chooseCar(first, 0, "Toyota", "Camry", "Gasoline", "3456cc", "2018");
        click(first, R.id.btn_next);
        assertScreen(First_ContactActivity.class, next(0));
        SettingsActivity settings = open(SettingsActivity.class);

        // the saved car is shown; the engine and year are picked again from the engine's row
        touchRow(settings, R.id.rv_settings_menu, 0);
        First_CarInfoActivity car = open(next(0), First_CarInfoActivity.class);
        // Opened from Settings, the Next button reads OK.
        assertEquals(app.getString(R.string.ok_button), shown(car, R.id.btn_next));
        assertTrue(Phone.texts(car).containsAll(Arrays.asList("Toyota", "Camry", "Gasoline", "3456cc")));
        // Row 3 starts from the engine, so only the engine and the year are picked again.
        chooseCar(car, 3, "2487cc", "2019");
        click(car, R.id.btn_next);
        // OK saves the car and closes the screen, returning to Settings.
        assertTrue(car.isFinishing());
        assertEquals("3001", DatabaseManager.getInstance().getAllCarInformation().get(1));

        touchRow(settings, R.id.rv_settings_menu, 1);
        First_ContactActivity contacts = open(next(0), First_ContactActivity.class);
        assertTrue(Phone.texts(contacts).containsAll(Arrays.asList("Ann Lee", "555-9876", "Germany, 110")));
        touchRow(contacts, R.id.rv_emergency, 3);
        ((TextView) contacts.findViewById(R.id.edit_insurance)).setText("1588-0100");
        click(contacts, R.id.btn_edit_ok);
        assertEquals(app.getString(R.string.ok_button), shown(contacts, R.id.btn_next));
        click(contacts, R.id.btn_next);
        assertTrue(contacts.isFinishing());
        assertEquals("1588-0100", pref("SharPrefKey.insuranceContact"));
        // The emergency number saved earlier is kept through the edit.
        assertEquals("110", pref("SharPrefKey.emergencyNumber"));

        // Nothing new opened from Settings, which stays open, and the first-setup flag stays
        // unset.
        assertNoScreen();
        assertFalse(settings.isFinishing());
        assertFalse(flag("first_setting_complete"));
    }
}
