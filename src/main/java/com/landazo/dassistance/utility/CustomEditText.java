/*
 * Edit text that tells a registered listener when the Back key is released while the input method
 * is active, by seeing the key before the input method does.
 */
package com.landazo.dassistance.utility;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

public class CustomEditText extends EditText {
    Context context;
    public CustomEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Acting only on ACTION_UP fires the listener once per press rather than on both down and
        // up.
        if(event.getAction() == KeyEvent.ACTION_UP) {
            if(keyCode == KeyEvent.KEYCODE_BACK) {
                if(backPressListener != null)
                    backPressListener.onBackPressed();
            }
        }
        // The superclass result is returned, so the event is not consumed here and the usual Back
        // handling still runs.
        return super.onKeyPreIme(keyCode, event);
    }

    public interface OnBackPressListener {
        void onBackPressed();
    }

    private OnBackPressListener backPressListener;

    public void setOnBackPressListener(OnBackPressListener listener) {
        this.backPressListener = listener;
    }
}
