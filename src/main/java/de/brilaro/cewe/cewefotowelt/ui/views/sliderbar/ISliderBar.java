package de.brilaro.cewe.cewefotowelt.ui.views.sliderbar;

import android.view.View;

/**
 * A slider over a fixed number of positions, each described by its adapter.
 */
public interface ISliderBar {

	/** Gives the number of positions and the view (tooltip) shown for a position. */
	interface ISliderBarAdapter {
		int getCount();

		/** The view describing the position; convertView is the one shown so far, for reuse. */
		View getPositionView(int position, View convertView);
	}

	/** Told when the position changes and when the user lets go of the slider. */
	interface ISliderBarListener {
		void onSliderChanged(ISliderBar sliderBar, int priorPosition, int position, boolean changedByUserInput);

		void onSliderStartTrackingTouch(ISliderBar sliderBar);

		void onSliderStopTrackingTouch(ISliderBar sliderBar);
	}

	void setSlideSnapping(int mode);

	void setSliderPosition(int min, int max);

	void setAdapter(ISliderBarAdapter adapter);

	void setOrientation(int orientation) throws IllegalArgumentException;

	void setListener(ISliderBarListener listener);

	int getPosition();

	void setPosition(int pos);
}
