/*
 * Holds a static list of registered activities so all of them can be finished together; finishAll
 * finishes each in order, then empties the list.
 */
package com.landazo.dassistance.utility;

import android.app.Activity;

import java.util.Vector;

public final class ActivityStack {

    public static Vector<Activity> activities = new Vector<Activity>();

    public static void finishAll() {
        for (int i = 0; i < activities.size(); i++) {
            Activity activity = activities.elementAt(i);
            activity.finish();
        }
        activities.removeAllElements();
    }

    public static void addActivity(Activity activity) {
        activities.addElement(activity);
    }
}
