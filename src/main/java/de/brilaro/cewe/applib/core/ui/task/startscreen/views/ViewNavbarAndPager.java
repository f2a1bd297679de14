/*
 * Stacks a tab strip of fixed 44 dp height above a ViewPager2 that fills the remaining space. The
 * strip is bound to the pager so its tabs follow the pager's pages. setAdapter and
 * notifyDatasetChanged refresh the pager and the strip together. After the view is detached, a
 * delayed Nullifier unbinds the strip and adapter only if the view is still detached, holding the
 * view through a weak reference.
 */
package de.brilaro.cewe.applib.core.ui.task.startscreen.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.PagerAdapter;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.views.PagerSlidingTabStrip2;
import de.brilaro.cewe.applib.core.utils.Compat;

import java.lang.ref.WeakReference;

public class ViewNavbarAndPager extends ViewGroup {
    /**
     * 44 dp in pixels for this density, set once in the constructor.
     */
    private int SUBBAR_HEIGHT;
    protected PagerSlidingTabStrip2 mNavbar;
    protected ViewPager2 mViewPager;

    public ViewNavbarAndPager(Context context) {
        super(context);
        Context context2=getContext();
        setBackgroundColor(getContext().getResources().getColor(R.color.photodesk_side_bar_background));
        SUBBAR_HEIGHT = UIProperties.dipToPix(44);
        mNavbar = new PagerSlidingTabStrip2(getContext());
        mNavbar.setId(Compat.generateViewId());
        mNavbar.setUnderlineHeight(UIProperties.dipToPix(1));
        mNavbar.setUnderlineColor(Color.LTGRAY);
        mNavbar.setUnderlineDistance(UIProperties.dipToPix(6));
        mNavbar.setSelectedTextColor(context2.getResources().getColor(R.color.pager_indicator_color));
        mNavbar.setIndicatorHeight(0);
        mNavbar.setDividerEnabled(false);
        mNavbar.setAllCaps(false);
        mNavbar.setTabBottomMargin(UIProperties.dipToPix(14));
        mNavbar.setTabPaddingLeftRight(UIProperties.dipToPix(12));
        mNavbar.setDividerPadding(UIProperties.dipToPix(16));
        mNavbar.setTypeface(null, Typeface.NORMAL);
        mNavbar.setTextColor(Color.DKGRAY);
        // 15 sp is converted to pixels and truncated to an int before being passed to the strip.
        mNavbar.setTextSize((int) TypedValue.
                applyDimension(TypedValue.COMPLEX_UNIT_SP, 15, context2.getResources().getDisplayMetrics()));
        mNavbar.setIndicatorColor(context2.getResources().getColor(R.color.pager_indicator_color));
        mNavbar.setBackgroundColor(Color.WHITE);
        addView(mNavbar);


        mViewPager = new ViewPager2(getContext());
        mViewPager.setId(Compat.generateViewId());
        addView(mViewPager);
        // Binding happens after both children exist, so the strip can read the pager.
        mNavbar.setViewPager(mViewPager);



    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The default pass records this group's own measured size from the incoming specs; the
        // children are measured below.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int neww = MeasureSpec.getSize(widthMeasureSpec);
        int newh = MeasureSpec.getSize(heightMeasureSpec);
        int exactWidthMeasureSpec = MeasureSpec.makeMeasureSpec(neww, MeasureSpec.EXACTLY);


        if (mNavbar != null && mNavbar.getVisibility() != View.GONE) {
            int navbarHeightMeasureSpec = MeasureSpec.makeMeasureSpec(SUBBAR_HEIGHT, MeasureSpec.EXACTLY);
            mNavbar.measure(exactWidthMeasureSpec, navbarHeightMeasureSpec);
            // The pager gets the height left below the strip as an exact size; for example, 800 px
            // total with a 44 dp strip at density 2 (88 px) leaves 712 px.
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(newh - mNavbar.getMeasuredHeight(), MeasureSpec.EXACTLY);
        }
        // If the strip is gone, the pager receives the parent's specs unchanged; its width spec is
        // always the original one, not the exact copy.
        mViewPager.measure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int w = r - l;
        int h = b - t;
        // Children are placed in this group's own coordinates, so the top starts at 0 rather than
        // the parent's offset.
        t = 0;


        // navbar on top, pager fills the remaining space below
        if (mNavbar.getVisibility() != View.GONE) {
            mNavbar.layout(0, t, w, mNavbar.getMeasuredHeight() + t);
            t += mNavbar.getMeasuredHeight();
            h -= mNavbar.getMeasuredHeight();
        }

        // The pager runs from just below the strip to the bottom of the group.
        mViewPager.layout(0, t, w, h + t);
    }

    public void setAdapter(PagerAdapter adapter) {
        mViewPager.setAdapter(adapter);
        // The strip refresh is posted to the main looper, so it runs on a later pass of the
        // message loop and not during setAdapter; a null adapter skips it.
        if (adapter != null)
            new Handler(Looper.getMainLooper()).post(() -> mNavbar.notifyDataSetChanged());
    }

    public PagerAdapter getAdapter() {
        return mViewPager.getAdapter();
    }

    public ViewPager2 getPager() {
        return mViewPager;
    }

    public PagerSlidingTabStrip2 getNavbar() {
        return mNavbar;
    }

    public void notifyDatasetChanged() {
        // The adapter is notified first so the strip rebuilds from the updated page data.
        PagerAdapter adapter = mViewPager.getAdapter();
        if (adapter != null)
            adapter.notifyDataSetChanged();
        mNavbar.notifyDataSetChanged();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Unbinds the strip and adapter 1 to 2 s after detaching. It does nothing if the view has
        // been attached again by then.
        new Handler(Looper.getMainLooper()).postDelayed(
                new Nullifier(this), 1000 + ((int) (Math.random() * 1000)));
    }

    /**
     * Holds the view only weakly, so a view that is no longer referenced can be collected while
     * this runnable waits in the handler queue.
     */
    static class Nullifier implements Runnable {
        WeakReference<ViewNavbarAndPager> pagerWeakReference;

        public Nullifier(ViewNavbarAndPager pager) {
            pagerWeakReference = new WeakReference<>(pager);
        }

        @Override
        public void run() {
            ViewNavbarAndPager pager = pagerWeakReference.get();
            // A non-null window token means the view has been attached again, so nothing is
            // unbound.
            if (pager == null || pager.getWindowToken() != null)
                return;
            // Each unbind has its own guard, so a failure in the first does not skip the second;
            // both failures are ignored.
            try {
                if (pager.mNavbar != null)
                    pager.mNavbar.setViewPager(null);
            } catch (Throwable e) {
                //empty
            }
            try {
                if (pager.mViewPager != null)
                    pager.mViewPager.setAdapter(null);
            } catch (Throwable e) {
                //empty
            }
        }
    }
}
