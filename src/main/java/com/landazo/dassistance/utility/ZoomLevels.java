/*
 * Converts a ground resolution in meters per pixel into an integer zoom level through a fixed
 * ladder of thresholds, each about half the one above it.
 */
package com.landazo.dassistance.utility;

public class ZoomLevels {
    public static final String tag = ZoomLevels.class.getSimpleName();

    // Maps a meters-per-pixel value to a map zoom level (0 to 19).
    public static int getZoomLevel(float meterPerPixels) {
        int zoomLevel;
        // The comparisons are strict, so a value exactly on a threshold falls to the next level:
        // 20088 gives 1. A value of 50 lies between 78.468 and 39.234 and gives 9. Values at or
        // below 0.076, including zero and negatives, give 19. NaN also gives 19, since every
        // comparison with NaN is false.
        if (meterPerPixels > 20088){
            zoomLevel = 0;
        }else if (meterPerPixels > 10044){
            zoomLevel = 1;
        }else if (meterPerPixels > 5022){
            zoomLevel = 2;
        }else if (meterPerPixels > 2511){
            zoomLevel = 3;
        }else if (meterPerPixels > 1255.5){
            zoomLevel = 4;
        }else if (meterPerPixels > 627.75){
            zoomLevel = 5;
        }else if (meterPerPixels > 313.875){
            zoomLevel = 6;
        }else if (meterPerPixels > 156.937){
            zoomLevel = 7;
        }else if (meterPerPixels > 78.468){
            zoomLevel = 8;
        }else if (meterPerPixels > 39.234){
            zoomLevel = 9;
        }else if (meterPerPixels > 19.617){
            zoomLevel = 10;
        }else if (meterPerPixels > 9.808){
            zoomLevel = 11;
        }else if (meterPerPixels > 4.904){
            zoomLevel = 12;
        }else if (meterPerPixels > 2.452){
            zoomLevel = 13;
        }else if (meterPerPixels > 1.226){
            zoomLevel = 14;
        }else if (meterPerPixels > 0.613){
            zoomLevel = 15;
        }else if (meterPerPixels > 0.306){
            zoomLevel = 16;
        }else if (meterPerPixels > 0.153){
            zoomLevel = 17;
        }else if (meterPerPixels > 0.076){
            zoomLevel = 18;
        }else {
            zoomLevel = 19;
        }
        return zoomLevel;
    }
}
