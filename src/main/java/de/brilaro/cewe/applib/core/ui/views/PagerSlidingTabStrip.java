package de.brilaro.cewe.applib.core.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The tab row above a view pager: one text tab per page (the adapter's page titles); a click selects the page,
 * the selected tab is underlined by the indicator.
 */
public class PagerSlidingTabStrip extends HorizontalScrollView {

    private final LinearLayout mTabs;
    private final Paint        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ViewPager          mPager;
    private ViewPager.OnPageChangeListener mDelegate;
    private int      mCurrent;
    private int      mIndicatorColor = 0xff666666;
    private int      mIndicatorHeight = 8;
    private int      mUnderlineColor = 0x1a000000;
    private int      mUnderlineHeight = 2;
    private int      mDividerColor = 0x1a000000;
    private boolean  mDividerEnabled = true;
    private int      mDividerPadding = 12;
    private int      mTabPadding = 24;
    private int      mTextSize = 12;
    private int      mTextColor = 0xff666666;
    private int      mSelectedTextColor = 0xff666666;
    private boolean  mAllCaps = true;
    private Typeface mTypeface;
    private int      mTypefaceStyle = Typeface.BOLD;
    protected int    mTabBottomMargin;

    public PagerSlidingTabStrip(Context context) {
        this(context, null);
    }

    public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PagerSlidingTabStrip(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setFillViewport(true);
        setWillNotDraw(false);
        setHorizontalScrollBarEnabled(false);
        mTabs = new LinearLayout(context);
        mTabs.setOrientation(LinearLayout.HORIZONTAL);
        addView(mTabs, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mTextSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, mTextSize, getResources().getDisplayMetrics());
    }

    public void setViewPager(ViewPager pager) {
        mPager = pager;
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float offset, int px) {
                if (mDelegate != null) {
                    mDelegate.onPageScrolled(position, offset, px);
                }
            }

            @Override
            public void onPageSelected(int position) {
                mCurrent = position;
                updateTabStyles();
                invalidate();
                if (mDelegate != null) {
                    mDelegate.onPageSelected(position);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                if (mDelegate != null) {
                    mDelegate.onPageScrollStateChanged(state);
                }
            }
        });
        notifyDataSetChanged();
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mDelegate = listener;
    }

    /**
     * Builds the tabs again from the pager's adapter.
     */
    public void notifyDataSetChanged() {
        mTabs.removeAllViews();
        if (mPager == null || mPager.getAdapter() == null) {
            return;
        }
        int n = mPager.getAdapter().getCount();
        for (int i = 0; i < n; i++) {
            final int pos = i;
            TextView tab = new TextView(getContext());
            CharSequence title = mPager.getAdapter().getPageTitle(i);
            tab.setText(title == null ? String.valueOf(i + 1) : title);
            tab.setGravity(Gravity.CENTER);
            tab.setSingleLine();
            tab.setOnClickListener(v -> mPager.setCurrentItem(pos));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
            lp.bottomMargin = mTabBottomMargin;
            mTabs.addView(tab, lp);
        }
        mCurrent = mPager.getCurrentItem();
        updateTabStyles();
    }

    private void updateTabStyles() {
        for (int i = 0; i < mTabs.getChildCount(); i++) {
            TextView tab = (TextView) mTabs.getChildAt(i);
            tab.setPadding(mTabPadding, 0, mTabPadding, 0);
            tab.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSize);
            tab.setTypeface(mTypeface, mTypefaceStyle);
            tab.setAllCaps(mAllCaps);
            tab.setTextColor(i == mCurrent ? mSelectedTextColor : mTextColor);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int h = getHeight();
        mPaint.setColor(mUnderlineColor);
        canvas.drawRect(0, h - mUnderlineHeight, mTabs.getWidth(), h, mPaint);
        View tab = mTabs.getChildAt(mCurrent);
        if (tab != null) {
            mPaint.setColor(mIndicatorColor);
            canvas.drawRect(tab.getLeft(), h - mIndicatorHeight, tab.getRight(), h, mPaint);
        }
        if (mDividerEnabled) {
            mPaint.setColor(mDividerColor);
            for (int i = 0; i < mTabs.getChildCount() - 1; i++) {
                View t = mTabs.getChildAt(i);
                canvas.drawRect(t.getRight(), mDividerPadding, t.getRight() + 1, h - mDividerPadding, mPaint);
            }
        }
    }

    public void setIndicatorColor(int color) {
        mIndicatorColor = color;
        invalidate();
    }

    public void setIndicatorHeight(int px) {
        mIndicatorHeight = px;
        invalidate();
    }

    public void setUnderlineColor(int color) {
        mUnderlineColor = color;
        invalidate();
    }

    public void setUnderlineHeight(int px) {
        mUnderlineHeight = px;
        invalidate();
    }

    public void setDividerColor(int color) {
        mDividerColor = color;
        invalidate();
    }

    public void setDividerEnabled(boolean enabled) {
        mDividerEnabled = enabled;
        invalidate();
    }

    public void setDividerPadding(int px) {
        mDividerPadding = px;
        invalidate();
    }

    public void setTabPaddingLeftRight(int px) {
        mTabPadding = px;
        updateTabStyles();
    }

    public void setTextSize(int px) {
        mTextSize = px;
        updateTabStyles();
    }

    public void setTextColor(int color) {
        mTextColor = color;
        updateTabStyles();
    }

    public void setSelectedTextColor(int color) {
        mSelectedTextColor = color;
        updateTabStyles();
    }

    public void setAllCaps(boolean allCaps) {
        mAllCaps = allCaps;
        updateTabStyles();
    }

    public void setTypeface(Typeface typeface, int style) {
        mTypeface = typeface;
        mTypefaceStyle = style;
        updateTabStyles();
    }

    public int getCurrentPosition() {
        return mCurrent;
    }

    protected LinearLayout getTabsContainer() {
        return mTabs;
    }
}
