/*
 * Binds a SeekBar to the device's music stream volume. The constructor loads the stream's maximum
 * and current volume into the bar and only then registers itself as the bar's change listener.
 * Each later progress change writes the new volume to the stream and notifies the registered
 * listeners in the order they were added.
 */
package com.landazo.dassistance.utility;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.widget.ImageView;
import android.widget.SeekBar;

import java.util.ArrayList;

public class VolumeController implements SeekBar.OnSeekBarChangeListener {

    private final Context context;
    private final Handler handler;
    private final AudioManager audioManager;
    private final SeekBar volumeBar;
    private final ImageView volumeIcon;
    private final int minVolume;
    private final int maxVolume;
    private final int currentVolume;

    private ArrayList<OnVolumeChangedListener> listeners = new ArrayList<>();
    public VolumeController(Context context, ImageView volumeIcon, SeekBar volumeBar) {
        this.context = context;
        this.volumeIcon = volumeIcon;
        this.volumeBar = volumeBar;
        handler = new Handler();

        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        minVolume = 0;
        maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        // The max is set before the progress so the current volume is not clamped against the
        // bar's previous maximum.
        this.volumeBar.setMax(maxVolume);
        this.volumeBar.setProgress(currentVolume);
        // The listener is attached after the initial setProgress, so syncing the bar does not
        // write the volume back.
        this.volumeBar.setOnSeekBarChangeListener(this);

        updateMuteIcon(currentVolume == 0);
    }

    private void updateMuteIcon(boolean mute) {
    }

    public void clearListeners() {
        this.listeners.clear();
    }

    public void addListener(OnVolumeChangedListener listener) {
        this.listeners.add(listener);
    }


    public interface OnVolumeChangedListener {
        void onVolumeChanged();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Flags of 0 set the volume without showing the system volume UI. This also runs for
        // programmatic changes, since fromUser is not checked.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
        updateMuteIcon(progress == 0);

        // A listener added twice is called twice; listeners are removed only all at once, through
        // clearListeners.
        for(OnVolumeChangedListener listener : this.listeners) {
            listener.onVolumeChanged();
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }


}
