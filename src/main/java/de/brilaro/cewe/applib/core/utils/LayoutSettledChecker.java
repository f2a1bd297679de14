package de.brilaro.cewe.applib.core.utils;

import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Watches a view's layout: it counts as settled once a layout pass ran and no further layout was
 * requested within a short time; a later layout makes it unsettled again.
 */
public class LayoutSettledChecker {
    private static final long SETTLE_MS = 200;
    private final View mView;
    private boolean mSettled;
    private final Runnable mSettle = () -> setSettled(true);

    private final ViewTreeObserver.OnGlobalLayoutListener mListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            setSettled(false);
            mView.removeCallbacks(mSettle);
            mView.postDelayed(mSettle, SETTLE_MS);
        }
    };

    public LayoutSettledChecker(View view) {
        mView = view;
    }

    /**
     * Starts watching; the view calls this when it is attached.
     */
    public void onAttachedToWindow() {
        mView.getViewTreeObserver().addOnGlobalLayoutListener(mListener);
    }

    /**
     * Stops watching; the view calls this when it is detached.
     */
    public void onDetachedFromWindow() {
        mView.getViewTreeObserver().removeOnGlobalLayoutListener(mListener);
        mView.removeCallbacks(mSettle);
        setSettled(false);
    }

    public boolean isSettled() {
        return mSettled;
    }

    private void setSettled(boolean settled) {
        if (settled != mSettled) {
            mSettled = settled;
            onLayoutStateChanged(settled);
        }
    }

    /**
     * Told on each change between settled and unsettled.
     */
    protected void onLayoutStateChanged(boolean settled) {
    }
}
