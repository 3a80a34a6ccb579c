/*
 * Shows a dialog whose only content is a progress spinner. The static helpers build, configure and
 * show it in one call, then return the shown dialog so the caller can dismiss it.
 */
package com.landazo.dassistance.utility;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.landazo.dassistance.R;

public class LoadingDialog extends Dialog {

    public LoadingDialog(Context context) {
        super(context, R.style.NewDialog);
    }

    public static LoadingDialog showWithTitle(Context context, CharSequence title,
                                              CharSequence message, boolean indeterminate, boolean cancelable) {

        // Delegates with a null cancel listener, so cancelling just closes the dialog.
        return showWithTitle(context, title, message, indeterminate, cancelable, null);
    }

    public static LoadingDialog showWithTitle(Context context, CharSequence title,
                                              CharSequence message, boolean indeterminate,
                                              boolean cancelable, DialogInterface.OnCancelListener cancelListener) {

        LoadingDialog dialog = new LoadingDialog(context);
        dialog.setTitle(title);
        dialog.setCancelable(cancelable);
        dialog.setOnCancelListener(cancelListener);

        // The spinner is added to the window content at its own wrap-content size before show, so
        // it is there on first display.
        dialog.addContentView(new ProgressBar(context), new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        dialog.show();
        return dialog;
    }
}
