/*
 * Robolectric tests that walk from the Apps menu into the settings screens with simulated taps,
 * then check the stored preferences and what the screens show. Every test starts in setUp from the
 * Application that Singletons.fresh() returns, prepared by StartApp.Phone.prepare. Navigation goes
 * through openFromRow: it taps a list row, takes the intent the app queued, and opens that screen
 * with StartApp.Phone.open. The static helpers (tapRow, row, rowText, openFromRow, waitFor, save)
 * are also used by MyCarTest, so a change to them affects both classes.
 */
package com.landazo.dassistance;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.landazo.dassistance.utility.CommonUtils;
import com.landazo.dassistance.utility.UnitConverter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Apps menu and the settings screens reached from it. */
@RunWith(RobolectricTestRunner.class)
public class MenusTest {
    /**
     * Reassigned before each test and read by every helper that needs a context.
     */
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = (Application) Singletons.fresh();
        StartApp.Phone.prepare(app);
    }

    /** A finger's tap on the row at position: what RecyclerItemClickListener waits for. */
    static void tapRow(RecyclerView list, int position) {
        // findViewByPosition returns null for a row that is not laid out, so the position must be
        // on screen or the next line throws NullPointerException.
        View row = list.getLayoutManager().findViewByPosition(position);
        // getX/getY are relative to the RecyclerView, which is where the events are dispatched, so
        // this is the row's centre in the list's coordinates; for example, a row at y=200 with
        // height 100 gives y=250.
        float x = row.getX() + row.getWidth() / 2f, y = row.getY() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // Down and up share the same downTime and point, with the up 50 ms later, so the gesture
        // reads as a short tap with no movement rather than a scroll or a long press.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    static View row(Activity activity, int listId, int position) {
        return ((RecyclerView) activity.findViewById(listId)).getLayoutManager().findViewByPosition(position);
    }

    static String rowText(Activity activity, int listId, int position, int textId) {
        return ((TextView) row(activity, listId, position).findViewById(textId)).getText().toString();
    }

    /** Taps the row and opens the screen the app starts from it. */
    static Activity openFromRow(Application app, Activity activity, int listId, int position) {
        tapRow((RecyclerView) activity.findViewById(listId), position);
        // getNextStartedActivity removes the intent from Robolectric's queue and returns null if
        // the tap started nothing, which fails with the row's position in the message.
        Intent next = shadowOf(app).getNextStartedActivity();
        assertNotNull("row " + position + " opens nothing", next);
        return StartApp.Phone.open(next);
    }

    /** Lets the main looper and the app's background tasks run until done says so (at most 10 s). */
    static void waitFor(Callable<Boolean> done) throws Exception {
        // At most 200 rounds, each advancing the main looper by 50 ms (200 × 50 ms = 10 s) and
        // sleeping 5 ms of real time so that background threads can progress.
        for (int i = 0; i < 200 && !done.call(); i++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(5);
        }
        // Checks the condition once more after the loop and fails if it still does not hold.
        assertTrue("the screen did not get there", done.call());
        // Extra idle time so that UI work posted after the condition became true also runs.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
    }

    static void save(Activity activity, String name) throws Exception {
        // Relative to the working directory; mkdirs' result is ignored, so an existing directory
        // is fine.
        File dir = new File("target/screens");
        dir.mkdirs();
        StartApp.Phone.save(activity, new File(dir, name + ".png"));
    }

    private Activity openSettings() {
        Activity apps = StartApp.Phone.open(new Intent(app, AppsMainActivity.class));
        // Row 3 of the Apps menu must open SettingsActivity, which the next line asserts.
        Activity settings = openFromRow(app, apps, R.id.rv_adas_menu, 3);
        assertTrue(settings instanceof SettingsActivity);
        return settings;
    }

    @Test
    public void adasSettingsSetTheUnitAndWarningsTheLiveScreenReads() {
        Activity adas = openFromRow(app, openSettings(), R.id.rv_settings_menu, 2);
        // Before any choice, the unit row shows the kilometre label.
        assertEquals(app.getString(R.string.length_unit_km), rowText(adas, R.id.rv_settings_adas_menu, 0, R.id.toggle_btn_style2));

        // The user switches lane departure warnings off; collision warnings keep their default (on).
        row(adas, R.id.rv_settings_adas_menu, 1).findViewById(R.id.toggle_btn_style1).performClick();
        assertFalse((Boolean) CommonUtils.getPreference(app, "SharPrefKey.settings.sdrive.ldws", 1));
        assertTrue((Boolean) CommonUtils.getPreference(app, "SharPrefKey.settings.sdrive.fcws", 1));

        // The unit row opens its list; picking miles is what the live screen and the converters read.
        row(adas, R.id.rv_settings_adas_menu, 0).findViewById(R.id.toggle_btn_style2).performClick();
        // The unit row's click shows a popup, and the latest popup window is taken as that list.
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        ListView units = popup.getContentView().findViewById(R.id.popup_list);
        // Clicks position 1 with id 1, passing a row view built by the adapter, as a user's pick
        // would.
        units.performItemClick(units.getAdapter().getView(1, null, units), 1, 1);
        // Lets the popup's dismissal and the follow-up work queued on the main looper finish
        // before the stored value is read.
        ShadowLooper.idleMainLooper();
        assertFalse(popup.isShowing());
        // Picking list position 1 is stored as 1 under the length-unit key.
        assertEquals(1, ((Integer) CommonUtils.getPreference(app, "SharPrefKey.settings.units.length", 2)).intValue());
        assertEquals(app.getString(R.string.length_unit_mile), UnitConverter.getLengthUnit(app));
        assertEquals(app.getString(R.string.length_unit_mile), rowText(adas, R.id.rv_settings_adas_menu, 0, R.id.toggle_btn_style2));

        // Opened again, the screen shows what was saved.
        Activity again = StartApp.Phone.open(new Intent(app, SettingsAdasActivity.class));
        assertEquals(app.getString(R.string.length_unit_mile), rowText(again, R.id.rv_settings_adas_menu, 0, R.id.toggle_btn_style2));
        assertFalse(((ToggleButton) row(again, R.id.rv_settings_adas_menu, 1).findViewById(R.id.toggle_btn_style1)).isChecked());
        assertTrue(((ToggleButton) row(again, R.id.rv_settings_adas_menu, 2).findViewById(R.id.toggle_btn_style1)).isChecked());
    }

    @Test
    public void deviceScreenShowsTheDonglesFirmwareVersion() {
        // The live screen stores the version byte of the dongle's frames under this key.
        CommonUtils.putPreference(app, "SharPrefKey.settings.firm.obdversion", 12);
        Activity device = openFromRow(app, openSettings(), R.id.rv_settings_menu, 3);
        assertTrue(device instanceof SettingsDeviceActivity);
        assertEquals(app.getString(R.string.setting_firmware_version_identified, "12"),
                rowText(device, R.id.rv_settings_device_menu, 0, R.id.tv_menu_desc));
    }

    @Test
    public void unitListClosedWithoutAChoiceKeepsTheUnitAndHeaderButtonsLeave() {
        Activity adas = StartApp.Phone.open(new Intent(app, SettingsAdasActivity.class));
        View toggle = row(adas, R.id.rv_settings_adas_menu, 0).findViewById(R.id.toggle_btn_style2);
        toggle.performClick();
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        // Closing the popup without a click must leave both the unit preference and the toggle as
        // they were.
        popup.dismiss();
        ShadowLooper.idleMainLooper();
        assertEquals(0, UnitConverter.getUnitsPreference(app));
        assertFalse(((ToggleButton) row(adas, R.id.rv_settings_adas_menu, 0).findViewById(R.id.toggle_btn_style2)).isChecked());

        // The car button goes back to the live screen, the back button closes the screen.
        Activity settings = StartApp.Phone.open(new Intent(app, SettingsActivity.class));
        // The car button must start LiveAdasActivity with FLAG_ACTIVITY_CLEAR_TOP and finish the
        // settings screen; both are checked below.
        settings.findViewById(R.id.iv_car).performClick();
        Intent live = shadowOf(app).getNextStartedActivity();
        assertEquals(LiveAdasActivity.class.getName(), live.getComponent().getClassName());
        assertTrue((live.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(settings.isFinishing());
        adas.findViewById(R.id.iv_back).performClick();
        assertTrue(adas.isFinishing());
    }
}
