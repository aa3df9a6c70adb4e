/*
 * App bar behavior that runs the standard nested scroll handling, then ends a fling-driven nested
 * scroll as soon as the app bar reaches an edge. Both scroll callbacks pass their vertical delta
 * to the same check after the parent has moved the bar.
 */
package com.bravolor.mainmodel.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;

import com.google.android.material.appbar.AppBarLayout;

public class FixAppBarLayoutBehavior extends AppBarLayout.Behavior {
    public FixAppBarLayoutBehavior() {
        super();
    }

    public FixAppBarLayoutBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // Stops a non-touch (fling) nested scroll once the app bar has reached either edge
    private void fixEdgeScroll(int dyUnconsumed, AppBarLayout abl, View target, int type) {
        if (type == ViewCompat.TYPE_NON_TOUCH) {
            // An offset of 0 means fully expanded, and minus the total scroll range means fully
            // collapsed. With a range of 200, a fling still pushing up (dy > 0) at offset -200 is
            // stopped.
            int topBottomOffset = getTopAndBottomOffset();
            if (dyUnconsumed < 0 && topBottomOffset == 0) ViewCompat.stopNestedScroll(target, ViewCompat.TYPE_NON_TOUCH);
            else if (dyUnconsumed > 0 && topBottomOffset == -abl.getTotalScrollRange())
                ViewCompat.stopNestedScroll(target, ViewCompat.TYPE_NON_TOUCH);

        }
    }

    @Override
    public void onNestedScroll(CoordinatorLayout coordinatorLayout, AppBarLayout child, View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int type) {
        super.onNestedScroll(coordinatorLayout, child, target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, type);
        fixEdgeScroll(dyUnconsumed, child, target, type);
    }

    @Override
    public void onNestedPreScroll(CoordinatorLayout coordinatorLayout, AppBarLayout child, View target, int dx, int dy, int[] consumed, int type) {
        super.onNestedPreScroll(coordinatorLayout, child, target, dx, dy, consumed, type);
        fixEdgeScroll(dy, child, target, type);
    }
}
