package com.landazo.dassistance;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.landazo.dassistance.database.DatabaseHelper;
import com.landazo.dassistance.database.DatabaseHelper2;
import com.landazo.dassistance.database.DatabaseManager;
import com.landazo.dassistance.database.DatabaseManager2;

import org.robolectric.shadows.ShadowProcess;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/** Tests share one JVM: the app's process-wide singletons start empty for each test. */
public final class Singletons {

    public static Context fresh() throws Exception {
        for (Class<?> type : new Class<?>[]{DatabaseManager.class, DatabaseManager2.class}) {
            for (Field field : type.getDeclaredFields()) {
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
        DatabaseManager.initializeInstance2(new DatabaseHelper(context));
        DatabaseManager2.initializeInstance3(new DatabaseHelper2(context));
        return context;
    }
}
