// Stand-in for overscroll-decor's me.everything.android.ui.overscroll.IOverScrollDecor.
package me.everything.android.ui.overscroll;

public interface IOverScrollDecor {
    void setOverScrollStateListener(IOverScrollStateListener listener);
}
