package de.brilaro.android.core.ui.animation;

import android.view.View;

/**
 * Slides a view vertically between a closed and an open position (translation in pixels), with
 * an animation. With change visibility, the view is gone while closed.
 */
public class ASlide {

    /** Told when a slide ends. */
    public interface SlideListener {
        void onSlideEnded(ASlide slide, boolean open);
    }

    private final View mView;
    private int mClosedPos;
    private int mOpenPos;
    private boolean mOpen;
    private boolean mRunning;
    private long mDuration = 300;
    private boolean mChangeVisibility;
    private SlideListener mListener;

    public ASlide(View view, int closedPos, int openPos, boolean open) {
        mView = view;
        mClosedPos = closedPos;
        mOpenPos = openPos;
        mOpen = open;
        view.setTranslationY(open ? openPos : closedPos);
    }

    public void setDuration(long duration) {
        mDuration = duration;
    }

    public void setChangeVisibility(boolean change) {
        mChangeVisibility = change;
        if (change && !mOpen && !mRunning) {
            mView.setVisibility(View.GONE);
        }
    }

    public void setSlideListener(SlideListener l) {
        mListener = l;
    }

    /** New positions; the view jumps to the one of its state. */
    public void setTranslocation(int closedPos, int openPos) {
        mView.post(() -> {
            mClosedPos = closedPos;
            mOpenPos = openPos;
            if (!mRunning) {
                mView.setTranslationY(mOpen ? openPos : closedPos);
            }
        });
    }

    private boolean slideTo(boolean open) {
        if (mOpen == open) {
            return false;
        }
        mOpen = open;
        mRunning = true;
        if (mChangeVisibility) {
            mView.setVisibility(View.VISIBLE);
        }
        mView.animate().cancel();
        mView.animate().translationY(open ? mOpenPos : mClosedPos).setDuration(mDuration).withEndAction(() -> {
            mRunning = false;
            if (mChangeVisibility && !mOpen) {
                mView.setVisibility(View.GONE);
            }
            if (mListener != null) {
                mListener.onSlideEnded(this, mOpen);
            }
        }).start();
        return true;
    }

    /** Slides open; false if already open or opening. */
    public boolean open() {
        return slideTo(true);
    }

    /** Slides closed; false if already closed or closing. */
    public boolean close() {
        return slideTo(false);
    }

    public void openClose() {
        slideTo(!mOpen);
    }

    public boolean animHasEnded() {
        return !mRunning;
    }

    /** The current translation. */
    public int getPositionOffset() {
        return Math.round(mView.getTranslationY());
    }

    public boolean isOpenOrOpening() {
        return mOpen;
    }

    public boolean isCloseOrClosing() {
        return !mOpen;
    }

    public boolean isOpening() {
        return mOpen && mRunning;
    }

    public boolean isClosing() {
        return !mOpen && mRunning;
    }
}
