// Stand-in for the OpenCV Android loader (2.4/3.x): told whether OpenCV could be loaded.
package org.opencv.android;

/**
 * Lacks OpenCV's other status codes and its onPackageInstall method.
 */
public interface LoaderCallbackInterface {
    int SUCCESS = 0;
    int INIT_FAILED = 0xff;

    void onManagerConnected(int status);
}
