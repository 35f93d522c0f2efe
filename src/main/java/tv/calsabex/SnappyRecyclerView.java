/*
 * A RecyclerView whose fling becomes a single horizontal smooth scroll that centres an item. A
 * positive X velocity centres the last visible item; otherwise the first one. Only the sign of
 * velocityX counts, velocityY is ignored, and the layout manager must be a LinearLayoutManager.
 */
package tv.calsabex;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

public class SnappyRecyclerView extends RecyclerView {

    public SnappyRecyclerView(Context context) {
        super(context);
    }

    public SnappyRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SnappyRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean fling(int velocityX, int velocityY) {

        int velocity = velocityX;

        // The cast throws ClassCastException if any other kind of layout manager is set.
        LinearLayoutManager llm = (LinearLayoutManager) getLayoutManager();

        // get last and first visible positions
        int lastPosition = llm.findLastVisibleItemPosition();
        int firstPosition = llm.findFirstVisibleItemPosition();

        // views at the positions
        View firstView = llm.findViewByPosition(firstPosition);
        View lastView = llm.findViewByPosition(lastPosition);
        // With no item shown there is nothing to centre.
        if (firstView == null || lastView == null) return false;

        // calculate leftOffset and rightOffset to last and first visible views
        int leftOffset = ((getWidth() - lastView.getWidth()) / 2);
        int rightOffset = ((getWidth() - firstView.getWidth()) / 2) + firstView.getWidth();
        int lastViewLeft = lastView.getLeft();
        int firstViewRight = firstView.getRight();

        // Example: the last view's left is 850, so the scroll moves 450 right. The first view's
        // right is 150, so it moves 450 left.
        int moveLeftOffset = lastViewLeft - leftOffset;
        int moveRightOffset = rightOffset - firstViewRight;

        // Zero velocity takes the else branch and centres the first visible item.
        if(velocity > 0) {
            smoothScrollBy(moveLeftOffset, 0);
        }
        else {
            smoothScrollBy(-moveRightOffset, 0);
        }

        // Returning true reports the fling as handled, so RecyclerView starts no fling of its own.
        return true;
    }
}
