/*
 * Turns touch events on a view into four swipe callbacks. onTouch forwards every event to a
 * GestureDetector, whose listener classifies each fling by its dominant axis, distance and speed.
 * It then calls one of the empty hook methods, which a subclass overrides to react.
 */
package com.landazo.dassistance.callback;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class SwipeGestureHandler implements View.OnTouchListener {
    private GestureDetector detector;

    public SwipeGestureHandler(Context context) {
        detector = new GestureDetector(context, new SwipeDetector());
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return detector.onTouchEvent(event);
    }

    /**
     * The hooks are empty so a subclass overrides only the directions it needs.
     */
    public void onSwipeLeft() {
    }

    public void onSwipeRight() {
    }

    public void onSwipeUp() {
    }

    public void onSwipeDown() {
    }

    /**
     * A fling counts only when both limits are strictly exceeded on the dominant axis: distance in
     * pixels and speed in pixels per second.
     */
    private static final int SWIPE_MIN_DISTANCE = 100;
    private static final int SWIPE_THRESHOLD_VELOCITY = 100;

    private final class SwipeDetector extends GestureDetector.SimpleOnGestureListener {


        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            try {
                float diffY = e2.getY() - e1.getY();
                float diffX = e2.getX() - e1.getX();

                // The dominant axis of movement decides between a horizontal and a vertical swipe
                if (Math.abs(diffX) > Math.abs(diffY)) {
                    // Example: diffX 150, diffY 40 and velocityX 300 pass both checks, and since
                    // diffX is positive, onSwipeRight runs. When both axes move the same amount,
                    // the vertical branch handles the fling.
                    if (Math.abs(diffX) > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {

                        if (diffX > 0) {
                            onSwipeRight();
                        } else {
                            onSwipeLeft();
                        }
                    }
                } else {
                    if (Math.abs(diffY) > SWIPE_MIN_DISTANCE && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {
                        if (diffY > 0) {
                            onSwipeDown();
                        } else {
                            onSwipeUp();
                        }
                    }
                }

            } catch (Exception exception) {
                exception.printStackTrace();
            }
            // Returning false leaves the fling unconsumed, whether or not a swipe was detected.
            return false;
        }

        /**
         * Returning true for the first down event makes onTouch report the gesture as handled. The
         * view then keeps delivering the later events the detector needs to recognise a fling.
         */
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }
    }

}
