package com.landazo.dassistance.utility;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Reports taps and long presses on RecyclerView children to one OnItemClickListener.
 */
public class RecyclerItemClickListener implements RecyclerView.l {

    private OnItemClickListener listener;

    /** Detects single taps and long presses on items */
    GestureDetector gestureDetector;

    public interface OnItemClickListener {
        public void onItemClick(View view, int position);

        public void onItemLongClick(View view, int position);
    }

    public RecyclerItemClickListener(Context context, final RecyclerView recyclerView, OnItemClickListener listener ) {
        this.listener = listener;

        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            // Returning true makes gestureDetector.onTouchEvent report true only when a tap
            // completes, which is when onItemClick fires.
            @Override public boolean onSingleTapUp(MotionEvent e) {
                return true;
            }
            @Override
            public void onLongPress(MotionEvent e) {
                View child = recyclerView.a(e.getX(), e.getY());
                if (child != null && RecyclerItemClickListener.this.listener != null ) {
                    RecyclerItemClickListener.this.listener.onItemLongClick(child, recyclerView.f(child));
                }
            }
        });
    }

    @Override
    public boolean a(RecyclerView view, MotionEvent e) {
        View child = view.a(e.getX(), e.getY());
        if (child != null && listener != null && gestureDetector.onTouchEvent(e)) {
            listener.onItemClick(child, view.f(child));
            return true;
        }
        return false;
    }

    @Override public void b(RecyclerView rv, MotionEvent e) { }

    @Override public void a(boolean disallowIntercept) { }
}
