/*
 * Builds a share icon button for info views whose click runs the subclass's share(). The button is
 * wrapped in a FrameLayout that holds it vertically centered at the right edge, and that container
 * is what callers place in their layout.
 */
package de.brilaro.cewe.applib.core.ui.task.info;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.widget.ImageViewCompat;
import android.support.v7.widget.AppCompatImageButton;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.utils.UtilDrawable;

public abstract class AbsInfoShareableView extends AbsInfoView {
	public AbsInfoShareableView(Context context) {
		super(context);
	}

	public View createShareButton(){
		FrameLayout shareButtonLayout = new FrameLayout(getContext());
		ImageButton shareButton = new AppCompatImageButton(getContext());
		// The share icon is scaled to 24 dip and tinted with the action bar icon color list, so it
		// matches the other action bar icons.
		shareButton.setImageDrawable(UtilDrawable.getSizedDrawable(getContext(), R.drawable.ic_share_white_48dp, UIProperties.dipToPix(24)));
		ImageViewCompat.setImageTintList(shareButton, getContext().getResources().getColorStateList(R.color.actionbar_icon_color));
		shareButton.setBackgroundColor(Color.TRANSPARENT);
		shareButton.setMaxHeight(UIProperties.GetMinSize());
		shareButton.setScaleType(ImageView.ScaleType.CENTER);
		// There is no left padding, and the right padding uses the margin so the icon keeps some
		// distance from the right edge.
		shareButton.setPadding(0, UIProperties.GetPadding(), UIProperties.GetMargin(), UIProperties.GetPadding());
		shareButton.setOnClickListener(view -> share());
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		layoutParams.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
		shareButtonLayout.addView(shareButton, layoutParams);
		return shareButtonLayout;
	}

	/**
	 * Runs on each click of the button from createShareButton; the subclass decides what gets
	 * shared.
	 */
	public abstract void share();
}
