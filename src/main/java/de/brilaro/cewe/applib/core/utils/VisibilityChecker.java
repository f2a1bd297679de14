package de.brilaro.cewe.applib.core.utils;

import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.lang.ref.WeakReference;

/**
 * Watches whether a view shows on the screen while it is attached (checked every few hundred ms) and tells
 * {@link #onVisibilityChanged(boolean)} when that changes.
 */
public class VisibilityChecker {
    private static final int DEFAULT_DELAY = 250;

    private final WeakReference<View> mHost;
    private final int                 mDelay;
    private final Handler             mHandler = new Handler(Looper.getMainLooper());
    private boolean                   mVisible;
    private boolean                   mAttached;

    private final Runnable mCheck = new Runnable() {
        @Override
        public void run() {
            if (!mAttached) {
                return;
            }
            View host = getHost();
            boolean visible = host != null && host.isShown() && host.getGlobalVisibleRect(new Rect());
            if (visible != mVisible) {
                mVisible = visible;
                onVisibilityChanged(visible);
            }
            mHandler.postDelayed(this, mDelay);
        }
    };

    public VisibilityChecker(int delay, View host) {
        mDelay = delay;
        mHost = new WeakReference<>(host);
    }

    public VisibilityChecker(View host) {
        this(DEFAULT_DELAY, host);
    }

    public View getHost() {
        return mHost.get();
    }

    public boolean isVisible() {
        return mVisible;
    }

    public void onAttachedToWindow() {
        mAttached = true;
        mHandler.removeCallbacks(mCheck);
        mHandler.post(mCheck);
    }

    public void onDetachedFromWindow() {
        mAttached = false;
        mHandler.removeCallbacks(mCheck);
        if (mVisible) {
            mVisible = false;
            onVisibilityChanged(false);
        }
    }

    /**
     * Called on the main thread when the host starts or stops showing.
     */
    protected void onVisibilityChanged(boolean isVisible) {
    }
}
