/*
 * Shows the track that a music player reports as playing, with its embedded cover as background,
 * and sends playback commands to players by tap or swipe. A broadcast receiver is registered in
 * onResume and unregistered in onPause. It takes artist and track from each metadata-change
 * broadcast, finds the track's file in the media store by title, and decodes the cover with
 * loadCover. Each received track is written to preferences by savePreviousState, and onCreateView
 * reads it back with restoreLastTrack when music is already active. onStop blanks the saved title,
 * so after a stop nothing is restored until a new broadcast arrives.
 */
package com.landazo.dassistance.fragment;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.landazo.dassistance.LiveAdasActivity;
import com.landazo.dassistance.R;
import com.landazo.dassistance.callback.BackPressHandler;
import com.landazo.dassistance.callback.SwipeGestureHandler;
import com.landazo.dassistance.utility.Preferences;

public class MusicFragment extends Fragment implements View.OnClickListener,BackPressHandler {
    private ImageView musicIcon;
    private ImageView nextButton;
    private ImageView playButton;
    private ImageView prevButton;
    private View rootView;

    private AudioManager audioManager;

    private FrameLayout backgroundLayout;

    /**
     * Cover decoded by the receiver from the most recent lookup that found a file;
     * savePreviousState checks it to decide whether to store the cover path.
     */
    private Bitmap coverArt;
    private String artist;
    private String track;

    private TextView artistText;
    private TextView trackText;

    private boolean isPlaying = false;

    private String firstParam;
    private String secondParam;

    private IntentFilter   intentFilter;
    /**
     * Application context from onCreate; the receiver, preference reads and writes, the media
     * query and the command broadcasts all go through it.
     */
    Context appContext = null;

    /**
     * Registered through Context.registerReceiver without a handler, so onReceive runs on the main
     * thread and can change the views directly.
     */
    private BroadcastReceiver trackReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            Log.v("MusicFragment", intent.getAction() + " / " + intent.getStringExtra("command"));

            // A missing extra gives null, which TextView.setText shows as empty text.
            artist =  intent.getStringExtra("artist");
            track = intent.getStringExtra("track");

            trackText.setText(track);
            artistText.setText(artist);

            Uri mediaUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            String mSelectionClause = MediaStore.Audio.Media.TITLE + " == ?";
            // The title is bound through "?" so quotes in it cannot break the clause; a missing
            // track extra becomes the text "null" through String.valueOf, so the query then looks
            // for a title of "null".
            String[] mSelectionArgs = new String[]{String.valueOf(intent.getStringExtra("track"))};
            String[] mProjection = new String[]{"*"};
            ContentResolver cr = appContext.getContentResolver();

            Cursor trackCover = cr.query(
                    mediaUri,
                    mProjection,
                    mSelectionClause,
                    mSelectionArgs,
                    null);

            String filePath = "";
            // When several files share the title, only the first row is used.
            if (trackCover != null && trackCover.getCount() > 0) {
                trackCover.moveToFirst();
                if (trackCover.getColumnIndex(MediaStore.Audio.Media.TITLE) != -1) {
                    // DATA holds the file's path on disk, which loadCover needs.
                    filePath = trackCover.getString(trackCover.getColumnIndex(MediaStore.Audio.Media.DATA));
                }
            }
            // The cursor is closed whether or not a row matched.
            if (trackCover != null) {
                trackCover.close();
            }

            // Load cover image from path, FilePath required.
            if(filePath.length() > 0)
            {
                coverArt = loadCover(filePath);

                // View.setBackground exists from API 16 on, so on older devices every branch
                // leaves the background as it was.
                if(coverArt != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                {
                    Drawable drawable = new BitmapDrawable(getResources(), coverArt);
                    backgroundLayout.setBackground(drawable);
                }
                else if (coverArt == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                {
                    // The file exists but has no decodable embedded picture, so the default
                    // background replaces any earlier cover.
                    backgroundLayout.setBackgroundResource(R.drawable.bg_main);
                }
            }
            else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            {
                backgroundLayout.setBackgroundResource(R.drawable.bg_main);
            }

            // Runs for every broadcast, including those with no matching file, where filePath is
            // still "".
            savePreviousState(filePath);
        }
    };

    /**
     * Needs appContext from onCreate and both text views from inflation, which is why onCreateView
     * calls it only after finding the views.
     */
    private void applyFonts()
    {
        Typeface regularFont = Typeface.createFromAsset(appContext.getAssets(), "fonts/HYGothic_A1_400.otf");
        Typeface boldFont = Typeface.createFromAsset(appContext.getAssets(), "fonts/HYGothic_A1_800.otf");

        trackText.setTypeface(boldFont);
        artistText.setTypeface(regularFont);
    }

    /**
     * No arguments bundle is set, so the getArguments branch in onCreate is skipped for fragments
     * made here.
     */
    public static MusicFragment newInstance() {
        MusicFragment fragment = new MusicFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("MusicFragment","onCreateView");

        rootView = inflater.inflate(R.layout.fragment_music, container, false);
        // The layout's root is cast to FrameLayout and receives every background change; a layout
        // with another root type would throw ClassCastException here.
        backgroundLayout = (FrameLayout)rootView;

        musicIcon = (ImageView) rootView.findViewById(R.id.imageView_music_icon);
        nextButton = (ImageView) rootView.findViewById(R.id.imageView_next);
        playButton = (ImageView) rootView.findViewById(R.id.imageView_play);
        prevButton = (ImageView) rootView.findViewById(R.id.imageView_pre);
        artistText = (TextView) rootView.findViewById(R.id.textview_artist);
        trackText = (TextView) rootView.findViewById(R.id.textview_track);

        audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);

        musicIcon.setOnClickListener(this);
        prevButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        playButton.setOnClickListener(this);

        // Vertical swipes change the music volume by one step, for example from 5 to 6 on a swipe
        // up, only while music is active; FLAG_SHOW_UI shows the system volume panel.
        rootView.setOnTouchListener(new SwipeGestureHandler(getActivity()) {

            @Override
            public void onSwipeUp() {
                if (audioManager.isMusicActive()) {
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)+1, AudioManager.FLAG_SHOW_UI);
                }
            }

            @Override
            public void onSwipeDown() {
                if (audioManager.isMusicActive()) {
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)-1, AudioManager.FLAG_SHOW_UI);
                }
            }

            @Override
            public void onSwipeLeft() {
                // Goes through onClick so swipes get the same isMusicActive check as the buttons.
                MusicFragment.this.onClick(prevButton);
            }

            @Override
            public void onSwipeRight() {
                MusicFragment.this.onClick(nextButton);
            }
        });

        // Built here and reused by registerReceiver in onResume, which runs after onCreateView, so
        // the filter exists by then.
        intentFilter = createIntentFilter();

        // The saved track is shown only while some player is already active.
        if (audioManager.isMusicActive()) {
            Log.d("MusicFragment","mAudioManager.isMusicActive()");
            restoreLastTrack();
        }

        ImageView iv_map    = (ImageView) rootView.findViewById(R.id.imageView_map);
        ImageView iv_phone  = (ImageView) rootView.findViewById(R.id.imageView_call);
        ImageView iv_home  = (ImageView) rootView.findViewById(R.id.imageView_home);
        ImageView iv_music = (ImageView) rootView.findViewById(R.id.imageView_music);
        ImageView iv_apps  = (ImageView) rootView.findViewById(R.id.imageView_apps);

        // Navigation icons share the host activity's listener; the cast requires the host to be
        // LiveAdasActivity.
        iv_map.setOnClickListener(((LiveAdasActivity)getActivity()).onClickListener);
        iv_phone.setOnClickListener(((LiveAdasActivity)getActivity()).onClickListener);
        iv_home.setOnClickListener(((LiveAdasActivity)getActivity()).onClickListener);
        iv_music.setOnClickListener(((LiveAdasActivity)getActivity()).onClickListener);
        iv_apps.setOnClickListener(((LiveAdasActivity)getActivity()).onClickListener);

        // Marks the music tab as the current one.
        iv_music.setBackgroundResource(R.drawable.menu_music_a);

        applyFonts();

        return rootView;
    }


    @Override
    public void onAttach(Context context) {
        Log.d("MusicFragment","onAttach");
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d("MusicFragment","onCreate");
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            firstParam = getArguments().getString("param1");
            secondParam = getArguments().getString("param2");
        }
        // The fragment is attached during onCreate, so getActivity returns the host here.
        appContext = getActivity().getApplicationContext();
    }

    /**
     * Must be paired with the unregister in onPause; unregistering a receiver that is not
     * registered throws IllegalArgumentException.
     */
    public void registerReceiver()
    {
        appContext.registerReceiver(trackReceiver, intentFilter);
    }

    /**
     * One filter for the metadata-change actions of many players; the receiver treats every action
     * alike and only logs which one fired.
     */
    public IntentFilter createIntentFilter()
    {
        IntentFilter iF = new IntentFilter();

        iF.addAction("com.android.music.metachanged");
        iF.addAction("com.htc.music.metachanged");
        iF.addAction("fm.last.android.metachanged");
        iF.addAction("com.sec.android.app.music.metachanged");
        iF.addAction("com.nullsoft.winamp.metachanged");
        iF.addAction("com.amazon.mp3.metachanged");
        iF.addAction("com.miui.player.metachanged");
        iF.addAction("com.real.IMP.metachanged");
        iF.addAction("com.sonyericsson.music.metachanged");
        iF.addAction("com.rdio.android.metachanged");
        iF.addAction("com.samsung.sec.android.MusicPlayer.metachanged");
        iF.addAction("com.andrew.apollo.metachanged");

        return iF;
    }

    /**
     * savedTrack holds the saved track title, and it decides whether anything is restored. onStop
     * blanks "pre_track", so only a track received since the last stop comes back.
     */
    public void restoreLastTrack() {
        String savedTrack = Preferences.getPreference(appContext, "pre_track", "");
        String savedCoverPath = Preferences.getPreference(appContext, "pre_cover_filepath", "");
        if (savedTrack.length() > 0) {
            String artist = Preferences.getPreference(getActivity(), "pre_artist", "");
            artistText.setText(artist);
            trackText.setText(savedTrack);
            // The cover is loaded only when both a path and the image flag were saved; otherwise
            // the default background is shown.
            if (savedCoverPath.length() > 0 && Preferences.getPreference(appContext, "pre_have_image", false)) {
                Bitmap cover = loadCover(savedCoverPath);
                Drawable drawable = new BitmapDrawable(getResources(), cover);
                backgroundLayout.setBackground(drawable);
            }
            else {
                backgroundLayout.setBackgroundResource(R.drawable.bg_main);
            }
        }
    }

    /**
     * The cover keys are written when coverArt is non-null and cleared otherwise, so an older
     * cover is not restored for a track without one.
     */
    public void savePreviousState(String filepath)
    {
        Preferences.putPreference(appContext, "pre_artist", artist);
        Preferences.putPreference(appContext, "pre_track", track);
        if (coverArt != null) {
            // Stores the same path the cover was decoded from, so restoreLastTrack reloads it from
            // that file.
            Preferences.putPreference(appContext, "pre_cover_filepath", filepath);
            Preferences.putPreference(appContext, "pre_have_image", true);
        } else {
            Preferences.putPreference(appContext, "pre_cover_filepath", "");
            Preferences.putPreference(appContext, "pre_have_image", false);
        }
    }

    /**
     * getEmbeddedPicture returns null when the file has no picture, so art.length throws, the
     * catch absorbs it and null is returned; decodeByteArray also returns null for bytes it cannot
     * decode.
     */
    Bitmap loadCover(String filepath)
    {
        Log.v("MusicFragment", "filepath: " + filepath);
        Bitmap bitmap = null;
        MediaMetadataRetriever mData = new MediaMetadataRetriever();
        try {
            mData.setDataSource(filepath);
            byte[] art = mData.getEmbeddedPicture();
            bitmap = BitmapFactory.decodeByteArray(art, 0, art.length);
        }
        catch (Exception e)
        {
            // No cover available, null is returned
        }
        finally
        {
            try {
                // Release is always attempted so the retriever's native resources are freed, and a
                // failure there is ignored.
                mData.release();
            } catch (Exception e) {
            }
        }

        return bitmap;
    }

    /**
     * Returns false, leaving the back press unhandled by this fragment.
     */
    @Override
    public boolean onBackPressed() {
        Log.v("MusicFragment","onBackPressed ");
        return false;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.d("MusicFragment", "onActivityCreated");
    }

    @Override
    public void onStart()
    {
        super.onStart();
        Log.d("MusicFragment","onStart");
    }

    @Override
    public void onStop()
    {
        Log.d("MusicFragment","onStop");
        // Blanked before super.onStop; restoreLastTrack tests this key first, so the saved artist
        // and cover stay unused until a new track is received.
        Preferences.putPreference(appContext, "pre_track", "");
        super.onStop();
    }

    @Override
    public void onClick(View v) {
        // Every player command is this broadcast with a "command" extra; only the music icon takes
        // a different path and opens the default music player activity.
        Intent intent = new Intent("com.android.music.musicservicecommand");
        int i = v.getId();
        if (i == R.id.imageView_music_icon) {
            Intent playerActivity = new Intent(MediaStore.INTENT_ACTION_MUSIC_PLAYER);

            startActivity(playerActivity);
        } else if (i == R.id.imageView_pre) {
            // Previous and next are sent only while music is active; otherwise the tap does
            // nothing.
            if (audioManager.isMusicActive()) {
                intent.putExtra("command", "previous");
                appContext.sendBroadcast(intent);
            }

        } else if(i == R.id.imageView_play) {
            // The icon reflects the state before the tap: an active player gets "pause" and the
            // play icon, an idle one gets "togglepause" and the stop icon.
            if (audioManager.isMusicActive()) {
                playButton.setImageResource(R.drawable.music_bt_play);
                intent.putExtra("command", "pause");
            } else {
                intent.putExtra("command", "togglepause");
                playButton.setImageResource(R.drawable.music_bt_stop);
            }
            appContext.sendBroadcast(intent);
        } else if(i == R.id.imageView_next) {
            if (audioManager.isMusicActive()) {
                intent.putExtra("command", "next");
                appContext.sendBroadcast(intent);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("MusicFragment", "onResume");
        // Registering here and unregistering in onPause means track updates arrive only while the
        // fragment is resumed.
        registerReceiver();
        if (audioManager.isMusicActive()) {
            isPlaying = true;
            playButton.setImageResource(R.drawable.music_bt_stop);
        }
    }

    @Override
    public void onPause() {
        Log.d("MusicFragment", "onPause");
        super.onPause();
        appContext.unregisterReceiver(trackReceiver);

    }
}
