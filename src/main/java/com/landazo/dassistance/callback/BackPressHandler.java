/*
 * Declares one callback, onBackPressed, whose boolean result goes back to the caller.
 */
package com.landazo.dassistance.callback;

public interface BackPressHandler {
    boolean onBackPressed();
}
