/*
 * Drives the live driving screen's bottom-bar tabs (calls, voice dial, music, quick apps and the
 * navigation picker) under Robolectric the way a user would: open the activity, tap views, idle
 * the main looper, then check started intents, broadcasts, system settings and preferences. Each
 * test gets a fresh application in setUp, seeds contacts through a registered ContactsProvider,
 * and opens LiveAdasActivity through StartApp.Phone. Started activities are read one at a time
 * from the application shadow. nextStarted sets system permission requests aside in the
 * permissionDialog field, so answerPermission can later hand a granted or denied result back to
 * the activity. Every interaction helper idles the main looper afterwards, so posted work and
 * broadcasts have run before assertions read the screen.
 */
package com.landazo.dassistance;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.speech.SpeechRecognizer;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.landazo.dassistance.phone.ContactsProvider;
import com.landazo.dassistance.utility.CommonUtils;
import com.landazo.dassistance.utility.VolumeDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The live screen's bottom-bar tabs, run from LiveAdasActivity as a user runs them. */
@RunWith(RobolectricTestRunner.class)
public class LiveTabsTest {
    /**
     * Replaced in every setUp by Singletons.fresh. Every content resolver, package manager, shadow
     * and preference lookup in these tests goes through it.
     */
    private Application app;
    /**
     * Set only by openLive. texts, type, answerPermission and the click targets all read it, so
     * openLive must run before them.
     */
    private LiveAdasActivity live;
    /**
     * The last permission request skipped by nextStarted. answerPermission consumes it and resets
     * it to null; a second request queued before an answer replaces the first.
     */
    private Intent permissionDialog;

    @Before
    public void setUp() throws Exception {
        app = (Application) Singletons.fresh();
        StartApp.Phone.prepare(app);
        // Calibration has been done once, so the live screen opens straight away.
        CommonUtils.putPreference(app, "first.live.run", true);
        // Registers ContactsProvider under the contacts authority, so rows inserted by contact()
        // and the call tab's queries both reach the same provider.
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
    }

    /**
     * Inserts one phone row. starred is 1 or 0, and timesContacted is the count the call tab's
     * favourite and recent lists are checked against, e.g. Ann 1/20, Bob 0/12, Carl 0/3 in the
     * first calls test.
     */
    private void contact(String name, String number, int starred, int timesContacted) {
        ContentValues values = new ContentValues();
        values.put(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, name);
        values.put(ContactsContract.CommonDataKinds.Phone.NUMBER, number);
        values.put(ContactsContract.CommonDataKinds.Phone.STARRED, starred);
        values.put(ContactsContract.CommonDataKinds.Phone.TIMES_CONTACTED, timesContacted);
        app.getContentResolver().insert(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, values);
    }

    private void openLive() {
        live = (LiveAdasActivity) StartApp.Phone.open(new Intent(app, LiveAdasActivity.class));
        // peek leaves the queue as it is; this only proves that opening the live screen started no
        // other screen.
        assertNull(shadowOf(app).peekNextStartedActivity());
    }

    /**
     * Clicks by id and then idles, so handlers the click posts run before the caller asserts. An
     * id missing from the layout throws a NullPointerException here.
     */
    private void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    private static void idle() {
        // Runs every task already due on the main looper without moving the clock forward; delayed
        // tasks stay queued.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> texts() {
        // Tests check membership and counts in this list, never its order.
        return StartApp.Phone.texts(live);
    }

    /** The next screen started; the system's permission dialog is kept for answerPermission. */
    private Intent nextStarted() {
        // Skips every permission request at the head of the queue, keeping the last one, and
        // returns the first other intent, or null once the queue is empty. Example: a queue of
        // [CALL_PHONE request, ACTION_CALL] returns the call and leaves the request in
        // permissionDialog.
        Intent next;
        while ((next = shadowOf(app).getNextStartedActivity()) != null
                && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.getAction())) {
            permissionDialog = next;
        }
        return next;
    }

    /** The phone app was started to call this number straight away. */
    private void assertCall(String number) {
        // Reads past any permission request, so a call placed right after a grant is still found.
        Intent call = nextStarted();
        assertNotNull("no call placed", call);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The number is compared as stored, dashes kept: 555-1234 must arrive as tel:555-1234.
        assertEquals("tel:" + number, call.getDataString());
    }

    /**
     * Replaces the whole query, so type("") clears the filter. setText fires text watchers at
     * once, and idle runs whatever they post.
     */
    private void type(String text) {
        ((EditText) live.findViewById(R.id.edittext_query)).setText(text);
        idle();
    }

    /** A tap on one view of a RecyclerView row. */
    private void tapRow(RecyclerView list, int position, int id) {
        // getChildAt counts laid-out children, not adapter positions, so position matches the row
        // only while the list sits at its top, as the short lists here do.
        list.getChildAt(position).findViewById(id).performClick();
        idle();
    }

    /** A finger tap in the middle of a RecyclerView row, as RecyclerItemClickListener reads it. */
    private void touchRow(RecyclerView list, int position) {
        // Scrolling first makes sure a bound holder exists; findViewHolderForAdapterPosition
        // returns null for a row that is not laid out.
        list.scrollToPosition(position);
        // a moment between taps, or the second reads as a double tap
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        // The events are dispatched to the list, so coordinates are in its space: the row's left
        // and top plus half its size is its centre, e.g. a row at top 200 with height 100 gets y
        // 250.
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // Down and up at one point 50 ms apart read as a single tap, not as a long press or a
        // scroll.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /** A quick finger stroke over the view, as a GestureDetector reads a fling. */
    private void swipe(View view, float dx, float dy) {
        // Down, a move half way, then up, 20 ms apart. A 400-pixel stroke in 40 ms is about 10000
        // px/s, a fling rather than a drag. All strokes start at 300, 300.
        long now = SystemClock.uptimeMillis();
        float x = 300, y = 300;
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_MOVE, x + dx / 2, y + dy / 2, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 40, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        idle();
    }

    // ---------------------------------------------------------------- calls

    @Test
    public void callTabListsFavouritesAndRecentsSearchesAndDials() {
        contact("Ann Lee", "555-1234", 1, 20);
        contact("Bob Stone", "555-9876", 0, 12);
        contact("Carl Dunn", "777-0000", 0, 3);
        openLive();

        click(live, R.id.imageView_call);
        List<String> shown = texts();
        // Ann is both starred and the most contacted, so she could fall into favourites and
        // recents alike; she must be shown exactly once. The shown list is the failure message, so
        // a failure prints what was on screen.
        assertEquals(shown.toString(), 1, Collections.frequency(shown, "Ann Lee"));
        assertTrue(shown.contains("Bob Stone"));
        // Carl, with the fewest contacts and no star, is left out of the initial lists.
        assertFalse(shown.contains("Carl Dunn"));

        // The query matches names regardless of case: "carl" finds Carl Dunn and hides Ann.
        type("carl");
        assertTrue(texts().contains("Carl Dunn"));
        assertFalse(texts().contains("Ann Lee"));
        // A digit query is expected to match the number with its dash skipped: 7770 finds
        // 777-0000.
        type("7770");
        assertTrue(texts().contains("Carl Dunn"));
        // Carl is the only match, so he is row 0.
        tapRow((RecyclerView) live.findViewById(R.id.recycleview), 0, R.id.lay_name_num);
        assertCall("777-0000");

        type("");
        click(live, R.id.imageView_dialpad);
        assertEquals(View.VISIBLE, live.findViewById(R.id.keyboard_view).getVisibility());
        // Keys 0, 1, 0, 9 and then delete leave 010, the number the call must carry.
        for (int key : new int[]{R.id.custom_key_0, R.id.custom_key_1, R.id.custom_key_0, R.id.custom_key_9, R.id.custom_key_del}) {
            click(live, key);
        }
        click(live, R.id.custom_key_call);
        assertCall("010");
    }

    @Test
    public void callPermissionIsAskedAndTheCallPlacedOnceGranted() {
        contact("Ann Lee", "555-1234", 1, 0);
        // CALL_PHONE is refused from the start, so every call path has to ask for it first.
        shadowOf(app).denyPermissions(Manifest.permission.CALL_PHONE);
        openLive();
        click(live, R.id.imageView_call);

        // a contact tap: refused, then allowed
        tapRow((RecyclerView) live.findViewById(R.id.recycleview), 0, R.id.lay_name_num);
        // A refused answer must start nothing.
        answerPermission(PackageManager.PERMISSION_DENIED, Manifest.permission.CALL_PHONE);
        assertNull(nextStarted());
        // The permission is still denied, so the second tap asks again, and this time the grant
        // lets the call through.
        tapRow((RecyclerView) live.findViewById(R.id.recycleview), 0, R.id.lay_name_num);
        answerPermission(PackageManager.PERMISSION_GRANTED, Manifest.permission.CALL_PHONE);
        assertCall("555-1234");

        // the dial pad
        shadowOf(app).denyPermissions(Manifest.permission.CALL_PHONE);
        // The permission was revoked again after the grant, so the dial pad's call key has to ask
        // on its own; the single key 7 gives the number 7.
        click(live, R.id.imageView_dialpad);
        click(live, R.id.custom_key_7);
        click(live, R.id.custom_key_call);
        answerPermission(PackageManager.PERMISSION_GRANTED, Manifest.permission.CALL_PHONE);
        assertCall("7");
    }

    /** The system's permission dialog: the user answers it and it hands its result back. */
    private void answerPermission(int result, String... permissions) {
        // The request must be the only thing pending; nothing may have been started alongside it.
        assertNull(nextStarted());
        assertNotNull("no permission asked", permissionDialog);
        String[] names = permissionDialog.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        // The requested names must equal the expected ones in the same order.
        assertEquals(Arrays.asList(permissions), Arrays.asList(names));
        int[] results = new int[names.length];
        Arrays.fill(results, result);
        // Grants are written to the shadow before the result is delivered, so code that checks the
        // permission again sees it. A denial leaves the earlier deny in place.
        if (result == PackageManager.PERMISSION_GRANTED) {
            shadowOf(app).grantPermissions(names);
        }
        // The reply has the shape the platform sends for a permission request: the names and one
        // result per name, all set to the same value.
        Intent answer = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        // receiveResult matches this intent to the activity's pending request and delivers the
        // reply to it.
        shadowOf(live).receiveResult(permissionDialog, Activity.RESULT_OK, answer);
        // Cleared, so the same request cannot be answered twice and a later
        // assertNull(permissionDialog) means no new request was made.
        permissionDialog = null;
        idle();
    }

    @Test
    public void contactsPermissionIsAskedBeforeTheListLoads() {
        contact("Ann Lee", "555-1234", 1, 0);
        shadowOf(app).denyPermissions(Manifest.permission.READ_CONTACTS);
        openLive();
        click(live, R.id.imageView_call);
        // With READ_CONTACTS denied the list stays empty; once access is granted, the contacts
        // must load without another tap.
        assertFalse(texts().contains("Ann Lee"));
        answerPermission(PackageManager.PERMISSION_GRANTED, Manifest.permission.READ_CONTACTS);
        assertTrue(texts().contains("Ann Lee"));
    }

    @Test
    public void dialPadPlacesNoEmptyCallAndClosesOnCancelOrBack() {
        openLive();
        click(live, R.id.imageView_call);
        View pad = live.findViewById(R.id.keyboard_view);
        click(live, R.id.imageView_dialpad);
        // Delete on an empty pad followed by call must start nothing.
        click(live, R.id.custom_key_del);
        click(live, R.id.custom_key_call);
        assertNull(nextStarted());
        click(live, R.id.custom_key_cancel);
        assertEquals(View.GONE, pad.getVisibility());

        click(live, R.id.imageView_dialpad);
        // Back closes the pad rather than the activity: the same pad view stays in place and the
        // activity is not finishing.
        live.onBackPressed();
        idle();
        assertEquals(View.GONE, pad.getVisibility());
        assertSame(pad, live.findViewById(R.id.keyboard_view));
        assertFalse(live.isFinishing());
    }

    // ---------------------------------------------------------------- voice dial

    private ShadowSpeechRecognizer listen() {
        // Each press makes a recognizer. The latest one is taken, and it must already hold an
        // intent, which means listening was started.
        click(live, R.id.call_recog_bt);
        ShadowSpeechRecognizer recognizer = Shadow.extract(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        assertNotNull(recognizer.getLastRecognizerIntent());
        return recognizer;
    }

    /**
     * Candidates are given in recognizer order. speak presses the button first, so every call
     * opens a new listening session.
     */
    private void speak(String... phrases) {
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(phrases)));
        listen().triggerOnResults(results);
        idle();
    }

    private String recognised() {
        return ((TextView) live.findViewById(R.id.recog_result)).getText().toString();
    }

    @Test
    public void voiceDialMatchesTheSpokenNameAndCallsIt() {
        contact("Ann Lee", "555-1234", 1, 0);
        contact("Bob Stone", "555-9876", 0, 0);
        openLive();
        click(live, R.id.imageView_call);
        click(live, R.id.imageView_mike);

        // Only the second candidate names a contact; it gives one list entry and shows Ann's
        // number.
        speak("and lee", "ann lee");
        assertEquals(live.getString(R.string.recog_result), recognised());
        ListView list = (ListView) live.findViewById(R.id.recoged_list);
        assertEquals(1, list.getAdapter().getCount());
        assertTrue(texts().contains("555-1234"));
        // performItemClick with the adapter's own row view fires the list's item listener as a
        // touch would.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        assertCall("555-1234");

        // A phrase that matches no contact empties the list and shows the not-found text.
        speak("nobody");
        assertEquals(live.getString(R.string.recog_not_found), recognised());
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void voiceButtonListensAgainAfterNoMatchAndBackReturnsToCalls() {
        contact("Ann Lee", "555-1234", 1, 0);
        openLive();
        click(live, R.id.imageView_call);
        click(live, R.id.imageView_mike);
        ImageView button = (ImageView) live.findViewById(R.id.call_recog_bt);

        // After ERROR_NO_MATCH the button drawable is back at level 0, as after a stop, and the
        // next press still listens and matches.
        listen().triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        idle();
        assertEquals(0, button.getDrawable().getLevel());
        speak("ann lee");
        assertEquals(1, ((ListView) live.findViewById(R.id.recoged_list)).getAdapter().getCount());

        // A press while idle sets level 1; a second press sets 0 again, and stopping drops the
        // result list's adapter to null.
        click(live, R.id.call_recog_bt);
        assertEquals(1, button.getDrawable().getLevel());
        click(live, R.id.call_recog_bt);
        assertEquals(0, button.getDrawable().getLevel());
        assertNull(((ListView) live.findViewById(R.id.recoged_list)).getAdapter());

        // Back while listening stops it: the audio focus is given back and the recognizer let go.
        ShadowSpeechRecognizer listening = listen();
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        audio.abandonAudioFocus(null);                                      // forgets the earlier stops' abandons
        live.onBackPressed();
        idle();
        // The listener that last requested audio focus must be the one last abandoned, so Back
        // gave up this session's focus.
        assertSame(shadowOf(audio).getLastAudioFocusRequest().listener, shadowOf(audio).getLastAbandonedAudioFocusListener());
        assertTrue(listening.isDestroyed());
        // Back returns to the call list: the query box is there again and the contacts are shown.
        assertNotNull(live.findViewById(R.id.edittext_query));
        assertTrue(texts().contains("Ann Lee"));
    }

    // ---------------------------------------------------------------- music

    private List<String> commands() {
        // Keeps only the music service command broadcasts, in the order sent, and returns their
        // command extras; every other broadcast is skipped.
        List<String> commands = new ArrayList<>();
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if ("com.android.music.musicservicecommand".equals(sent.getAction())) {
                commands.add(sent.getStringExtra("command"));
            }
        }
        return commands;
    }

    private View screen() {
        // Swipes are dispatched to the container's first child, the view the current tab puts
        // there.
        return ((ViewGroup) live.findViewById(R.id.container)).getChildAt(0);
    }

    @Test
    public void musicTabShowsNowPlayingAndDrivesThePlayer() {
        openLive();
        click(live, R.id.imageView_music);
        // Now playing is filled from a metachanged broadcast's artist and track extras. This test
        // uses the vendor-prefixed action; the next one uses com.android.music.
        app.sendBroadcast(new Intent("com.sec.android.app.music.metachanged").putExtra("artist", "Nina").putExtra("track", "Blue"));
        idle();
        assertTrue(texts().containsAll(Arrays.asList("Nina", "Blue")));

        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // With music marked active, play sends pause, while next and previous send their own
        // commands.
        shadowOf(audio).setIsMusicActive(true);
        click(live, R.id.imageView_next);
        click(live, R.id.imageView_pre);
        click(live, R.id.imageView_play);
        assertEquals(Arrays.asList("next", "previous", "pause"), commands());

        // A swipe up raises STREAM_MUSIC by exactly one step and a swipe down lowers it by one,
        // e.g. 5 to 6 and back to 5.
        int volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        swipe(screen(), 0, -400);
        assertEquals(volume + 1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        swipe(screen(), 0, 400);
        assertEquals(volume, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // A fling to the right sends next and one to the left sends previous; both are added after
        // the three button commands.
        swipe(screen(), 400, 0);
        swipe(screen(), -400, 0);
        assertEquals(Arrays.asList("next", "previous", "pause", "next", "previous"), commands());
    }

    @Test
    public void idlePlayerIsOnlyStartedAndATrackWithoutArtDropsTheOldCover() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Cover state saved for an earlier track. commit writes at once, so the activity can read
        // it when it opens.
        prefs.edit().putString("pre_cover_filepath", "/sdcard/Music/old.mp3").putBoolean("pre_have_image", true).commit();
        openLive();
        click(live, R.id.imageView_music);
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        int volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);

        // With nothing playing, next, previous, a volume swipe and a sideways swipe all do
        // nothing. Only play sends a command, togglepause, and the volume is unchanged.
        click(live, R.id.imageView_next);
        click(live, R.id.imageView_pre);
        swipe(screen(), 0, -400);
        swipe(screen(), -400, 0);
        click(live, R.id.imageView_play);
        assertEquals(Arrays.asList("togglepause"), commands());
        assertEquals(volume, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // A new track with no art replaces pre_track and drops the saved cover: the path and the
        // image flag are both reset.
        app.sendBroadcast(new Intent("com.android.music.metachanged").putExtra("artist", "Nina").putExtra("track", "No Art"));
        idle();
        assertEquals("No Art", prefs.getString("pre_track", null));
        assertEquals("", prefs.getString("pre_cover_filepath", null));
        assertFalse(prefs.getBoolean("pre_have_image", true));
    }

    // ---------------------------------------------------------------- quick apps

    private int setting(String name) {
        // Returns -1 when the setting is absent, so a setting that was never written matches none
        // of the expected values.
        return Settings.System.getInt(app.getContentResolver(), name, -1);
    }

    /** The brightness writes run on a background thread. */
    private void waitForSetting(String name, int value) throws Exception {
        // Polls up to 100 times, 10 ms apart (about a second), idling on each pass so work posted
        // back to the main thread runs. If the write never lands, the final assertion fails with
        // the last value read.
        for (int i = 0; i < 100 && setting(name) != value; i++) {
            Thread.sleep(10);
            idle();
        }
        assertEquals(value, setting(name));
    }

    @Test
    public void quickAppsToggleSettingsAndOpenTheirScreens() throws Exception {
        openLive();
        click(live, R.id.imageView_apps);

        BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
        // The first tap must turn the adapter off, so it starts enabled; the second tap turns it
        // back on.
        click(live, R.id.imageview_bt);
        assertFalse(bluetooth.isEnabled());
        click(live, R.id.imageview_bt);
        assertTrue(bluetooth.isEnabled());

        // With auto-rotate on, one tap must set it to 0.
        Settings.System.putInt(app.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
        click(live, R.id.imageview_rotate);
        assertEquals(0, setting(Settings.System.ACCELEROMETER_ROTATION));

        // From automatic mode at 200, one tap switches to manual mode at 59. The write is
        // asynchronous, hence the wait.
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 200);
        click(live, R.id.imageview_brightness);
        waitForSetting(Settings.System.SCREEN_BRIGHTNESS, 59);
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL, setting(Settings.System.SCREEN_BRIGHTNESS_MODE));

        // The volume button shows a VolumeDialog whose seek bar sets STREAM_MUSIC directly:
        // progress 3 gives volume 3.
        click(live, R.id.imageview_vol);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof VolumeDialog && dialog.isShowing());
        ((SeekBar) dialog.findViewById(R.id.volume_seekbar)).setProgress(3);
        assertEquals(3, ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_MUSIC));
        dialog.dismiss();
        idle();

        // Menu rows by position: 0 opens the calendar at a time URI, 1 AppsMainActivity, 2
        // calibration and 3 the OBD check (both flagged FROM_SETTINGS), and 4 an exit dialog.
        RecyclerView menu = (RecyclerView) live.findViewById(R.id.recyclerview);
        touchRow(menu, 0);
        Intent calendar = nextStarted();
        assertEquals(Intent.ACTION_VIEW, calendar.getAction());
        assertTrue(calendar.getDataString(), calendar.getDataString().startsWith("content://com.android.calendar/time/"));
        touchRow(menu, 1);
        assertEquals(AppsMainActivity.class.getName(), nextStarted().getComponent().getClassName());
        touchRow(menu, 2);
        Intent calibration = nextStarted();
        assertEquals(CalibrationActivity.class.getName(), calibration.getComponent().getClassName());
        assertTrue(calibration.getBooleanExtra("FROM_SETTINGS", false));
        touchRow(menu, 3);
        Intent check = nextStarted();
        assertEquals(OBDVerificationActivity.class.getName(), check.getComponent().getClassName());
        assertTrue(check.getBooleanExtra("FROM_SETTINGS", false));

        touchRow(menu, 4);
        Dialog exit = ShadowDialog.getLatestDialog();
        assertTrue(exit.isShowing());
        // Confirming the exit dialog finishes the live activity.
        exit.findViewById(R.id.btnYes).performClick();
        idle();
        assertTrue(live.isFinishing());
    }

    @Test
    public void brightnessCyclesThroughItsStepsOnceSystemSettingsMayBeWritten() throws Exception {
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // WRITE_SETTINGS is refused through app ops, so the first tap must open the system screen
        // for this package instead of writing; brightness stays at 30.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 30);
        openLive();
        click(live, R.id.imageView_apps);

        click(live, R.id.imageview_brightness);
        Intent ask = nextStarted();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, ask.getAction());
        assertEquals("package:" + app.getPackageName(), ask.getDataString());
        assertEquals(30, setting(Settings.System.SCREEN_BRIGHTNESS));

        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // Once allowed, taps from manual 30 step the brightness through 108, 182 and 255. The next
        // tap switches to automatic and restores 30, and the one after returns to manual at 59,
        // the value the automatic case above also lands on.
        for (int level : new int[]{108, 182, 255}) {
            click(live, R.id.imageview_brightness);
            waitForSetting(Settings.System.SCREEN_BRIGHTNESS, level);
        }
        click(live, R.id.imageview_brightness);
        waitForSetting(Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
        waitForSetting(Settings.System.SCREEN_BRIGHTNESS, 30);
        click(live, R.id.imageview_brightness);
        waitForSetting(Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
        waitForSetting(Settings.System.SCREEN_BRIGHTNESS, 59);
    }

    @Test
    public void bluetoothPermissionIsAskedOnlyWhenTheToggleIsTapped() {
        // Both Bluetooth permissions are denied; opening the apps tab, leaving it and opening it
        // again must ask for nothing.
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN);
        openLive();
        click(live, R.id.imageView_apps);
        click(live, R.id.imageView_home);
        click(live, R.id.imageView_apps);
        assertNull(nextStarted());
        assertNull(permissionDialog);

        // The first tap leaves the adapter enabled and asks for both permissions together. After
        // the grant, the next tap turns it off.
        click(live, R.id.imageview_bt);
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        answerPermission(PackageManager.PERMISSION_GRANTED, Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN);
        click(live, R.id.imageview_bt);
        assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled());
    }

    // ---------------------------------------------------------------- navigation

    private void installNavigationApp(String packageName, String label) {
        // Registers a package with one exported activity that answers both launcher and geo: view
        // intents, so it counts as an installed app and as a map handler. label is the name the
        // picker shows.
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        ActivityInfo activity = new ActivityInfo();
        activity.packageName = packageName;
        activity.name = packageName + ".MapActivity";
        activity.nonLocalizedLabel = label;
        activity.applicationInfo = info.applicationInfo;
        activity.exported = true;
        shadowOf(app.getPackageManager()).installPackage(info);
        shadowOf(app.getPackageManager()).addOrUpdateActivity(activity);
        ComponentName component = new ComponentName(packageName, activity.name);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        IntentFilter geo = new IntentFilter(Intent.ACTION_VIEW);
        geo.addCategory(Intent.CATEGORY_DEFAULT);
        geo.addDataScheme("geo");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(component, launcher);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(component, geo);
    }

    private void driveTo(double latitude, double longitude) {
        // Feeds a GPS fix through the location manager's shadow; the map intent later carries
        // these coordinates.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(latitude);
        here.setLongitude(longitude);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        idle();
    }

    /** The apps tab's "ADAS menu" opens AppsMainActivity; its navigation row opens the picker. */
    private Activity openPicker() {
        click(live, R.id.imageView_apps);
        touchRow((RecyclerView) live.findViewById(R.id.recyclerview), 1);
        // The intent for AppsMainActivity is opened as a real activity so its own menu can be
        // touched. Row 2 of that menu shows the picker popup.
        Activity apps = StartApp.Phone.open(nextStarted());
        touchRow((RecyclerView) apps.findViewById(R.id.rv_adas_menu), 2);
        return apps;
    }

    private String savedNavigation() {
        // Null when no navigation app has been saved.
        return PreferenceManager.getDefaultSharedPreferences(app).getString("SharPrefKey.user.navigation", null);
    }

    @Test
    public void mapButtonOpensTheNavigationAppChosenInThePicker() {
        installNavigationApp("com.example.navi", "Example Navi");
        installNavigationApp("com.example.drive", "Drive Along");
        openLive();
        driveTo(37.5, 127.25);

        Activity apps = openPicker();
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        ListView picker = (ListView) popup.getContentView().findViewById(R.id.popup_navi_list);
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < picker.getAdapter().getCount(); i++) {
            labels.add(((TextView) picker.getAdapter().getView(i, null, picker).findViewById(R.id.txtv_navi_name)).getText().toString());
        }
        // The labels come out as Drive Along then Example Navi, the reverse of install order.
        assertEquals(Arrays.asList("Drive Along", "Example Navi"), labels);
        // Position 1 picks Example Navi. The popup closes, the package is saved and the apps
        // screen shows its label.
        picker.performItemClick(null, 1, 1);
        idle();
        assertFalse(popup.isShowing());
        assertEquals("com.example.navi", savedNavigation());
        assertTrue(StartApp.Phone.texts(apps).contains("Example Navi"));

        click(live, R.id.imageView_map);
        Intent map = nextStarted();
        assertEquals("com.example.navi", map.getPackage());
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        // The geo URI joins latitude and longitude with a comma and a space: 37.5 and 127.25 give
        // geo:37.5, 127.25.
        assertEquals("geo:37.5, 127.25", map.getDataString());
    }

    @Test
    public void aMissingChoiceFallsBackToGoogleMapsAndWithoutItTheUserIsAsked() {
        // A saved package that is not installed; opening the picker must replace it with the maps
        // package, which is installed.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("SharPrefKey.user.navigation", "com.removed.navi").commit();
        installNavigationApp("com.google.android.apps.maps", "Maps");
        installNavigationApp("com.example.drive", "Drive Along");
        openLive();

        Activity apps = openPicker();
        assertEquals("com.google.android.apps.maps", savedNavigation());
        assertTrue(StartApp.Phone.texts(apps).contains("Maps"));
        click(live, R.id.imageView_map);
        Intent map = nextStarted();
        assertEquals("com.google.android.apps.maps", map.getPackage());
        // No location fix was simulated in this test, so the coordinates come out as 0.0, 0.0.
        assertEquals("geo:0.0, 0.0", map.getDataString());

        // With the maps package removed, checkActivities makes startActivity throw for an intent
        // no activity can handle. The map button must then start nothing and show the
        // select-navigation toast.
        shadowOf(app.getPackageManager()).removePackage("com.google.android.apps.maps");
        shadowOf(app).checkActivities(true);
        click(live, R.id.imageView_map);
        assertNull(nextStarted());
        assertEquals(live.getString(R.string.select_navigation_app), ShadowToast.getTextOfLatestToast());
    }
}
