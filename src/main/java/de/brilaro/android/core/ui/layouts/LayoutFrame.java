package de.brilaro.android.core.ui.layouts;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;

/**
 * A FrameLayout whose children without own gravity are placed by one gravity for the layout.
 */
public class LayoutFrame extends FrameLayout {

    private int mGravity = LayoutParams.UNSPECIFIED_GRAVITY;

    public LayoutFrame(Context context) {
        super(context);
    }

    public LayoutFrame(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LayoutFrame(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /** Gravity given to children added later without a gravity of their own. */
    public void setGravity(int gravity) {
        mGravity = gravity;
        for (int i = 0; i < getChildCount(); i++) {
            applyGravity(getChildAt(i));
        }
        requestLayout();
    }

    /** Shows only the view: the children before are removed (fading out when animated). */
    public void switchView(View view, ViewGroup.LayoutParams params, boolean animate) {
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View old = getChildAt(i);
            if (old == view) {
                continue;
            }
            if (animate) {
                AlphaAnimation out = new AlphaAnimation(1f, 0f);
                out.setDuration(300);
                old.startAnimation(out);
            }
            removeViewAt(i);
        }
        if (view.getParent() != this) {
            addView(view, params);
            if (animate) {
                AlphaAnimation in = new AlphaAnimation(0f, 1f);
                in.setDuration(300);
                view.startAnimation(in);
            }
        }
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        applyGravity(child);
    }

    private void applyGravity(View child) {
        if (mGravity != LayoutParams.UNSPECIFIED_GRAVITY && child.getLayoutParams() instanceof LayoutParams) {
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            if (lp.gravity == LayoutParams.UNSPECIFIED_GRAVITY) {
                lp.gravity = mGravity;
            }
        }
    }
}
