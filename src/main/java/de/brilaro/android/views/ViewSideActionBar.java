package de.brilaro.android.views;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.lifecycle.UIController;

/**
 * A text column along the right side with the floating action button at its bottom.
 */
public class ViewSideActionBar extends AbsViewFabActionBar {

    private int mSideBarWidth = UIProperties.dipToPix(200);

    public ViewSideActionBar(UIController controller) {
        super(controller);
    }

    public void setSideBarWidth(int width) {
        mSideBarWidth = width;
        requestLayout();
    }

    @Override
    public int getBottomBarHeight() {
        return 0;
    }

    @Override
    protected void onFabActionBarMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = MeasureSpec.getSize(heightMeasureSpec);
        mViewBottomText.measure(MeasureSpec.makeMeasureSpec(mSideBarWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        mFloatingActionMenu.measure(MeasureSpec.makeMeasureSpec(mSideBarWidth, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
    }

    @Override
    protected void onFabActionBarLayout(boolean changed, int l, int t, int r, int b) {
        int w = r - l;
        int h = b - t;
        mViewBottomText.layout(w - mSideBarWidth, 0, w, h);
        int fabW = mFloatingActionMenu.getMeasuredWidth();
        int fabH = mFloatingActionMenu.getMeasuredHeight();
        int margin = UIProperties.GetMargin();
        int left = w - mSideBarWidth + (mSideBarWidth - fabW) / 2;
        mFloatingActionMenu.layout(left, h - fabH - margin, left + fabW, h - margin);
    }
}
