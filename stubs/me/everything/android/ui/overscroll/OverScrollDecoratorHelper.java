// Stand-in for overscroll-decor's OverScrollDecoratorHelper: drags a RecyclerView past its edge and springs it back.
package me.everything.android.ui.overscroll;

import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

public class OverScrollDecoratorHelper {
    public static final int ORIENTATION_VERTICAL = 0;
    public static final int ORIENTATION_HORIZONTAL = 1;

    public static IOverScrollDecor setUpOverScroll(RecyclerView recyclerView, int orientation) {
        Decor decor = new Decor(orientation == ORIENTATION_VERTICAL);
        recyclerView.setOnTouchListener(decor);
        return decor;
    }

    private static class Decor implements IOverScrollDecor, View.OnTouchListener {
        private static final int IDLE = 0, DRAG_START_SIDE = 1, DRAG_END_SIDE = 2, BOUNCE_BACK = 3;
        private final boolean vertical;
        private IOverScrollStateListener listener;
        private int state = IDLE;
        private float last;

        Decor(boolean vertical) {
            this.vertical = vertical;
        }

        @Override
        public void setOverScrollStateListener(IOverScrollStateListener listener) {
            this.listener = listener;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            float pos = vertical ? event.getRawY() : event.getRawX();
            float delta = pos - last;
            last = pos;
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_MOVE:
                    float t = vertical ? v.getTranslationY() : v.getTranslationX();
                    if (state != DRAG_START_SIDE && state != DRAG_END_SIDE) {
                        if (delta > 0 && !canScroll(v, -1))
                            setState(DRAG_START_SIDE);
                        else if (delta < 0 && !canScroll(v, 1))
                            setState(DRAG_END_SIDE);
                        else
                            return false;
                        v.animate().cancel();
                    }
                    t += delta / 2;
                    if (state == DRAG_START_SIDE ? t <= 0 : t >= 0) {
                        translate(v, 0);
                        setState(IDLE);
                        return false;
                    }
                    translate(v, t);
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if (state != DRAG_START_SIDE && state != DRAG_END_SIDE)
                        return false;
                    setState(BOUNCE_BACK);
                    (vertical ? v.animate().translationY(0) : v.animate().translationX(0)).setDuration(300)
                            .withEndAction(new Runnable() {
                                @Override
                                public void run() {
                                    setState(IDLE);
                                }
                            });
                    return true;
                default:
                    return false;
            }
        }

        private boolean canScroll(View v, int direction) {
            return vertical ? v.canScrollVertically(direction) : v.canScrollHorizontally(direction);
        }

        private void translate(View v, float t) {
            if (vertical)
                v.setTranslationY(t);
            else
                v.setTranslationX(t);
        }

        private void setState(int newState) {
            int oldState = state;
            state = newState;
            if (listener != null)
                listener.onOverScrollStateChange(this, oldState, newState);
        }
    }
}
