package com.landazo.dassistance.callback;

import android.graphics.Typeface;

public interface FontProvider {
    Typeface getRegularFont();

    Typeface getBoldFont();

    Typeface getLightFont();

    void applyFont();

    void resetFont();

    int getFontSize();
}
