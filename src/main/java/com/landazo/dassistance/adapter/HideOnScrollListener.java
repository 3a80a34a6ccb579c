/*
 * Calls onHide or onShow once a RecyclerView has scrolled far enough in one direction, tracking
 * whether the view is shown.
 */
package com.landazo.dassistance.adapter;

import android.support.v7.widget.RecyclerView;

public abstract class HideOnScrollListener extends RecyclerView.OnScrollListener {

    private int scrollDistance = 0;
    private boolean visible = true;


    public abstract void onHide();

    public abstract void onShow();

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);

        // The threshold is checked before this event's dy is added, so scrolls of 15 then 10 hide
        // only on the next event, with 25 stored.
        if(scrollDistance > 20 && visible) {
            onHide();
            visible = false;
            scrollDistance = 0;
        } else if(scrollDistance < -20 && !visible) {
            onShow();
            visible = true;
            scrollDistance = 0;
        }

        if((visible && dy>0) || (!visible && dy<0)) {
            scrollDistance += dy;
        }

    }
}
