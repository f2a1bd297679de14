package de.brilaro.cewe.applib.core.ui.views;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import java.util.ArrayList;
import java.util.List;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.views.ViewImage2;
import de.brilaro.cewe.applib.core.ui.UIController;
import std.datasource.abstractions.dao.Id;

/**
 * Images shown big over a screen, one page each, opened from a thumbnail; an action button acts on them and back
 * (or a click, if enabled) closes them.
 */
public class ExpandedViewPager extends FrameLayout {

    private final UIController<?> mController;
    private final ViewPager       mPager;
    private final ImageButton     mAction;
    private final List<Id>        mIds = new ArrayList<>();
    private int     mPadL, mPadT, mPadR, mPadB;
    private boolean mClickToClose = true;

    public ExpandedViewPager(UIController<?> controller) {
        super(controller.getContext());
        mController = controller;
        mPager = new ViewPager(getContext());
        mPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return mIds.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                ViewImage2 image = new ViewImage2(getContext());
                image.setPadding(mPadL, mPadT, mPadR, mPadB);
                image.setImageAsync(mController.getGlobalVFSPool(), mIds.get(position));
                image.setOnClickListener(v -> {
                    if (mClickToClose) {
                        close();
                    }
                });
                container.addView(image);
                return image;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
                ((ViewImage2) object).destroy();
            }

            @Override
            public int getItemPosition(Object object) {
                return POSITION_NONE;
            }
        });
        addView(mPager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mAction = new ImageButton(getContext());
        int m = UIProperties.GetMargin();
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.END);
        lp.setMargins(m, m, m, m);
        addView(mAction, lp);
        setVisibility(GONE);
    }

    public void setImagePadding(int left, int top, int right, int bottom) {
        mPadL = left;
        mPadT = top;
        mPadR = right;
        mPadB = bottom;
    }

    public void setClickToCloseEnabled(boolean enabled) {
        mClickToClose = enabled;
    }

    public void setActionButtonVisibility(int visibility) {
        mAction.setVisibility(visibility);
    }

    public void setColorActionButton(int colorRes) {
        mAction.setBackgroundColor(getResources().getColor(colorRes));
    }

    public void setIconActionButton(int drawableRes) {
        mAction.setImageResource(drawableRes);
    }

    public void setOnClickActionButton(View.OnClickListener listener) {
        mAction.setOnClickListener(listener);
    }

    /**
     * Opens the images over the screen, starting with the first.
     */
    public void zoomImageFromThumb(View thumb, List<Id> ids) {
        mIds.clear();
        mIds.addAll(ids);
        mPager.getAdapter().notifyDataSetChanged();
        mPager.setCurrentItem(0, false);
        setVisibility(VISIBLE);
        bringToFront();
    }

    public boolean isOpen() {
        return getVisibility() == VISIBLE;
    }

    public void close() {
        setVisibility(GONE);
    }

    /**
     * @return true when back closed the images
     */
    public boolean onBackButtonPress() {
        if (isOpen()) {
            close();
            return true;
        }
        return false;
    }
}
