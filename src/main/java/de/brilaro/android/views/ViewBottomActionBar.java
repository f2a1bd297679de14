package de.brilaro.android.views;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.lifecycle.UIController;

/**
 * A text strip along the bottom with the floating action button at its right end, half over the
 * strip.
 */
public class ViewBottomActionBar extends AbsViewFabActionBar {

    public ViewBottomActionBar(UIController controller) {
        super(controller);
    }

    /** A strip with room for the number of text lines. */
    public ViewBottomActionBar(UIController controller, int nrLines) {
        super(controller, nrLines);
    }

    public void setBarBackgroundColor(int color) {
        setColorBarBackground(color);
    }

    @Override
    public int getBottomBarHeight() {
        return Math.max(UIProperties.dipToPix(56),
                mNrOfTextLines * mViewBottomText.getLineHeight() + mViewBottomText.getPaddingTop() + mViewBottomText.getPaddingBottom());
    }

    @Override
    protected void onFabActionBarMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        mViewBottomText.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(getBottomBarHeight(), MeasureSpec.EXACTLY));
        mFloatingActionMenu.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(heightMeasureSpec), MeasureSpec.AT_MOST));
    }

    @Override
    protected void onFabActionBarLayout(boolean changed, int l, int t, int r, int b) {
        int w = r - l;
        int h = b - t;
        int barH = mViewBottomText.getMeasuredHeight();
        mViewBottomText.layout(0, h - barH, w, h);
        int fabW = mFloatingActionMenu.getMeasuredWidth();
        int fabH = mFloatingActionMenu.getMeasuredHeight();
        int margin = UIProperties.GetMargin();
        int bottom = h - barH / 2 + Math.min(fabH / 2, barH / 2);
        mFloatingActionMenu.layout(w - fabW - margin, bottom - fabH, w - margin, bottom);
    }
}
