/*
 * Dialog that shows a media volume slider near the top of the screen and closes itself after a
 * period without changes. onCreate styles the window and content. onStart builds a fresh
 * VolumeController for the slider and arms a 4-second auto-dismiss, and each volume change rearms
 * it for 2 seconds through the listener callback. onStop drops the listeners and cancels the
 * pending dismiss, so a stopped dialog leaves no posted callback behind.
 */
package com.landazo.dassistance.utility;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.landazo.dassistance.R;

public class VolumeDialog extends Dialog implements VolumeController.OnVolumeChangedListener {

    private VolumeController volumeController;
    private final int showDurationMs;
    private final int dismissDelayMs;

    private Context context;
    private Typeface typeface;

    /**
     * This Handler is bound to the constructing thread's looper, which is where dismissRunnable
     * runs.
     */
    protected Handler handler = new Handler();


    public VolumeDialog(Context context, int themeResId) {
        super(context, themeResId);
        this.context = context;
        showDurationMs = 4*1000;
        dismissDelayMs = 2*1000;
    }

    private final Runnable dismissRunnable = new Runnable() {
        @Override
        public void run() {
            // The isShowing check skips dismissing a dialog that was already closed before the
            // delay ran out.
            if (isShowing()) {
                dismiss();
            }
        }
    };

    private void scheduleDismiss(int delayMs) {
        // Removing first keeps at most one pending dismiss, so only the latest delay counts; a
        // change 3 s after showing moves the dismiss to 5 s.
        cancelDismiss();
        handler.postDelayed(dismissRunnable, delayMs);
    }

    private void cancelDismiss() {
        handler.removeCallbacks(dismissRunnable);
    }

    @Override
    public void onVolumeChanged() {
        scheduleDismiss(dismissDelayMs);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        DisplayMetrics metrics = new DisplayMetrics();


        Window window = getWindow();
        if(window != null) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            // requestFeature must come before setContentView, which is why all window setup
            // precedes the setContentView call below.
            window.requestFeature(Window.FEATURE_NO_TITLE);

            window.setBackgroundDrawableResource(R.drawable.apps_set_bt_sound_set_bg);

            window.setGravity(Gravity.CENTER | Gravity.TOP);

            WindowManager.LayoutParams params = window.getAttributes();
            Display display = window.getWindowManager().getDefaultDisplay();
            display.getMetrics(metrics);

            // With TOP gravity, y is the offset down from the top edge: 248 on xxxhdpi screens and
            // 178 on every other density.
            switch (metrics.densityDpi) {
                case DisplayMetrics.DENSITY_XXXHIGH:
                    params.y = 248;
                    break;
                default:
                    params.y = 178;
                    break;
            }

            window.setAttributes(params);
        }
        setContentView(R.layout.dialog_settings_mediavolume);
        setCanceledOnTouchOutside(true);

        typeface = Typeface.createFromAsset(context.getAssets(),
                "fonts/HYGothic_A1_600.otf");

        TextView textView = (TextView) findViewById(R.id.txtv_media_volume);
        textView.setTypeface(typeface);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // A new controller is built on each start, rereading the current stream volume into the
        // slider.
        volumeController = new VolumeController(
                getContext(),
                (ImageView) findViewById(R.id.volume_icon),
                (SeekBar) findViewById(R.id.volume_seekbar)
        );
        scheduleDismiss(showDurationMs);
        // The listener is added after the initial dismiss is armed, so the 4-second timer holds
        // until the first change replaces it with 2 seconds.
        volumeController.addListener(this);
    }

    @Override
    protected void onStop() {
        super.onStop();

        volumeController.clearListeners();
        cancelDismiss();
    }
}
