/*
 * Stacks the checkout view in a frame together with a dimming layer and a please-wait view, which
 * together act as a blocking wait overlay. showWait brings both overlay views to the front and
 * shows them, and hideWait hides them and starts a short fade. The frame starts in the waiting
 * state. Scroll, arrow, buy button and pause calls are passed on to the inner checkout view.
 */
package de.brilaro.cewe.applib.core.ui.task.checkoutexpress;

import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;

import de.brilaro.android.core.ui.lifecycle.ViewPleaseWait;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.core.log.Log;

public class ViewExpressCheckoutParent extends FrameLayout
{
	private ViewExpressCheckout mViewExpressCheckout;


	/**
	 * The overlay views are created in field initializers from getContext(), which is already set
	 * by the time they run because the super constructor has completed.
	 */
	private ViewPleaseWait	mViewPleaseWait	= new ViewPleaseWait(getContext());

	private View mWaitFadeLayer = new View(getContext());

	public ViewExpressCheckoutParent(UIController controller, ExpressCheckout expressCheckout, boolean reEnterSameScreen)
	{
		super(controller.getContext());
		// Fade alles aus
		mWaitFadeLayer.setBackgroundColor(0x66000000);
		mWaitFadeLayer.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				Log.d(getClass(), "## hey, clicked on gray stuff");
			}
		});
		// Returning true consumes every touch, so no input reaches the checkout view underneath
		// while the layer is visible.
		mWaitFadeLayer.setOnTouchListener(new OnTouchListener()
		{

			@Override
			public boolean onTouch(View v, MotionEvent ev)
			{
				return true;
			}
		});

		addView(mWaitFadeLayer, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		addView(mViewPleaseWait);


		mViewPleaseWait.setOnTouchListener(new OnTouchListener()
		{

			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				return true;
			}
		});
		mViewExpressCheckout = new ViewExpressCheckout(controller, expressCheckout, reEnterSameScreen);
		// The checkout view is added last, so it sits on top until showWait brings the overlay
		// forward again.
		addView(mViewExpressCheckout);
		showWait();
	}

	public ViewExpressCheckout getViewExpressCheckout()
	{
		return mViewExpressCheckout;
	}

	protected void showWait()
	{
		mWaitFadeLayer.bringToFront();
		mWaitFadeLayer.setVisibility(View.VISIBLE);

		mViewPleaseWait.bringToFront();
		mViewPleaseWait.setVisibility(View.VISIBLE);
		// Cancels a fade from an earlier hideWait that may still be running.
		mViewPleaseWait.clearAnimation();

	}

	protected void hideWait()
	{
		mWaitFadeLayer.setVisibility(View.GONE);
		mViewPleaseWait.setVisibility(View.GONE);

		AlphaAnimation anim = new AlphaAnimation(1.0f, 0);
		anim.setDuration(200);
		mViewPleaseWait.startAnimation(anim);

	}

	public void scrollDown()
	{
		mViewExpressCheckout.scrollDown();
	}

	public void setScrollDownArrow(MenuItem item)
	{
		mViewExpressCheckout.setScrollDownItem(item);
	}

	public void enableBtnBuy()
	{
		mViewExpressCheckout.enableBtnBuy();
	}

	public void onPause()
	{
		if(mViewExpressCheckout != null)
		{
			mViewExpressCheckout.onPause();
		}
	}
}
