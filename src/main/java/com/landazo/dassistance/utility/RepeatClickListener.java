/*
 * Fires a click once on press and then repeatedly while the finger stays down, like an auto-repeat
 * key. ACTION_DOWN clicks at once and schedules repeatRunnable after initialDelay. The runnable
 * then reschedules itself every interval until a release, a cancel or a move outside the pressed
 * view's bounds removes it.
 */
package com.landazo.dassistance.utility;

import android.graphics.Rect;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

public class RepeatClickListener implements View.OnTouchListener {

    private Handler handler = new Handler();

    private View pressedView;
    private int initialDelay;
    private final int interval;
    private final View.OnClickListener clickListener;

    private Runnable repeatRunnable = new Runnable() {
        @Override public void run() {

            // Rescheduling before the click keeps the repeat going at a steady interval; an
            // interval of 0 repeats on every pass of the message loop.
            handler.postDelayed(this, interval);
            clickListener.onClick(pressedView);
        }
    };

    private Rect pressedBounds = new Rect();

    public RepeatClickListener(int initialDelay, int repeatInterval, View.OnClickListener clickListener) {
        if (clickListener == null) {
            throw new IllegalArgumentException("null runnable");
        }
        if (initialDelay < 0 || repeatInterval < 0) {
            throw new IllegalArgumentException("negative interval");
        }

        this.initialDelay = initialDelay;
        this.interval = repeatInterval;
        this.clickListener = clickListener;
    }

    @Override public boolean onTouch(View view, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                // Clears any pending repeat first, so a new press never leaves two chains running.
                handler.removeCallbacks(repeatRunnable);
                handler.postDelayed(repeatRunnable, initialDelay);
                pressedView = view;
                // The bounds are saved in the parent's coordinates, the same space the move check
                // rebuilds.
                pressedBounds.set(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
                pressedView.setPressed(true);
                clickListener.onClick(view);
                return true;
            }

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                handler.removeCallbacks(repeatRunnable);
                if (pressedView != null) {
                    pressedView.setPressed(false);
                    pressedView = null;
                }
                return true;
            }

            case MotionEvent.ACTION_MOVE: {
                // Event coordinates are relative to the view, so adding its left and top maps them
                // into parent space; left 100 and x 30 give 130.
                int x = view.getLeft() + (int) event.getX();
                int y = view.getTop() + (int) event.getY();
                if (!pressedBounds.contains(x, y)) {
                    handler.removeCallbacks(repeatRunnable);
                    if (pressedView != null) {
                        pressedView.setPressed(false);
                        pressedView = null;
                    }
                }
                return true;
            }
        }
        // Other actions are not consumed.
        return false;
    }
}
