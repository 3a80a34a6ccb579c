/*
 * Resets the app's static state so each Robolectric test begins with nothing left over. fresh()
 * nulls every static reference field of the two database managers, empties the activity stack and
 * the Bluetooth adapter field, clears the killed-process record, and returns the application
 * context. withDatabases() builds on fresh() by giving both managers new helpers bound to that
 * context.
 */
package com.landazo.dassistance;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.landazo.dassistance.database.DatabaseHelper;
import com.landazo.dassistance.database.DriveDatabaseHelper;
import com.landazo.dassistance.database.DatabaseManager;
import com.landazo.dassistance.database.DriveDatabaseManager;

import org.robolectric.shadows.ShadowProcess;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/** Tests share one JVM: the app's process-wide singletons start empty for each test. */
public final class Singletons {

    public static Context fresh() throws Exception {
        for (Class<?> type : new Class<?>[]{DatabaseManager.class, DriveDatabaseManager.class}) {
            for (Field field : type.getDeclaredFields()) {
                // Only fields that are static, non-final and not primitive are nulled, because
                // set(null, null) throws on a final field or a primitive one.
                if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())
                        && !field.getType().isPrimitive()) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
        com.landazo.dassistance.utility.ActivityStack.activities.clear();
        First_ConnectionActivity.bluetoothAdapter = null;
        ShadowProcess.clearKilledProcesses();
        return RuntimeEnvironment.getApplication();
    }

    public static Context withDatabases() throws Exception {
        Context context = fresh();
        DatabaseManager.initializeInstance(new DatabaseHelper(context));
        DriveDatabaseManager.initializeInstance(new DriveDatabaseHelper(context));
        return context;
    }
}
