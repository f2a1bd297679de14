package de.brilaro.cewe.applib.core.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

/**
 * The tab row of the start screen: like {@link PagerSlidingTabStrip}, with the underline set off below the tabs.
 */
public class PagerSlidingTabStrip2 extends PagerSlidingTabStrip {

    private int mUnderlineDistance;

    public PagerSlidingTabStrip2(Context context) {
        super(context);
    }

    public PagerSlidingTabStrip2(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setUnderlineDistance(int px) {
        mUnderlineDistance = px;
        setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(), px);
        invalidate();
    }

    /**
     * @param px the space between a tab's text and the tab's bottom
     */
    public void setTabBottomMargin(int px) {
        mTabBottomMargin = px;
        notifyDataSetChanged();
    }

    public int getUnderlineDistance() {
        return mUnderlineDistance;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }
}
