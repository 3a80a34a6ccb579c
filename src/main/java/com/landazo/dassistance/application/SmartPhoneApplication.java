/*
 * Publishes the application object as a static singleton, records once whether the installed
 * package is debuggable, and tracks whether any activity is visible. onCreate registers a
 * lifecycle tracker that counts started activities and moves the shared foregroundState between
 * BACKGROUND, RETURNED_TO_FOREGROUND and FOREGROUND, which isInForeground reads. Until onCreate
 * has run, getInstance returns null and isDebuggable returns false.
 */
package com.landazo.dassistance.application;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

public class SmartPhoneApplication extends Application {
	private static boolean debuggable = false;
	
	public static SmartPhoneApplication instance = null;
	public static SmartPhoneApplication getInstance() {
	    return instance;
	}
	
	private ForegroundState foregroundState;
	
	/**
	 * Tests FLAG_DEBUGGABLE on this package's ApplicationInfo and returns false if the package
	 * name cannot be resolved.
	 */
	private boolean isDebuggableApp( Context context ) {
		boolean debuggable = false;
		PackageManager packageManager = context.getPackageManager();
		try {
			ApplicationInfo appInfo = packageManager.getApplicationInfo( context.getPackageName(), 0 );
			debuggable = ( appInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE ) != 0;
		} catch ( PackageManager.NameNotFoundException e ) {
			/* debuggable variable will remain false */
			e.printStackTrace();
		}
		return debuggable;
	}

	public static boolean isDebuggable() {
		return debuggable;
	}

	/**
	 * Declaration order matters, because isInForeground treats any constant after BACKGROUND as
	 * foreground.
	 */
	public static enum ForegroundState {
		BACKGROUND,
		RETURNED_TO_FOREGROUND,
		FOREGROUND
	}

	public boolean isInForeground() {
		// The state is null before the first activity start, so the method returns false until
		// then.
		return foregroundState != null &&
				foregroundState.ordinal() > ForegroundState.BACKGROUND.ordinal();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		// The tracker is registered before isDebuggableApp runs, so counting starts with the first
		// activity start.
		registerActivityLifecycleCallbacks( new ForegroundTracker() );
		debuggable = isDebuggableApp( this );
	}

	public class ForegroundTracker implements Application.ActivityLifecycleCallbacks {

	    /**
	     * Counts activities between onActivityStarted and onActivityStopped, so 0 means none is
	     * visible.
	     */
	    private int startedCount = 0;

	    public ForegroundTracker() {

	    }

	    @Override
	    public void onActivityCreated( Activity activity, Bundle bundle ) {

	    }

	    @Override
	    public void onActivityStarted( Activity activity ) {
	        startedCount++;
	        // the first activity started after no activities have been running
	        // signals an entry into the foreground
	        if( startedCount == 1 ) {
	            foregroundState = ForegroundState.RETURNED_TO_FOREGROUND;
	        }
	        // the execution can come here only if there is already one activity in foreground
	        // because the counter has been incremented to 2 or more
	        else if( startedCount > 1 ) {
	            foregroundState = ForegroundState.FOREGROUND;
	        }
	    }

	    @Override
	    public void onActivityResumed( Activity activity ) {

	    }

	    @Override
	    public void onActivityPaused( Activity activity ) {

	    }

	    @Override
	    public void onActivityStopped( Activity activity ) {
	        // When activity A opens activity B, B starts (count 2, FOREGROUND) before A stops
	        // (count back to 1), so the state does not drop to BACKGROUND in between.
	        startedCount--;
	        // the last activity has entered the background
	        if( startedCount == 0 ) {
	            foregroundState = ForegroundState.BACKGROUND;
	        }
	    }

	    @Override
	    public void onActivitySaveInstanceState( Activity activity, Bundle bundle ) {

	    }

	    @Override
	    public void onActivityDestroyed( Activity activity ) {

	    }
	}
}
