package de.brilaro.cewe.applib.core.ui.task.info;

import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.lifecycle.StandardActionbarConfigurator;
import de.brilaro.android.core.ui.lifecycle.SwitchingException;
import de.brilaro.android.core.ui.lifecycle.UIStates;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.modules.CWMAnalytics;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.pricelist_new.ViewPriceListEntry;
import de.brilaro.cewe.applib.core.ui.views.PagerSlidingTabStrip;
import de.brilaro.cewe.applib.core.ui.views.ViewContainerFragmentLike;
import de.brilaro.core.log.Log;

/**
 * With tab 0, only the customer service view is shown. Any other tab gives a list/detail layout.
 * Phones show the list first, while tablets show the list and details together.
 */
public class UIS_Info extends AbsUISInfo {
	private ViewPager mViewPager;
	/**
	 * Typed copy of the controller. It is assigned after super() returns, so it is still null
	 * during the base constructor.
	 */
	private UIController mController;
	private ViewContainerFragmentLike mMainLayout;
	private CurrentState mCurrentState;
	private ListView mListView;

	public UIS_Info(UIController ctrl) throws SwitchingException {
		this(ctrl, 0);
	}

	public UIS_Info(UIController ctrl,int tab) throws SwitchingException {
		super(ctrl);
		ctrl.getCEWE().getModule(CWMAnalytics.class).getAnalytics().setActiveScreen(this.getClass().getSimpleName(), ctrl.getActivity());
		mCurrentState = CurrentState.CATEGORIES;
		this.mController = ctrl;
		setBackgroundColor(Color.WHITE,false);
		// Decide if we want to show a single CustomerServiceView or a Fragment with ListView/ViewPager and the CSV as content
		if (tab==0) { // Always single CSV when tab is 0
			// Replaces the hotline title set by the base constructor.
			setContentView(createDetailView(ctrl, tab));
			setupActionBar(mController, R.string.customer_service);
		} else {
			// Setup of tabviews (fragments) and set list view content
			mMainLayout = new ViewContainerFragmentLike(this.getContext(),this.mController);
			setContentView(mMainLayout);
			mMainLayout.addMainView(createTabList());
			// For tablets: Add ViewPager with details in the sub view
			if (mMainLayout.isTabletView()) {
				// Tablets start with details visible. switchToPreviousSubView then never returns
				// them to the list.
				mCurrentState = CurrentState.DETAILS;
				mMainLayout.addSubView(createDetailView(ctrl, tab), UIStates.UIDirection.Forward);
			}
		}
	}

	// Switch to given sub view from list view
	private boolean switchToNextSubView(int pos) {
		// pos is an index into TabsAdapter.mTabs, which is the list position plus 1. If no detail
		// view comes back, CATEGORIES falls through to the DETAILS case.
		View newView;
		switch (mCurrentState) {
			case CATEGORIES:
				mCurrentState = CurrentState.DETAILS;
				newView = createDetailView(mController, pos);
				if (newView!=null) {
					mMainLayout.addSubView(newView, UIStates.UIDirection.Forward);
					return true;
				}
			case DETAILS:
				// Already showing details: only the existing pager moves.
				mViewPager.setCurrentItem(pos);
				return true;
			default: return false;
		}
	}

	// Nested handling: Go back etc to avoid multiple UiStates created
	private boolean switchToPreviousSubView() {
		// False means nothing was handled here, and the caller leaves this UIS.
		switch (mCurrentState) {
			case CATEGORIES : return false;
			case DETAILS:
				// Only phones switch back to the list
				if (!mMainLayout.isTabletView()) {
					mCurrentState = CurrentState.CATEGORIES;
					// The list is added again as a Backward sub view, and the list title is
					// restored.
					mMainLayout.addSubView(createTabList(), UIStates.UIDirection.Backward);
					setupActionBar(mController, R.string.nav_hotline);
					return true;
				}
			// Tablets fall through to here, so back leaves the whole screen.
			default: return false;
		}
	}

	// TabList shown as dedicated part (single with menu on phone or master in tablet)
	private View createTabList() {
		// Entry 0 (customer service) is dropped, so list row p shows tab p+1. With n tabs the list
		// has n-1 rows, and an empty mTabs throws on the negative size.
		int[] infoEntries = new int[TabsAdapter.mTabs.length-1]; // Do not show customer service in list
		System.arraycopy(TabsAdapter.mTabs, 1, infoEntries, 0, TabsAdapter.mTabs.length-1);
		mListView = new ListView(getContext());
		BaseAdapter listAdapter = new BaseAdapter() {
			@Override
			public int getCount() {
				return infoEntries.length;
			}

			@Override
			public String getItem(int pos) {
				return mController.getResources().getString(infoEntries[pos]);
			}

			@Override
			public long getItemId(int i) {
				// The id is the string resource of the entry.
				return infoEntries[i];
			}

			@Override
			public View getView(int pos, View view, ViewGroup parent) {
				// Builds a new row on every call; the recycled view is ignored.
				ViewPriceListEntry contentTab = new ViewPriceListEntry(mController.getContext());
				int dip = 2 * UIProperties.GetMargin();
				contentTab.setPadding(dip, dip, dip, dip);
				contentTab.setTitle(getItem(pos));
				return contentTab;
			}
		};
		mListView.setAdapter(listAdapter);
		// SET LISTENER
		mListView.setOnItemClickListener((adapterView, view, pos, id) -> {
			// Adds 1 to map the list row back to its mTabs index.
			switchToNextSubView(pos+1);
		});
		// Single choice lets onPageSelected highlight the row of the current page.
		mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		return mListView;
	}

	// Tab View on its own. Removes complexity from createView() decision making part of code
	private View createDetailView(UIController ctrl, int tab) {
		// Each call replaces mViewPager, so navigation and release act on the most recently
		// created pager.
		View view = this.getActivity().getLayoutInflater().inflate(R.layout.tabs_view, null);
		// Get the view pager from the layout file to initialize the tab adapter and pass it to the navigation view
		PagerSlidingTabStrip vTabStrip = (PagerSlidingTabStrip) view.findViewById(R.id.tabs);
		final int thick = UIProperties.dipToPix(3);
		// Tab strip height is 49dp on tablets and 35dp on phones. The cast assumes RelativeLayout
		// params.
		if (vTabStrip.getLayoutParams() != null) {
			((RelativeLayout.LayoutParams) vTabStrip.getLayoutParams()).height = UIProperties.dipToPix(UIProperties.IsScreenTablet()?49:35);
		}
		vTabStrip.setUnderlineHeight(thick);
		vTabStrip.setUnderlineColor(0xff808080);
		vTabStrip.setSelectedTextColor(mContext.getResources().getColor(R.color.pager_indicator_color));
		vTabStrip.setIndicatorHeight(thick);
		vTabStrip.setDividerEnabled(false);
		vTabStrip.setAllCaps(false);
		vTabStrip.setTabPaddingLeftRight(UIProperties.dipToPix(12));
		vTabStrip.setTypeface(null, Typeface.NORMAL);
		// Text size is 20sp on tablets and 15sp on phones, converted to pixels.
		vTabStrip.setTextSize((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, UIProperties.IsScreenTablet() ? 20: 15, mContext.getResources().getDisplayMetrics()));
		vTabStrip.setIndicatorColor(mContext.getResources().getColor(R.color.pager_indicator_color));
		vTabStrip.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int pos) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
		mViewPager = (ViewPager) view.findViewById(R.id.pager);
		TabsAdapter tabsAdapter = new TabsAdapter(ctrl.getContext());
		mViewPager.setAdapter(tabsAdapter);
		mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int i) {
				// Update the action bar for the selected tab
				AbsInfoView instantiatedView = ((TabsAdapter) mViewPager.getAdapter()).instantiateItem(null, i);
				if (instantiatedView!=null) {
					UIController.CWActionbarConfigurator actionbarConfigurator = getActionbarConfigurator();
					Log.w(getClass(), "Setting ActionBarCustomViewTitle from AbsUISInfo! (Title: " + getRString(R.string.nav_hotline) + ")");
					actionbarConfigurator.setHierarchyUpAction(R.string.nav_hotline, new StandardActionbarConfigurator.OnMenuItemClicked() {
						@Override
						public void onMenuItemClicked(MenuItem menuItem) {
							UIS_Info.this.goBackUpAction();
						}
					});
					// The title comes from the resource of the selected tab.
					setupActionBar(ctrl, TabsAdapter.mTabs[i]);
					instantiatedView.setCustomActionBarView(actionbarConfigurator);
					actionbarConfigurator.apply();
					// Tab i is list row i-1.
					if (mListView!=null) mListView.setItemChecked(i-1, true);
				}
			}

			@Override
			public void onPageScrollStateChanged(int i) {
			}
		});
		vTabStrip.setViewPager(mViewPager);
		// Navigation happens through the list and setCurrentItem instead.
		vTabStrip.setVisibility(View.GONE); // The tab strip is hidden
		// This runs after the adapter is set, so the requested tab exists.
		mViewPager.setCurrentItem(tab);
		return view;
	}

	@Override
	protected void release() {
		super.release();
	}

	@Override
	protected boolean releasePriorStateChange(Runnable target) {
		// Detach the adapter from the view pager
		if (mViewPager!=null) mViewPager.setAdapter(null);
		return super.releasePriorStateChange(target);
	}

	@Override
	public boolean dispatchBackButtonClick() {
		if (!switchToPreviousSubView()) {
			goBackToPriorUIState();
		}
		// Always consumes back, whether it moved within the layout or left the screen.
		return true;
	}

	@Override
	public String getName() {
		return "info";
	}

	/*
	 * States of the list/detail layout
	 */
	public enum CurrentState {
		CATEGORIES, DETAILS
	}
}
