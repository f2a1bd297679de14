/*
 * Builds a store-finder screen: a Places autocomplete search bar above a list of store results, a
 * dimming wait overlay, and an optional bottom sheet that shows the tapped store. Searches start
 * from search() or from the search bar and go into the AdapterLocationSearch. Each time the
 * adapter reports a change, the selection is cleared, the overlay is hidden and the search bar is
 * shown. Tapping a row records the store that getSelectedStore returns and opens the bottom sheet
 * for it. The Places client connects on attach and disconnects on detach.
 */
package de.brilaro.cewe.applib.core.ui.task.locfinder;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.CoordinatorLayout;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.places.AutocompleteFilter;
import com.google.android.gms.location.places.AutocompletePrediction;
import com.google.android.gms.location.places.Places;

import de.brilaro.android.core.ui.lifecycle.ViewPleaseWait;
import de.brilaro.android.core.utils.UtilsAndroid;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.locfinder.autocomplete.DelayAutoCompleteTextView;
import de.brilaro.cewe.applib.core.ui.task.locfinder.autocomplete.PlaceAutocompleteAdapter;
import de.brilaro.cewe.applib.core.ui.task.locfinder.autocomplete.ViewIconBox;
import de.brilaro.android.core.utils.UtilOrientation;
import de.brilaro.cewe.xtci.model.StoreLocation;

import java.util.Locale;

import javax.annotation.Nullable;

import std.Optional;
import std.Procedure;
import std.concurrent.Exec;

public class ViewLocationFinderSimpleList extends CoordinatorLayout
{

	/**
	 * Set only by search(); while it is null, both search-bar listeners return without searching.
	 */
	@Nullable
	private LocationQuery               mQuery;
	/**
	 * Cleared by datasetInvalidated on every adapter change, so a selection never outlives the
	 * result list it came from.
	 */
	@Nullable
	private StoreLocation               mSelectedMarkerLocation;
	private AdapterLocationSearch       mAdapter;
	private ViewIconBox<DelayAutoCompleteTextView> mSearchBar;
	protected ViewPleaseWait mViewPleaseWait;
	protected View           mWaitFadeLayer;
	private final ListView mListView;
	private static final int DIP_SIZE_UNSPECIFIED = 200;
	private final        GoogleApiClient mGoogleApiClient;

	private AbsExtraBottomView mExtraBottomView;
	/**
	 * Last offset reported by the bottom sheet's onSlide: 0 when collapsed, rising toward 1 as it
	 * expands.
	 */
	private float              mExtraBottomViewSlideOffset = 0f;

	public ViewLocationFinderSimpleList(Context context, @Nullable Locale filterByLocale, Procedure<Optional<StoreLocation>> onRequestClose, int dipSize, AbsExtraBottomView extraBottomView)
	{

		super(context);
		LinearLayout container = new LinearLayout(context);
		container.setOrientation(LinearLayout.VERTICAL);

		mGoogleApiClient = new GoogleApiClient.Builder(getContext()).addApi(Places.GEO_DATA_API)
				.build();

		mExtraBottomView = extraBottomView;

		mAdapter = new AdapterLocationSearch(context, filterByLocale);
		// onChanged and onInvalidated both lead to the same refresh, so any new or invalidated
		// result set ends the wait state started at the end of the constructor.
		mAdapter.registerDataSetObserver(new DataSetObserver()
		{
			@Override
			public void onChanged()
			{

				super.onChanged();
				onAdapterRefresh();
			}

			@Override
			public void onInvalidated()
			{

				super.onInvalidated();
				onAdapterRefresh();
			}

			private void onAdapterRefresh()
			{

				datasetInvalidated();
				hideWait();
				// The search bar starts INVISIBLE and is first revealed here, once the adapter has
				// notified.
				mSearchBar.setVisibility(View.VISIBLE);
			}
		});

		AutocompleteFilter filter = new AutocompleteFilter.Builder().setTypeFilter(4).build();
		PlaceAutocompleteAdapter autoCompleteAdapter = new PlaceAutocompleteAdapter(getContext(), mGoogleApiClient, null, filter);

		mSearchBar = new ViewIconBox<DelayAutoCompleteTextView>(getContext(), new DelayAutoCompleteTextView(getContext()));
		mSearchBar.getChild().setAdapter(autoCompleteAdapter);
		mSearchBar.setBackgroundResource(R.drawable.bg_autocomplete);
		mSearchBar.getChild().setSingleLine(true);
		mSearchBar.getChild().setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
		mSearchBar.getChild().setHint(R.string.locfinder_search);
		mSearchBar.getChild().setHintTextColor(Color.parseColor("#D1D1D1"));
		// Picking a suggestion searches by its Places place id instead of the typed text, so the
		// Places client is passed along to resolve it.
		mSearchBar.getChild().setOnItemClickListener((parent, view, position, id) -> {

			if(null == mQuery)
			{
				return;
			}

			AutocompletePrediction item = autoCompleteAdapter.getItem(position);
			String placeId = item.getPlaceId();

			mAdapter.search(mGoogleApiClient, mQuery, placeId);

			closeKeyboard(mSearchBar.getChild());
		});

		// Enter, Done and Next each run a text search on the current field text; returning false
		// leaves the event unconsumed, so default IME handling still runs.
		mSearchBar.getChild().setOnEditorActionListener((v, actionId, event) -> {

			if((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
					|| actionId == EditorInfo.IME_ACTION_DONE
					|| actionId == EditorInfo.IME_ACTION_NEXT)
			{

				if(null == mQuery)
				{
					return false;
				}

				// perform search
				mAdapter.search(mQuery, mSearchBar.getChild().getText().toString());
				closeKeyboard(mSearchBar.getChild());
			}

			return false;
		});

		mSearchBar.setVisibility(View.INVISIBLE);
		container.addView(mSearchBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		mListView = new ListView(getContext());
		mListView.setBackgroundColor(Color.WHITE);
		mListView.setAdapter(mAdapter);
		mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		// Row taps replace the selection with that row's store and rebind the bottom sheet to it.
		mListView.setOnItemClickListener((parent, view, position, id) -> {

			StoreLocation l = mAdapter.getItem(position).getStoreLocation();
			selectLocation(mSelectedMarkerLocation, l);
			configureExtraBottomView(l);
		});
		// Weight 1.0 lets the list take all height left under the wrap-content search bar.
		container.addView(mListView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f));

		setBackgroundColor(Color.WHITE);

		mWaitFadeLayer = new View(getContext());
		// The fade layer consumes every touch, so nothing beneath it can be used while waiting.
		mWaitFadeLayer.setOnTouchListener((v, event) -> true);
		mWaitFadeLayer.setOnClickListener((v) -> {
		});
		mWaitFadeLayer.setBackgroundColor(0x66000000);
		addView(mWaitFadeLayer, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		mViewPleaseWait = new ViewPleaseWait(getContext());
		mViewPleaseWait.setText(getContext().getResources().getString(R.string.locfinder_retrieving_location));
		mViewPleaseWait.setTextColor(Color.WHITE);
		mViewPleaseWait.setOnTouchListener((v, event) -> true);
		mViewPleaseWait.setOnClickListener((v) -> {
		});
		LayoutParams waitLayoutParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		waitLayoutParams.gravity = Gravity.CENTER;
		addView(mViewPleaseWait, waitLayoutParams);

		// The container is added after the wait views, so it draws above them; showWait therefore
		// calls bringToFront to put the overlay back on top.
		addView(container);
		if(mExtraBottomView != null)
		{
			LayoutParams layoutParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			layoutParams.setBehavior(new BottomSheetBehavior());
			addView(mExtraBottomView, layoutParams);
			// BottomSheetBehavior.from needs the behavior already set in this view's
			// CoordinatorLayout params, so it must follow the addView above.
			mExtraBottomView.setParentBottomSheetBehavior(BottomSheetBehavior.from(mExtraBottomView));
		}

		showWait();
	}

	/**
	 * Rebinds listeners and callback on every tap so they refer to store l. Landscape is read at
	 * tap time: in landscape the list is hidden while the sheet is open and shown again on close.
	 */
	private void configureExtraBottomView(StoreLocation l)
	{
		if(mExtraBottomView == null)
		{
			return;
		}
		BottomSheetBehavior behavior = mExtraBottomView.getParentBottomSheetBehavior();
		boolean landScape = UtilOrientation.isDeviceInLandscapeMode(UIController.getInstance(getContext()));
		mExtraBottomView.setOnCloseListener(() -> {
			if(landScape)
			{
				mListView.setVisibility(VISIBLE);
			}
		});
		mExtraBottomView.setOnOpenListener(() -> {
			if(landScape)
			{
				mListView.setVisibility(GONE);
			}
			mExtraBottomView.onStoreSelected(l);
		});

		mExtraBottomView.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback()
		{
			@Override
			public void onStateChanged(@NonNull View bottomSheet, int newState)
			{
				requestLayout();
			}

			@Override
			public void onSlide(@NonNull View bottomSheet, float slideOffset)
			{
				mExtraBottomViewSlideOffset = slideOffset;
				// The search bar fades as the sheet rises: an offset of 0.25 gives alpha 0.75, and
				// a fully expanded sheet gives alpha 0.
				mSearchBar.animate().alpha(1 - slideOffset);
			}
		});

		// Collapsed opens directly. Already expanded for an earlier store closes and reopens after
		// 100 ms, so the open listener runs onStoreSelected with the new store. Other states do
		// nothing.
		if(behavior.getState() == BottomSheetBehavior.STATE_COLLAPSED)
		{
			mExtraBottomView.openView();
		}
		else if(behavior.getState() == BottomSheetBehavior.STATE_EXPANDED)
		{
			mExtraBottomView.closeView();
			postDelayed(() -> {
				mExtraBottomView.openView();
			}, 100);
		}
	}

	protected void showWait()
	{

		mWaitFadeLayer.bringToFront();
		mWaitFadeLayer.setVisibility(VISIBLE);
		mViewPleaseWait.bringToFront();
		mViewPleaseWait.setVisibility(VISIBLE);
	}

	protected void hideWait()
	{

		mWaitFadeLayer.setVisibility(GONE);
		mViewPleaseWait.setVisibility(GONE);
	}

	public Optional<StoreLocation> getSelectedStore()
	{

		// Selection is written only from UI callbacks, so reads are confined to the main thread.
		Exec.assertMainThread();
		if(mSelectedMarkerLocation != null)
		{
			return Optional.some(mSelectedMarkerLocation);
		}
		return Optional.none();
	}

	public void search(LocationQuery query)
	{

		// Stored before searching, so later suggestion picks and IME searches reuse this query.
		mQuery = query;
		mAdapter.search(getContext(), mQuery);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// take the full available height instead of wrapping the content
		if(MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST)
		{
			// For example, AT_MOST 800px becomes EXACTLY 800px; EXACTLY and UNSPECIFIED specs pass
			// through unchanged.
			heightMeasureSpec = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(heightMeasureSpec), MeasureSpec.EXACTLY);
		}

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	public void onAttachedToWindow()
	{

		super.onAttachedToWindow();
		// The client's connection lifetime matches attachment to the window; disconnect below
		// undoes this.
		mGoogleApiClient.connect();
	}

	@Override
	public void onDetachedFromWindow()
	{

		super.onDetachedFromWindow();
		mGoogleApiClient.disconnect();
	}

	private void selectLocation(@Nullable StoreLocation old, @Nullable StoreLocation newLoc)
	{
		mSelectedMarkerLocation = newLoc;
	}

	/**
	 * Returns the extra view's own closeView result, or false when no extra view was given.
	 */
	public boolean closeExtraView()
	{
		if(mExtraBottomView != null)
		{
			return mExtraBottomView.closeView();
		}
		return false;
	}

	private void datasetInvalidated()
	{

		// Clears the list's visual selection and checked state along with the stored store, so
		// none refers to a row of the old data.
		mListView.setSelection(ListView.INVALID_POSITION);
		mListView.clearChoices();
		mSelectedMarkerLocation = null;
	}

	private void closeKeyboard(View view)
	{
		UtilsAndroid.closeKeyboard(getContext(), view.getWindowToken());
	}

}
