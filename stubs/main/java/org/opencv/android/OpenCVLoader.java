// Stand-in for the OpenCV Android loader (2.4/3.x): loads the OpenCV natives of org.openpnp:opencv (nu.pattern.OpenCV) in place of the packaged library or the OpenCV Manager.
package org.opencv.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class OpenCVLoader {
    private static boolean loaded;

    /** Loads OpenCV in this process; true when it is loaded. */
    public static synchronized boolean initDebug() {
        if (!loaded) {
            try {
                nu.pattern.OpenCV.loadLocally();
                loaded = true;
            } catch (Throwable t) {
                Log.e("OpenCVLoader", "OpenCV could not be loaded: " + t);
            }
        }
        return loaded;
    }

    /** There is no OpenCV Manager to bind; the callback is told on the main thread whether loading worked. */
    public static boolean initAsync(String version, Context appContext, final LoaderCallbackInterface callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onManagerConnected(initDebug() ? LoaderCallbackInterface.SUCCESS : LoaderCallbackInterface.INIT_FAILED);
            }
        });
        // Always true, version and context ignored; OpenCV returns whether the Manager service
        // could be bound.
        return true;
    }
}
