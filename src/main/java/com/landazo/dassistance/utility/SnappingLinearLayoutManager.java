/*
 * Linear layout manager whose smooth scrolls end with the target item aligned to the start of the
 * list, rather than just brought into view. smoothScrollToPosition builds a SnapScroller per call,
 * and that scroller asks this manager for the scroll direction.
 */
package com.landazo.dassistance.utility;

import android.content.Context;
import android.graphics.PointF;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.RecyclerView;

public class SnappingLinearLayoutManager extends LinearLayoutManager {
    public SnappingLinearLayoutManager(Context context, int orientation, final boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    private class SnapScroller extends LinearSmoothScroller {

        public SnapScroller(Context context) {
            super(context);
        }

        @Override
        public PointF computeScrollVectorForPosition(int targetPosition) {
            // Delegating to the manager makes the direction follow its orientation and
            // reverseLayout setting.
            return SnappingLinearLayoutManager.this.computeScrollVectorForPosition(targetPosition);
        }

        // Align the target item with the start of the list.
        @Override
        protected int getVerticalSnapPreference() {
            // Only vertical scrolling is affected; horizontal lists keep the default snap
            // preference.
            return SNAP_TO_START;
        }
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        // A new scroller is made per call, since a smooth scroller serves one target run.
        RecyclerView.SmoothScroller scroller = new SnapScroller(recyclerView.getContext());
        scroller.setTargetPosition(position);
        startSmoothScroll(scroller);
    }
}
