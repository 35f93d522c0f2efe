/*
 * A linear layout manager whose programmatic smooth scrolls stop with the target item at the start
 * edge, and which can report the item nearest that edge. Each call to smoothScrollToPosition
 * builds a fresh LinearSmoothScroller. It takes its direction from this manager and prefers
 * SNAP_TO_START on both axes. getSnappedPosition looks only at the first attached child. A
 * density-based coefficient is computed once per instance, and a deceleration rate once per class.
 */
package tv.calsabex;

import android.content.Context;
import android.graphics.PointF;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class SnappyLinearLayoutManager extends LinearLayoutManager {
    /**
     * Shared by every instance and folded into physicalCoefficient.
     */
    private static double scrollFriction =0.84d;
    private static float decelerationRate;
    private double physicalCoefficient;

    public SnappyLinearLayoutManager(Context context) {
        super(context);
        initPhysicalCoefficient(context);
    }

    public SnappyLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
        initPhysicalCoefficient(context);
    }

    static{
        // Runs once at class load: ln 0.78 / ln 0.9 is about -0.2485 / -0.1054, which gives about
        // 2.358.
        decelerationRate = (float) (Math.log(0.78d) / Math.log(0.9d));
    }

    private void initPhysicalCoefficient(Context context)
    {
        // Density-dependent, so it is computed per instance from the given context. At density
        // 2.0: 2 × 386.0885886511961 × 160 × 0.84 ≈ 103,780.6.
        physicalCoefficient = context.getResources().getDisplayMetrics().density
                * 386.0885886511961
                * 160.0
                * scrollFriction;
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state,
                                       int position) {
        // The scroll direction comes from this manager, so orientation and reverse layout are
        // taken into account.
        LinearSmoothScroller smoothScroller = new LinearSmoothScroller(recyclerView.getContext()) {
            @Override
            public PointF computeScrollVectorForPosition(int targetPosition) {
                return SnappyLinearLayoutManager.this.computeScrollVectorForPosition(targetPosition);
            }

            @Override
            protected int getHorizontalSnapPreference() {
                // SNAP_TO_START makes the scroll end with the target's start edge at the parent's
                // start edge.
                return SNAP_TO_START;
            }

            @Override
            protected int getVerticalSnapPreference() {
                return SNAP_TO_START;
            }
        };
        smoothScroller.setTargetPosition(position);
        startSmoothScroll(smoothScroller);
    }

    public int getSnappedPosition() {
        // With no attached children, position 0 is reported.
        if (getChildCount() == 0) {
            return 0;
        }

        // Child 0 is the first attached view, which may be partly scrolled past the start edge.
        View snappedView = getChildAt(0);
        int position = getPosition(snappedView);

        // Horizontal
        if (getOrientation() == HORIZONTAL) {
            // Integer half of the measured size. Width 200 and left -120 give 120 > 100, so the
            // next position counts as snapped.
            if (Math.abs(snappedView.getLeft()) > snappedView.getMeasuredWidth() / 2) {
                position++;
            }
        } else if (getOrientation() == VERTICAL) {
            if (Math.abs(snappedView.getTop()) > snappedView.getMeasuredHeight() / 2) {
                position++;
            }
        }


        return position;
    }
}
