/*
 * Feeds a horizontal ViewPager whose pages are each a vertical ViewPagerVer. Each ViewPagerVer is
 * built lazily in instantiateItem from the PageInfo at that position and cached in mPages by
 * horizontal index. Each vertical pager gets its sub-page adapter from the article controller. It
 * pushes its scroll position and current item into the shared background, so the background's tile
 * offset follows the vertical page shown. A vertical position requested through setCurrentItem
 * before its pager exists is parked in the mSetCurrentItem fields and applied by setPrimaryItem
 * once that horizontal page becomes primary. goUp, goDown, getCurrentItem and onPageChanged look
 * the pager up in mPages and fall back to false, 0 or doing nothing for pages not built.
 */
package de.brilaro.cewe.applib.core.ui.task.startscreen.views.pagerhor;

import android.content.res.Configuration;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import de.brilaro.cewe.applib.core.ui.task.startscreen.model.PageInfo;
import de.brilaro.cewe.applib.core.ui.task.startscreen.model.PageType;
import de.brilaro.cewe.applib.core.ui.task.startscreen.views.ICeweScreen;
import de.brilaro.cewe.applib.core.ui.task.startscreen.views.background.IViewBackgroundiety;
import de.brilaro.cewe.applib.core.ui.task.startscreen.views.pagerver.AdapterScreen;
import de.brilaro.cewe.applib.core.ui.task.startscreen.views.pagerver.ViewPagerVer;
import de.brilaro.core.log.Log;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AdapterPagerHor extends PagerAdapter {

	/**
	 * Horizontal index last handled by setPrimaryItem; -1 means none yet, so the first lookup of
	 * the previous pager finds nothing.
	 */
	private int mLastPrimaryItem = -1;

	private final ICeweScreen mCeweScreen;

	/**
	 * Built vertical pagers keyed by horizontal position; entries are added in instantiateItem and
	 * removed in destroyItem.
	 */
	private Map<Integer, ViewPagerVer> mPages;

	private List<PageInfo> mPagesInfo;

	private ISupportArticleController mArticleController;

	IViewBackgroundiety mViewBackground;

	/**
	 * Pending jump for a horizontal page that is not built yet: target horizontal index, target
	 * vertical index and whether to animate. Both indices are null when nothing is pending.
	 */
	private Integer mSetCurrentItemHor;
	private Integer mSetCurrentItemVer;
	private boolean mCurrentItemSmooth;

	public AdapterPagerHor(final ICeweScreen ceweScreen, final List<PageInfo> pagesInfo, final ISupportArticleController articleController,
		final IViewBackgroundiety pViewBackground) {

		mCeweScreen = ceweScreen;
		mPages = new HashMap<>();
		mPagesInfo = pagesInfo;
		mArticleController = articleController;
		mViewBackground = pViewBackground;
	}

	@Override
	public int getCount() {
		return mPagesInfo.size();
	}

	@Override
	public boolean isViewFromObject(final View view, final Object object) {
		// Reference comparison works because instantiateItem returns the pager view itself as the
		// page key object.
		return view == (View) object;

	}

	@Override
	public Object instantiateItem(final ViewGroup container, final int position) {

		// A cached pager is returned as it is; only a missing entry leads to building a new one.
		ViewPagerVer view = mPages.get(position);

		if (view == null) {

			if (mPages.containsKey(position)) {
				return mPages.get(position);
			} else {
				PageInfo pageInfo = mPagesInfo.get(position);
				final AdapterScreen adapterSubPages;

				// Page ids map one to one onto PageType values; any id not listed falls back to
				// the WELCOME screen.
				switch (pageInfo.getId()) {
					case BOOK:
						adapterSubPages = mArticleController.createScreen(PageType.BOOK, mCeweScreen);
						break;
					case WALL_ART:
						adapterSubPages = mArticleController.createScreen(PageType.WALL_ART, mCeweScreen);
						break;
					case GREETING_CARDS:
						adapterSubPages = mArticleController.createScreen(PageType.GREETING_CARDS, mCeweScreen);
						break;
					case CALENDAR:
						adapterSubPages = mArticleController.createScreen(PageType.CALENDAR, mCeweScreen);
						break;
					case FOTO:
						adapterSubPages = mArticleController.createScreen(PageType.FOTO, mCeweScreen);
						break;
					case CASES:
						adapterSubPages = mArticleController.createScreen(PageType.CASES, mCeweScreen);
						break;
					case GIFT:
						adapterSubPages = mArticleController.createScreen(PageType.GIFT, mCeweScreen);
						break;
					case POSTCARD:
						adapterSubPages = mArticleController.createScreen(PageType.POSTCARD, mCeweScreen);
						break;
					case INSTANTPRINT:
						adapterSubPages = mArticleController.createScreen(PageType.INSTANTPRINT, mCeweScreen);
						break;
					case MORE_APPS:
						adapterSubPages = mArticleController.createScreen(PageType.MORE_APPS, mCeweScreen);
						break;
					default:
						adapterSubPages = mArticleController.createScreen(PageType.WELCOME, mCeweScreen);
						break;
				}

				view = new ViewPagerVer(mCeweScreen.getContext()) {
					// True until the first scroll after creation or after a configuration change;
					// that first scroll only redraws the background and leaves its tile offset
					// alone.
					boolean firstStart = true;

					@Override
					protected void onConfigurationChanged(final Configuration newConfig) {
						super.onConfigurationChanged(newConfig);
						firstStart = true;
					}

					@Override
					public void scrollTo(final int x, final int y) {
						super.scrollTo(x, y);

						// When the shown vertical item, say 2, differs from the background's tile
						// Y offset, say 0, the offset is moved to 2; otherwise, or on the first
						// scroll, the flag is cleared and the background is redrawn.
						if (getCurrentItem() != mViewBackground.getTileOffsetY() && firstStart == false) {
							if (mViewBackground.setTileOffset(mViewBackground.getTileOffsetX(), getCurrentItem())) {
								Log.d(getClass(), "Tile offset of the background has been adjusted.");
							}
						} else {
							firstStart = false;
							mViewBackground.getView().invalidate();
						}

						// The background follows the vertical scroll, clamped at 0 so overscroll
						// above the top never passes a negative value.
						mViewBackground.setScroll(mViewBackground.getInternalScrollX(), Math.max(0, x));
					}
				};

				view.setAdapter(adapterSubPages);
				view.setUseLegacyScrollingBehaviour(true);
				// Forwards each vertical page selection to the sub-page adapter.
				view.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
					@Override
					public void onPageSelected(int position) {
						adapterSubPages.onPageChanged(position);
					}

					@Override
					public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

					}

					@Override
					public void onPageScrollStateChanged(int state) {

					}
				});

				// A new pager always starts at its top sub-page.
				view.setCurrentItem(0);
				mPages.put(position, view);
				container.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			}
		}
		return view;
	}

	@Override
	public void setPrimaryItem(final ViewGroup container, final int position, final Object object) {
		super.setPrimaryItem(container, position, object);

		// Runs only when the primary horizontal page changes, not on every repeated call the
		// ViewPager makes during a scroll.
		if (mLastPrimaryItem != position) {

			final ViewPagerVer pagerVer = mPages.get(position);

			if (pagerVer != null) {

				// A pending jump for this page is applied and then cleared; otherwise the newly
				// shown page starts at its top.
				if (mSetCurrentItemHor != null && mSetCurrentItemHor == position) {
					pagerVer.setCurrentItem(mSetCurrentItemVer, mCurrentItemSmooth);

					mSetCurrentItemHor = null;
					mSetCurrentItemVer = null;
				} else {
					pagerVer.setCurrentItem(0);
				}
			}

			// mLastPrimaryItem still holds the page being left, because it is updated only at the
			// end; on the first call it is -1 and nothing is found.
			final ViewPagerVer pagerVerLast = mPages.get(mLastPrimaryItem);

			if (pagerVerLast != null) {
				// The page being left is reset to its top unless a jump to this position is still
				// pending, which can only be the case when the new page's pager was not found
				// above.
				if (mSetCurrentItemHor != null && mSetCurrentItemHor == position) {

					pagerVerLast.setCurrentItem(mSetCurrentItemVer, mCurrentItemSmooth);
				} else {
					pagerVerLast.setCurrentItem(0);
				}
			}

			if (pagerVerLast != null) {
				// The background's tile Y offset is taken from the page being left, after the
				// reset above.
				if (mViewBackground.setTileOffset(mViewBackground.getTileOffsetX(), pagerVerLast.getCurrentItem())) {
					Log.d(getClass(), "Tile offset of the background has been adjusted.");
				}
			}

			mLastPrimaryItem = position;
		}

	}

	@Override
	public void destroyItem(final ViewGroup container, final int position, final Object object) {
		// Also releases the sub-page adapter and drops the cache entry, so a later instantiateItem
		// for this position builds a fresh pager.
		container.removeView((View) object);
		((AdapterScreen) mPages.get(position).getAdapter()).destroy();
		mPages.remove(Integer.valueOf(position));
	}

	/**
	 * Releases every cached sub-page adapter; the pagers themselves stay in mPages.
	 */
	public void destroy() {

		for (final ViewPagerVer page : mPages.values()) {
			if (page != null && page.getAdapter() != null) {
				((AdapterScreen) page.getAdapter()).destroy();
			}
		}

	}

	/**
	 * Moves the vertical pager one page up and syncs the background tile offset. Returns false
	 * when the pager is missing or already at item 0.
	 */
	public boolean goUp(final int primaryItem) {
		final ViewPagerVer pagerVer = mPages.get(primaryItem);

		if (pagerVer != null && pagerVer.getCurrentItem() > 0) {
			pagerVer.setCurrentItem(pagerVer.getCurrentItem() - 1);
			if (mViewBackground.setTileOffset(mViewBackground.getTileOffsetX(), pagerVer.getCurrentItem())) {
				Log.d(getClass(), "Tile offset of the background has been adjusted.");
			}
			return true;
		}
		return false;
	}

	public void goDown(final int primaryItem) {

		final ViewPagerVer pagerVer = mPages.get(primaryItem);

		// Stops at the last sub-page: with 4 sub-pages, item 3 is the limit.
		if (pagerVer != null && pagerVer.getCurrentItem() < pagerVer.getAdapter().getCount() - 1) {
			pagerVer.setCurrentItem(pagerVer.getCurrentItem() + 1);
			if (mViewBackground.setTileOffset(mViewBackground.getTileOffsetX(), pagerVer.getCurrentItem())) {
				Log.d(getClass(), "Tile offset of the background has been adjusted.");
			}
		}

	}

	/**
	 * Returns 0 for a horizontal page whose pager is not built.
	 */
	public int getCurrentItem(final int position) {
		final ViewPagerVer pagerVer = mPages.get(position);

		if (pagerVer == null) {
			return 0;
		}
		return pagerVer.getCurrentItem();
	}

	/**
	 * For an unbuilt page, the target is stored and setPrimaryItem applies it when that page
	 * becomes primary. For a built page, any pending target is dropped and the jump is made at
	 * once.
	 */
	public void setCurrentItem(final int horPage, final int verPage, final boolean smooth) {
		final ViewPagerVer pagerVer = mPages.get(horPage);

		if (pagerVer == null) {
			mSetCurrentItemHor = horPage;
			mSetCurrentItemVer = verPage;
			mCurrentItemSmooth = smooth;
			return;
		}

		mSetCurrentItemHor = null;
		mSetCurrentItemVer = null;

		pagerVer.setCurrentItem(verPage, smooth);
	}

	public void onPageChanged(final int horPos, final int verPos) {
		ViewPagerVer pagerVer = mPages.get(horPos);
		if (pagerVer != null && pagerVer.getAdapter() instanceof AdapterScreen) {
			((AdapterScreen) pagerVer.getAdapter()).onPageChanged(verPos);
		}
	}

	public void addItem(final PageInfo item) {
		mPagesInfo.add(item);
		// notifyDataSetChanged makes the ViewPager read getCount again and show the added pages.
		notifyDataSetChanged();
	}

	public void addAll(final Collection<PageInfo> items) {
		mPagesInfo.addAll(items);
		notifyDataSetChanged();
	}

	@Override
	public CharSequence getPageTitle(final int position) {
		return mPagesInfo.get(position).getName();
	}

	public void onTabSelected(int primaryPosition, int currentPosition) {

		// Acts only when currentPosition is within one of primaryPosition; for example, primary 3
		// accepts 2, 3 and 4.
		if (currentPosition > primaryPosition + 1 || currentPosition < primaryPosition - 1) {
			return;
		}

		final ViewPagerVer pagerVer = mPages.get(primaryPosition);

		if (pagerVer == null) {
			return;
		}

		final AdapterScreen adapter = (AdapterScreen) pagerVer.getAdapter();

		if (adapter.needsFullRefresh()) {
			adapter.onTabSelected();
			// Setting the same adapter again makes the vertical pager rebuild all its sub-pages
			// after the refresh.
			pagerVer.setAdapter(adapter);
		}
	}
}
