/*
 * Host contract that supplies three typefaces, shows or hides the calendar button, and returns the
 * stored units preference as an int.
 */
package com.landazo.dassistance.callback;

import android.graphics.Typeface;

public interface FontProvider {
    Typeface getRegularFont();

    Typeface getBoldFont();

    Typeface getMediumFont();

    void showCalendarButton();

    void hideCalendarButton();

    int getUnitsPreference();
}
