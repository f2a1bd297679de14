package de.brilaro.android.core.ui.layouts;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * A FrameLayout whose children without own gravity are placed by one gravity for the layout.
 */
public class LayoutFrame extends FrameLayout {

    private int mGravity = -1;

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

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        applyGravity(child);
    }

    private void applyGravity(View child) {
        if (mGravity != -1 && child.getLayoutParams() instanceof LayoutParams) {
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            if (lp.gravity == LayoutParams.UNSPECIFIED_GRAVITY) {
                lp.gravity = mGravity;
            }
        }
    }
}
