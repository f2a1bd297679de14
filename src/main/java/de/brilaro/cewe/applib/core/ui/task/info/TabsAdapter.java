package de.brilaro.cewe.applib.core.ui.task.info;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import de.brilaro.cewe.applib.core.R;

/**
 * The pages of the info screen, by the title each has in {@link #mTabs}: customer service first, then the legal
 * texts and the licences. A page is made once and kept.
 */
public class TabsAdapter extends PagerAdapter {

    /** The titles of the pages, in their order. */
    public static final int[] mTabs = {R.string.customer_service, R.string.info_legal_notice, R.string.info_terms,
            R.string.info_privacy, R.string.info_licenses};

    private final Context       mContext;
    private final AbsInfoView[] mViews = new AbsInfoView[mTabs.length];

    public TabsAdapter(Context context) {
        mContext = context;
    }

    private AbsInfoView create(int position) {
        switch (position) {
            case 0:
                return new InfoViewCustomerService(mContext);
            case 1:
                return new InfoViewHtml(mContext, InfoViewHtml.Kind.LEGAL_NOTICE, mTabs[position]);
            case 2:
                return new InfoViewHtml(mContext, InfoViewHtml.Kind.TERMS_AND_CONDITIONS, mTabs[position]);
            case 3:
                return new InfoViewHtml(mContext, InfoViewHtml.Kind.PRIVACY_POLICY, mTabs[position]);
            default:
                return new InfoViewLicenses(mContext);
        }
    }

    @Override
    public int getCount() {
        return mTabs.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return mContext.getString(mTabs[position]);
    }

    /**
     * @param container the pager to put the page into; null only gives the page
     */
    @Override
    public AbsInfoView instantiateItem(ViewGroup container, int position) {
        if (mViews[position] == null) {
            mViews[position] = create(position);
        }
        AbsInfoView v = mViews[position];
        if (container != null && v.getParent() == null) {
            container.addView(v);
        }
        return v;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
