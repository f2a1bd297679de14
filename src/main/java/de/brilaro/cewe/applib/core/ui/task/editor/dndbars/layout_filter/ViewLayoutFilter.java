package de.brilaro.cewe.applib.core.ui.task.editor.dndbars.layout_filter;

import android.content.Context;
import android.support.v7.widget.AppCompatSpinner;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;

/**
 * The filter of the layouts bar: the design style whose layouts are offered, and whether the
 * layouts must hold as many photos as the page has or the count chosen in the spinner. The views
 * are bound by {@link ViewLayoutFilter_ViewBinding}; each change is reported to the listener.
 */
public class ViewLayoutFilter extends FrameLayout {

	/** Told whenever the user changes the filter. */
	public interface Listener {
		void onFilterChanged(int stylePosition, boolean useMatchingCount, int photoCountPosition);
	}

	TextView mInfoText;
	ViewGroup mImageCountEnableGroup;
	RadioButton mUseMatchingCountSwitch;
	View mUseMatchingCountSwitchLabel;
	RadioButton mUseCountSpinnerSwitch;
	View mUseCountSpinnerSwitchLabel;
	ViewGroup mStyleFrame;
	ViewGroup mStyleContent;
	ProgressBar mStyleProgress;
	AppCompatSpinner mStyleSpinner;
	ViewGroup mPhotoCountFrame;
	ViewGroup mPhotoCountContent;
	ProgressBar mPhotoCountProgress;
	AppCompatSpinner mPhotoCountSpinner;

	private Listener mListener;
	private int mStylePosition;
	private int mPhotoCountPosition;

	public ViewLayoutFilter(Context context) {
		super(context);
	}

	public void setListener(Listener listener) {
		mListener = listener;
	}

	/** A click on either count switch or its label selects that switch. */
	void onCountEnableClicked(View v) {
		boolean spinner = v == mUseCountSpinnerSwitch || v == mUseCountSpinnerSwitchLabel;
		mUseCountSpinnerSwitch.setChecked(spinner);
		mUseMatchingCountSwitch.setChecked(!spinner);
		mPhotoCountSpinner.setEnabled(spinner);
		notifyChanged();
	}

	void onStyleSelected(int position) {
		mStylePosition = position;
		notifyChanged();
	}

	void onPhotoCountSelected(int position) {
		mPhotoCountPosition = position;
		notifyChanged();
	}

	private void notifyChanged() {
		if (mListener != null) {
			mListener.onFilterChanged(mStylePosition, mUseMatchingCountSwitch.isChecked(), mPhotoCountPosition);
		}
	}
}
