/*
 * On-screen dial pad that inflates its key layout into itself and edits a separately supplied
 * EditText. Every constructor inflates the layout and binds all fifteen keys to this view's single
 * onClick handler. That handler appends key labels, deletes the last character, or reports call
 * and cancel to one listener. setInputField and setOnKeyPressListener can be called in any order;
 * until each is set, presses that need it do nothing.
 */
package com.landazo.dassistance.utility;

import android.content.Context;
import android.text.Editable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.landazo.dassistance.R;

public class KeyboardView extends FrameLayout implements View.OnClickListener{

    public interface OnKeyPressListener {
        void onCall(String number);
        void onCancel();
    }
    private OnKeyPressListener listener;
    private EditText inputField;
    public KeyboardView(Context context) {
        super(context);
        initView();
    }

    public KeyboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public KeyboardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }
    private void initView() {
        LayoutInflater layoutInflater = LayoutInflater.from(getContext());
        // Inflating with this as root attaches the layout's views as children, so the key lookups
        // find them; it must come before bindKeys.
        layoutInflater.inflate(R.layout.keyboard, this);
        bindKeys();
    }

    private void bindKeys() {
        // Every listed id must exist in the keyboard layout, since each lookup result is used
        // without a null check.
        findKeyView(R.id.custom_key_0).setOnClickListener(this);
        findKeyView(R.id.custom_key_1).setOnClickListener(this);
        findKeyView(R.id.custom_key_2).setOnClickListener(this);
        findKeyView(R.id.custom_key_3).setOnClickListener(this);
        findKeyView(R.id.custom_key_4).setOnClickListener(this);
        findKeyView(R.id.custom_key_5).setOnClickListener(this);
        findKeyView(R.id.custom_key_6).setOnClickListener(this);
        findKeyView(R.id.custom_key_7).setOnClickListener(this);
        findKeyView(R.id.custom_key_8).setOnClickListener(this);
        findKeyView(R.id.custom_key_9).setOnClickListener(this);
        findKeyView(R.id.custom_key_star).setOnClickListener(this);
        findKeyView(R.id.custom_key_sharp).setOnClickListener(this);
        findKeyView(R.id.custom_key_del).setOnClickListener(this);
        findKeyView(R.id.custom_key_call).setOnClickListener(this);
        findKeyView(R.id.custom_key_cancel).setOnClickListener(this);
    }

    protected <T extends View> T findKeyView(int id) {
        // The return type is inferred from the call site, so callers need no cast.
        return super.findViewById(id);
    }

    public void setInputField(EditText inputField) {
        this.inputField = inputField;
    }

    public String getInputText() {
        // Returns "" rather than null when no field is set.
        String ret = "";
        if(inputField != null)
            ret = inputField.getText().toString();
        return ret;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.custom_key_0:
            case R.id.custom_key_1:
            case R.id.custom_key_2:
            case R.id.custom_key_3:
            case R.id.custom_key_4:
            case R.id.custom_key_5:
            case R.id.custom_key_6:
            case R.id.custom_key_7:
            case R.id.custom_key_8:
            case R.id.custom_key_9:
            case R.id.custom_key_star:
            case R.id.custom_key_sharp:
                if(inputField != null) {
                    // The button's own label is appended, so the layout text decides what each key
                    // types; for example, a key labelled "#" adds "#".
                    inputField.append(((Button)v).getText());
                }
                break;
            case R.id.custom_key_del:
                if(inputField != null) {
                    Editable str = inputField.getText();
                    // Deletes one char from the end of the live Editable: "123" becomes "12", and
                    // an empty field is left alone.
                    int len = str.length();
                    if(len > 0) {
                        str.delete(len-1, len);
                    }
                }
                break;
            case R.id.custom_key_call:
                if(listener != null) {
                    if(inputField != null) {
                        // Surrounding whitespace is trimmed before the number is handed on; an
                        // empty field still calls onCall with "".
                        listener.onCall(inputField.getText().toString().trim());
                    }
                }
                break;
            case R.id.custom_key_cancel:
                // Cancel needs only the listener, not an input field.
                if(listener != null)
                    listener.onCancel();
                break;
        }
    }

    public void setOnKeyPressListener(OnKeyPressListener listener) {
        this.listener = listener;
    }
}
