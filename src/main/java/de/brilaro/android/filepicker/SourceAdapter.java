/*
 * Lists the visible sources of an ISourceManager, each drawn as a ViewSource with its name and an
 * icon colored by online state. Every notify call first rebuilds the filtered list, so counts and
 * items match what the view is told. If no online state is known yet, an asynchronous check colors
 * the icon later on the main thread. mBoundSources guards that callback so a recycled view keeps
 * its current source's icon. destroy removes the login listener registered in the constructor.
 */
package de.brilaro.android.filepicker;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;

import de.brilaro.android.core.ui.model.IAdapterViewSize;
import de.brilaro.android.core.ui.mvw.model.MVAbsAdapter;
import de.brilaro.android.datasourceviewgetter.Utils;
import de.brilaro.android.sourcemanager.ContextProvider;
import de.brilaro.android.sourcemanager.ISourceManager;
import de.brilaro.android.sourcemanager.SM;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import std.Destroyable;
import std.Optional;
import std.Result;
import std.concurrent.Exec;
import std.datasource.DSErr;
import std.datasource.abstractions.dao.Id;

class SourceAdapter extends MVAbsAdapter implements Destroyable, IAdapterViewSize, IAdapterId {
	private final ISourceManager mSM;
	private final ISourceManager.OnLoginStatusChangedListener mOnLoginStatusChangedListener;
	private List<ISourceManager.ISource> mListSources = new ArrayList<>();
	private ContextProvider mContextProvider;
	/**
	 * Maps each view to the source it was last bound to, so a late online check can tell whether
	 * its view was rebound meanwhile; weak keys let dropped views be collected.
	 */
	private final Map<View, ISourceManager.ISource> mBoundSources = new WeakHashMap<>();

	/**
	 * Only affects icons drawn from a cached last-known state; the asynchronous check colors a
	 * source offline regardless of this flag.
	 */
	private boolean mGrayoutOfflineSources = false;

	public boolean isGrayoutOfflineSources() {
		return mGrayoutOfflineSources;
	}

	public void setGrayoutOfflineSources(boolean mGrayoutOfflineSources) {
		this.mGrayoutOfflineSources = mGrayoutOfflineSources;
	}

	SourceAdapter(ContextProvider contextProvider, ISourceManager sourceManager) {
		mSM = sourceManager;
		mContextProvider = contextProvider;
		updateList();
		// A login change can alter which sources are visible, so the list is rebuilt and listeners
		// are told to invalidate.
		mOnLoginStatusChangedListener = SM.get().registerOnLoginStatusChangedListener((source, isLoggedIn) -> notifyDataSetInvalidated());
	}

	@Override
	public void notifyDataSetChanged() {
		updateList();
		super.notifyDataSetChanged();
	}

	@Override
	public void notifyDataSetInvalidated() {
		updateList();
		super.notifyDataSetInvalidated();
	}

	@Override
	public void notifyDataSetAdded() {
		updateList();
		super.notifyDataSetAdded();
	}

	/**
	 * Keeps the order of getSources and swaps in a new list only after filtering, so getCount and
	 * getItem always see a complete list.
	 */
	private void updateList() {
		List<ISourceManager.ISource> list = new ArrayList<>();
		List<ISourceManager.ISource> sources = mSM.getSources();
		for (ISourceManager.ISource source : sources) {
			if (source.isVisible()) {
				list.add(source);
			}
		}
		mListSources = list;
	}

	@Override
	public int getCount() {
		return mListSources.size();
	}

	@Override
	public ISourceManager.ISource getItem(int position) {
		return mListSources.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so they are not stable when the list is rebuilt.
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		return 0;
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		return getView(position, convertView, parent, false);
	}

	/**
	 * With onlyMesearDontBind set, returns a new or recycled view without binding, which getSize
	 * uses for measuring.
	 */
	public View getView(int position, View convertView, ViewGroup parent, boolean onlyMesearDontBind) {

		ViewSource viewSource;
		if (convertView == null) {
			// create a new view
			viewSource = new ViewSource(parent.getContext());
			viewSource.getIco(0);
		} else {
			viewSource = (ViewSource) convertView;
		}

		if (onlyMesearDontBind) {
			return viewSource;
		}

		final ISourceManager.ISource isource = getItem(position);
		// Recorded before any asynchronous work so the callback below can check it.
		mBoundSources.put(viewSource, isource);

		viewSource.setToLoadingAll();
		viewSource.setText(parent.getContext().getText(isource.getResIdName()));

		Optional<Boolean> onlineLastKnown = isource.isOnlineLastKnown();
		if (onlineLastKnown.isPresent()) {
			if (!onlineLastKnown.get() && isGrayoutOfflineSources()) {
				final Bitmap coloredicon = Utils.colorBitmapOffline(parent.getContext(), isource.getResIdIcon());
				viewSource.getIco(0).setImage(coloredicon);
			} else {
				final Bitmap coloredicon = Utils.colorBitmapOnline(parent.getContext(), isource.getResIdIcon());
				viewSource.getIco(0).setImage(coloredicon);
			}
		} else {
			isource.isOnline(mContextProvider).whenDone(Exec.inMain(), isOnline -> {
				// Example: a view bound to A is scrolled and rebound to B before A's check
				// finishes; the map now holds B, so A's result is dropped.
				if (mBoundSources.get(viewSource) != isource) {
					return Result.none();
				}
				Bitmap coloredicon = null;
				// A failed check is treated as offline.
				if (isOnline.isOk() && isOnline.get()) {
					coloredicon = Utils.colorBitmapOnline(parent.getContext(), isource.getResIdIcon());
				} else {
					coloredicon = Utils.colorBitmapOffline(parent.getContext(), isource.getResIdIcon());
				}
				viewSource.getIco(0).setImage(coloredicon);
				return Result.none();
			});
		}
		return viewSource;
	}


	@Override
	public void destroy() {
		SM.get().unregisterListener(mOnLoginStatusChangedListener);
	}

	@Override
	public View getSize(int position, View convertView, ViewGroup viewGroup) {
		return getView(position, convertView, viewGroup, true);
	}

	@Override
	public Result<Id, DSErr> getId(int position) {
		if(getItem(position)==null){
			return Result.err(new DSErr(DSErr.DSErrType.ResourceNotFound));
		}

		try {
			// Any Throwable from getRootDirectory is turned into a DSErr instead of propagating.
			return Result.ok(getItem(position).getRootDirectory());
		} catch (Throwable e) {
			return Result.err(DSErr.auto(e));
		}
	}
}
