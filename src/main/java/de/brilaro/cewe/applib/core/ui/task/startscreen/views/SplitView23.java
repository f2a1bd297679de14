package de.brilaro.cewe.applib.core.ui.task.startscreen.views;

import android.content.Context;
import android.content.res.Configuration;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

/**
 * Two panes, left and right: side by side in landscape (by default 2 : 3), one above the other in
 * portrait. Further children added to this view lie over both panes.
 */
public class SplitView23 extends FrameLayout {
    private final LinearLayout mColumns;
    private final FrameLayout mLeft;
    private final FrameLayout mRight;
    private int mWeightLeft = 2;
    private int mWeightRight = 3;

    public SplitView23(Context context) {
        super(context);
        mColumns = new LinearLayout(context);
        mLeft = new FrameLayout(context);
        mRight = new FrameLayout(context);
        mColumns.addView(mLeft);
        mColumns.addView(mRight);
        addView(mColumns, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        applyLayout();
    }

    public void setSplitRatio(int left, int right) {
        mWeightLeft = left;
        mWeightRight = right;
        applyLayout();
    }

    public void setLeftSideContent(View content) {
        setLeftSideContent(content, 0);
    }

    public void setRightSideContent(View content) {
        setRightSideContent(content, 0);
    }

    /**
     * Replaces the left pane's content; a fadeInMillis above 0 fades the new content in.
     */
    public void setLeftSideContent(View content, int fadeInMillis) {
        setContent(mLeft, content, fadeInMillis);
    }

    public void setRightSideContent(View content, int fadeInMillis) {
        setContent(mRight, content, fadeInMillis);
    }

    private static void setContent(FrameLayout pane, View content, int fadeInMillis) {
        pane.removeAllViews();
        if (content == null) {
            return;
        }
        if (content.getParent() instanceof ViewGroup) {
            ((ViewGroup) content.getParent()).removeView(content);
        }
        pane.addView(content, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        if (fadeInMillis > 0) {
            content.setAlpha(0f);
            content.animate().alpha(1f).setDuration(fadeInMillis).start();
        }
    }

    private void applyLayout() {
        boolean landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        mColumns.setOrientation(landscape ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        mLeft.setLayoutParams(paneParams(landscape, mWeightLeft));
        mRight.setLayoutParams(paneParams(landscape, mWeightRight));
    }

    private static LinearLayout.LayoutParams paneParams(boolean landscape, int weight) {
        return landscape
                ? new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, weight)
                : new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, weight);
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        applyLayout();
    }
}
