/*
 * Shows a titled progress dialog with a bar and a percent label, and closes itself shortly after
 * progress reaches the maximum. The constructor only stores the title and maximum, and onCreate
 * builds the views, fonts and window style. Until onCreate has run, updateProgress and updateTitle
 * do nothing, because the progress bar reference is still null. Dismissal is posted to the Handler
 * created with the dialog, so it runs on that thread's looper.
 */
package com.landazo.dassistance.utility;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.landazo.dassistance.R;

public class ProgressBarDialog extends Dialog {

    private Context context;
    private String title;
    private int maxProgress;
    protected Handler handler = new Handler();
    private TextView titleView;
    private TextView percentView;
    private ProgressBar progressBar;
    private Typeface boldTypeface, regularTypeface;

    /**
     * Checking isShowing makes a delayed dismissal that fires after the dialog was already closed
     * do nothing.
     */
    private final Runnable dismissRunnable = new Runnable() {
        @Override
        public void run() {
            if (isShowing()) {
                dismiss();
            }
        }
    };

    public ProgressBarDialog(Context context, int themeResId, String title, int maxProgress) {

        super(context, themeResId);

        this.context = context;
        this.title = title;
        this.maxProgress = maxProgress;
    }

    private void dismissDelayed(int delayMillis) {
        handler.postDelayed(dismissRunnable, delayMillis);
    }

    public void updateProgress(int progress) {

        if (progressBar != null) {
            progressBar.setProgress(progress);
            percentView.setText(context.getString(R.string.n_percent, progress));
            // Only an exact match with maxProgress schedules the close, 500 ms later; a value that
            // skips past the maximum leaves the dialog open.
            if(progress == maxProgress) {
                dismissDelayed(500);
            }
        }
    }

    public void updateTitle(String title) {

        if (progressBar != null) {
            // A title passed before onCreate is dropped, so onCreate still shows the constructor's
            // title.
            this.title = title;
            titleView.setText(this.title);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Window window = getWindow();
        if (window != null) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            // requestFeature has to run before setContentView, or the window throws.
            window.requestFeature(Window.FEATURE_NO_TITLE);
            window.setBackgroundDrawableResource(R.drawable.adas_set_fw_bg);
            window.setGravity(Gravity.CENTER);
        }

        setContentView(R.layout.dialog_progressbar);
        setCanceledOnTouchOutside(false);

        regularTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/HYGothic_A1_600.otf");
        boldTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/HYGothic_A1_800.otf");

        titleView = (TextView) findViewById(R.id.txtv_title);
        titleView.setTypeface(regularTypeface);
        titleView.setText(title);

        percentView = (TextView) findViewById(R.id.txtv_percent);
        percentView.setTypeface(boldTypeface);

        progressBar = (ProgressBar) findViewById(R.id.progressbar1);
        progressBar.setMax(maxProgress);
        progressBar.setProgress(0);

        // The label starts at zero to match the freshly reset bar.
        percentView.setText(context.getString(R.string.n_percent, 0));
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
