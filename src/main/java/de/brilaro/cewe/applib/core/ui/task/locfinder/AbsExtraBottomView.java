/*
 * Builds the content of a bottom sheet for a selected store: an address card, an optional
 * container for extra store details, and a wide action button. A subclass loads the details
 * asynchronously and supplies the button's text and click handler. The hosting code attaches the
 * sheet's BottomSheetBehavior, after which openView and closeView expand or collapse it and run
 * the open and close listeners. Each call to onStoreSelected fills the address card and, when
 * hasExtraView is true, starts a detail task whose view replaces the previous one on the main
 * thread. Layout sizes come from the controller's size and the device orientation, both read once
 * at construction.
 */
package de.brilaro.cewe.applib.core.ui.task.locfinder;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.design.widget.BottomSheetBehavior;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.lifecycle.ViewPleaseWait;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.utils.Compat;
import de.brilaro.android.core.utils.UtilOrientation;
import de.brilaro.cewe.xtci.XTCIService;
import de.brilaro.cewe.xtci.model.StoreLocation;

import java.util.Locale;

import std.Result;
import std.concurrent.Exec;
import std.concurrent.Task;

/**
 * ViewGroup with an action button and a view about the selected store. <br/>
 * It contains the store information and {@link #getExtraStoreView(StoreLocation, XTCIService)}-callback to
 * extend.
 */
public abstract class AbsExtraBottomView extends LinearLayout {

	/**
	 * Changes only through openView and closeView; a state change of the sheet made any other way
	 * does not update it.
	 */
	private boolean mIsOpen;
	private UIController mController;
	private BottomSheetBehavior mParentBehavior;
	/**
	 * Holds the newest detail task; the completion callback compares against it to drop views from
	 * tasks superseded by a newer selection.
	 */
	private Task<View> mCurrentViewTask;
	/**
	 * The detail view currently shown in mExtraViewContainer; it is removed before the next one is
	 * requested.
	 */
	private View mExtraView;
	private ViewPleaseWait mViewPleaseWait;
	private FrameLayout mExtraViewContainer;
	private ViewAddress mViewAddress;
	/**
	 * Passed to the button's click listener; it is null until the first onStoreSelected.
	 */
	private StoreLocation mLastLocation = null;
	private Runnable mOnOpen;
	private Runnable mOnClose;
	private XTCIService mXTCIService;

	/**
	 * Builds the whole view tree once. If the controller still reports zero size, every width and
	 * height derived from it here becomes zero.
	 */
	@SuppressWarnings("ResourceType")
	public AbsExtraBottomView(final UIController view, XTCIService service) {
		super(view.getContext());
		mIsOpen = false;
		mController = view;
		mXTCIService = service;
		setBackgroundColor(0xFFFFFFFF);

		final boolean isLandscape = UtilOrientation.isDeviceInLandscapeMode(view);

		// The inner row holds the address card and, with an extra view, the detail container:
		// stacked in portrait, side by side in landscape.
		LinearLayout content = new LinearLayout(getContext());
		content.setGravity(Gravity.CENTER);
		if (isLandscape) {
			content.setOrientation(LinearLayout.HORIZONTAL);
		} else {
			content.setOrientation(LinearLayout.VERTICAL);
		}

		setOrientation(LinearLayout.VERTICAL);

		// just eat all touch events
		setOnClickListener(v -> {
		});

		setGravity(Gravity.CENTER);

		final int cardMargins = UIProperties.dipToPix(20);
		mViewAddress = new ViewAddress(getContext());
		mViewAddress.setId(Compat.generateViewId());
		mViewAddress.setPadding(cardMargins, UIProperties.GetPadding() * 3, cardMargins, UIProperties.GetPadding());
		mViewAddress.setGravity(Gravity.LEFT);
		// In landscape with an extra view, the card takes half the controller width. In portrait
		// without one, it gets a fixed height of controller height / 2.4, e.g. 1200 px → 500 px.
		// Otherwise it matches the parent's width and wraps its height.
		final RelativeLayout.LayoutParams viewAddressParams = new RelativeLayout.LayoutParams(isLandscape && hasExtraView() ?
																				 view.getWidth() / 2
																																: LayoutParams.MATCH_PARENT,
																			!hasExtraView() && !isLandscape ?
																				(int) (view.getHeight() / 2.4)
																																	:
																					LayoutParams.WRAP_CONTENT);

		// The card is added before the details in portrait and after them in landscape, so the
		// details appear below it in portrait and to its left in landscape.
		if (!isLandscape) {
			content.addView(mViewAddress, viewAddressParams);
		}

		if (hasExtraView()) {
			if (!isLandscape) {
				// add border for better differentiation ;)
				View border = new View(getContext());
				border.setBackgroundColor(Color.LTGRAY);
				ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT,
																				 UIProperties.dipToPix(2));
				content.addView(border, params);
			}

			// The container is half the controller width in landscape and a quarter of its height
			// in portrait, e.g. 1200 px → 300 px. The wait indicator gets the same size so it
			// fills the container while details load.
			mExtraViewContainer = new FrameLayout(getContext());
			content.addView(mExtraViewContainer,
							new ViewGroup.LayoutParams(isLandscape ? view.getWidth() / 2 : LayoutParams.MATCH_PARENT,
											 !isLandscape ? view.getHeight() / 4 : LayoutParams.WRAP_CONTENT));

			mViewPleaseWait = new ViewPleaseWait(getContext());
			mExtraViewContainer.addView(mViewPleaseWait,
										new ViewGroup.LayoutParams(isLandscape ? view.getWidth() / 2 : LayoutParams.MATCH_PARENT,
														 !isLandscape ? view.getHeight() / 4
																								 :
																								 LayoutParams.WRAP_CONTENT));
		}

		if (isLandscape) {
			content.addView(mViewAddress, viewAddressParams);
		}

		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		this.addView(content, params);

		final float textSize = UIProperties.pt(10f, 10f, 9f, 8f);
		final int padding = UIProperties.dipToPix(15);
		final int paddingX = UIProperties.dipToPix(25);

		LayoutInflater inflater = LayoutInflater.from(getContext());
		Button raisedButton = (Button) inflater.inflate(R.layout.raised_button, null);
		raisedButton.setTextColor(0xFFFFFFFF);
		// the corporate design wants custom strings not in all caps
		raisedButton.setAllCaps(false);
		raisedButton.setTextSize(TypedValue.COMPLEX_UNIT_PT, textSize);
		raisedButton.setPadding(paddingX, padding, paddingX, padding);
		// The listener is fetched on every click rather than stored. It receives the location from
		// the most recent onStoreSelected, or null before any selection.
		raisedButton.setOnClickListener(v -> {
			final ExtraViewButtonClickListener clickListener = getButtonClickListener();
			if (clickListener != null) {
				clickListener.onClick(v, mLastLocation);
			}
		});
		raisedButton.setText(getButtonText());
		// Button width is controller width / 1.8, e.g. 1080 px → 600 px.
		ViewGroup.LayoutParams buttonParams = new ViewGroup.LayoutParams((int) (view.getWidth() / 1.8F), LayoutParams.WRAP_CONTENT);
		addView(raisedButton, buttonParams);
	}

	/**
	 * Read during construction to decide the layout and again in onStoreSelected. Its answer must
	 * stay the same for an instance, because the container and wait view exist only if it was true
	 * when the constructor ran.
	 */
	protected abstract boolean hasExtraView();

	/**
	 * @return true to show round X at the top to close the view
	 */
	public abstract boolean showCloseButton();

	/**
	 * view to show information about selected {@link StoreLocation}
	 */
	protected abstract Task<View> getExtraStoreView(StoreLocation location, XTCIService service);

	/**
	 * ClickListener for the Button in Bottom-sheet, always visible
	 */
	public abstract ExtraViewButtonClickListener getButtonClickListener();

	/**
	 * Text for the Button in Bottom-sheet
	 */
	public abstract String getButtonText();

	/**
	 * Returns true if associated view is open
	 */
	public boolean isOpen() {
		return mIsOpen;
	}

	/**
	 * Must be set before openView, closeView or setBottomSheetCallback have any effect.
	 */
	public void setParentBottomSheetBehavior(BottomSheetBehavior bottomSheetBehavior) {
		this.mParentBehavior = bottomSheetBehavior;
	}

	public BottomSheetBehavior getParentBottomSheetBehavior() {
		return mParentBehavior;
	}

	/**
	 * 
	 * @return true if opened now, false if view was open already
	 */
	public boolean openView() {
		// Also returns false without side effects when no behavior is attached. Otherwise it
		// expands the sheet, marks the view open and then runs the open listener.
		if (mParentBehavior == null || mParentBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
			return false;
		} else {
			mParentBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
			mIsOpen = true;
			if (mOnOpen != null) {
				mOnOpen.run();
			}
			return true;
		}
	}

	/**
	 * 
	 * @return true if close now, false if view was close already
	 */
	public boolean closeView() {
		// Mirrors openView: without a behavior, or when already collapsed, nothing happens.
		// Otherwise it collapses the sheet, clears the open flag and runs the close listener.
		if (mParentBehavior == null || mParentBehavior.getState() == BottomSheetBehavior.STATE_COLLAPSED) {
			return false;
		} else {
			mParentBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
			mIsOpen = false;
			if (mOnClose != null) {
				mOnClose.run();
			}
			return true;
		}

	}

	public void setOnOpenListener(Runnable listener) {
		mOnOpen = listener;
	}

	public void setOnCloseListener(Runnable listener) {
		mOnClose = listener;
	}

	public void setBottomSheetCallback(BottomSheetBehavior.BottomSheetCallback callback) {
		// Without an attached behavior the callback is dropped, not kept for later.
		if (mParentBehavior != null) {
			mParentBehavior.setBottomSheetCallback(callback);
		}
	}

	/**
	 * Updates the store-information. If {@link AbsExtraBottomView#hasExtraView()}, this will cause
	 * {@link AbsExtraBottomView#getExtraStoreView(StoreLocation, XTCIService)} to be called
	 */
	public void onStoreSelected(StoreLocation currentItem) {
		// The location is stored even when there is no extra view, so the button's listener can
		// use it.
		mLastLocation = currentItem;
		// The fully qualified name is needed because the private inner ViewAddress hides the
		// package-level class that owns ViewAddressModel.
		mViewAddress.setModel(new de.brilaro.cewe.applib.core.ui.task.locfinder.ViewAddress.ViewAddressModel(currentItem));
		if (!hasExtraView()) {
			return;
		}

		mViewPleaseWait.setVisibility(View.VISIBLE);
		// The identity check in the callback below also ignores any result the interrupted task
		// still delivers.
		if (mCurrentViewTask != null) {
			mCurrentViewTask.interrupt();
		}

		if (mExtraView != null) {
			mExtraViewContainer.removeView(mExtraView);
		}

		final Task<View> task = getExtraStoreView(currentItem, mXTCIService);
		mCurrentViewTask = task;

		// Runs on the main thread because it touches views. A result is used only if its task is
		// still mCurrentViewTask: selecting stores A then B quickly drops A's view even if A
		// finishes after B.
		task.whenDone(Exec.inMain(), result -> {
			if (result.isOk() && task == mCurrentViewTask) {
				mViewPleaseWait.setVisibility(View.GONE);
				mExtraView = result.get();
				mExtraViewContainer.addView(result.get(), new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT,
																		   LayoutParams.WRAP_CONTENT));
			}
			return Result.none();
		});

	}

	/**
	 * Forces this view's width to exactly the controller's width, whatever the parent offers,
	 * while the height spec passes through unchanged.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int desired = mController.getWidth();

		super.onMeasure(MeasureSpec.makeMeasureSpec(desired, MeasureSpec.EXACTLY), heightMeasureSpec);
	}

	/**
	 * Click listener for ExtraViewButton
	 */
	public interface ExtraViewButtonClickListener {

		/**
		 * 
		 * @param view
		 *          the clicked button
		 * @param location
		 *          the selected store_location
		 */
		void onClick(View view, StoreLocation location);
	}

	/**
	 * Address card for the selected store. Its constructor asks the outer view whether to show the
	 * close icon, and that icon calls the outer closeView.
	 */
	private class ViewAddress extends LinearLayout {

		private static final int DIP_PADDING = 8;
		private TextView mTitle;
		private TextView mName;
		private TextView mAddress;
		private TextView mDistance;

		public ViewAddress(Context context) {
			super(context);

			setOrientation(LinearLayout.VERTICAL);
			setGravity(Gravity.CENTER);
			int padding = UIProperties.dipToPix(DIP_PADDING);

			LinearLayout information = new LinearLayout(context);
			information.setId(Compat.generateViewId());
			information.setOrientation(LinearLayout.VERTICAL);

			LinearLayout topBar = new LinearLayout(context);
			topBar.setId(Compat.generateViewId());
			topBar.setOrientation(LinearLayout.HORIZONTAL);

			setPadding(padding, padding, padding, padding);

			// title text
			LayoutParams innerParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			// Weight 1 lets the title take the row's free width, which pushes the close icon
			// (weight 0) to the right edge.
			innerParams.weight = 1;
			mTitle = new TextView(context);
			mTitle.setText(R.string.st_tile_instantprint_store);
			mTitle.setTextAppearance(getContext(), R.style.TextAppearance_SmallGray);
			topBar.addView(mTitle, innerParams);

			LayoutParams imageViewParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			imageViewParams.weight = 0;
			// Close marker on right side
			ImageView closeImageView = new ImageView(context);
			closeImageView.setImageResource(R.drawable.icon_close);
			closeImageView.setAdjustViewBounds(true);
			closeImageView.setOnClickListener(v -> {
				closeView();
			});
			topBar.addView(closeImageView, imageViewParams);

			// Hidden with GONE so the icon takes no space in the row.
			if (!showCloseButton()) {
				closeImageView.setVisibility(GONE);
			}

			addView(topBar);

			// store name
			mName = new TextView(context);
			mName.setTextAppearance(getContext(), R.style.TextAppearance_SmallerMedium);
			mName.setTypeface(null, Typeface.BOLD);
			information.addView(mName);

			LinearLayout addressContainer = new LinearLayout(getContext());
			addressContainer.setGravity(Gravity.CENTER_VERTICAL);
			ImageView marker = new ImageView(getContext());
			marker.setImageResource(R.drawable.ic_map_marker_active);
			marker.setAdjustViewBounds(true);
			addressContainer.addView(marker);

			// contains the complete address
			mAddress = new TextView(context);
			mAddress.setPadding(UIProperties.GetPadding(), 0, 0, 0);
			mAddress.setTextAppearance(getContext(), R.style.TextAppearance_SmallGray);
			addressContainer.addView(mAddress);
			information.addView(addressContainer);
			addView(information, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

			// Distance
			mDistance = new TextView(getContext());
			mDistance.setTextAppearance(getContext(), R.style.TextAppearance_Small);
			mDistance.setTypeface(null, Typeface.BOLD);
			mDistance.setGravity(Gravity.RIGHT);
			addView(mDistance, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

			setBackgroundResource(R.drawable.maps_location_tile);
		}

		/**
		 * Street, zip, city and phone each go on a new line, except that city follows zip after a
		 * space. Street S, zip Z and city C give "S\nZ C"; without a zip the result is "S\nC". The
		 * name, street, zip, city and distance wrappers are dereferenced without checks, while the
		 * phone is checked at both levels.
		 */
		public void setModel(de.brilaro.cewe.applib.core.ui.task.locfinder.ViewAddress.ViewAddressModel model) {
			mName.setText(model.getStoreLocation().getName().getValue());

			StringBuilder address = new StringBuilder();
			// street + zip + city
			String huValue = model.getStoreLocation().getStreet().getValue();
			if (huValue != null) {
				address.append(huValue);
			}

			String pieces = model.getStoreLocation().getZip().getValue();
			if (pieces != null) {
				address.append("\n").append(pieces);
			}

			String value = model.getStoreLocation().getCity().getValue();
			if (value != null) {
				if (pieces != null) {
					address.append(" ");
				} else {
					address.append("\n");
				}
				address.append(value);
			}

			if (model.getStoreLocation().getPhone() != null && model.getStoreLocation().getPhone().getValue() != null) {
				address.append("\n").append(model.getStoreLocation().getPhone().getValue());
			}
			mAddress.setText(address);

			// Printed with one decimal in the default locale, e.g. 2.34 → "2.3 km", or "2,3 km"
			// under a locale with a decimal comma.
			mDistance.setText(String.format("%s km",
											String.format(Locale.getDefault(), "%.1f",
														  model.getStoreLocation().getDistance().getValue())));

		}
	}
}
