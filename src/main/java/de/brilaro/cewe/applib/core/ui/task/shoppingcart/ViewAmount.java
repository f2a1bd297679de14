/*
 * Shows a horizontal row with a minus image button, an amount label and a plus image button, used
 * to display a count and step it up or down. Callers attach click listeners to the two buttons and
 * write the value with setTextAmount. getAmount reads the value back by parsing the label, so the
 * label text is the only place the amount is kept. If no child handles a touch on the row, the
 * touch becomes a click on the decrease or increase button, depending on which half of the row was
 * touched.
 */
package de.brilaro.cewe.applib.core.ui.task.shoppingcart;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.applib.core.R;

public class ViewAmount extends LinearLayout
{

	private static final boolean DEBUG = false;
	private ImageButton mBtnDecrease;
	private ImageButton mBtnIncrease;
	private TextView mTvAmount;

	public ViewAmount(Context context)
	{
		super(context);

		int margin = UIProperties.dipToPix(5);
		int minus_padding = margin;
		// The button square adds the padding on both sides to the base size, so the sign keeps its
		// size inside the padding. For example, a 30 px base with 5 px padding gives 40 px.
		int size = UIProperties.dipToPix(30, 30, 30, 25) + minus_padding * 2;

		float textSize = UIProperties.dipToPix(16);

		LinearLayout.LayoutParams params;

		// minus sign
		mBtnDecrease = new ImageButton(context);
		mBtnDecrease.setBackgroundResource(R.drawable.minus_sign);
		mBtnDecrease.setAdjustViewBounds(true);
		mBtnDecrease.setPadding(minus_padding, minus_padding, minus_padding, minus_padding);

		params = new LinearLayout.LayoutParams(size, size);
		params.gravity = Gravity.CENTER;
		// Only the outer edges get margins here; the label's own margins space it from both
		// buttons.
		params.setMargins(margin, margin, 0, margin);
		addView(mBtnDecrease, params);

		// amount
		mTvAmount = new TextView(context);
		mTvAmount.setMaxLines(1);
		mTvAmount.setMinimumWidth(UIProperties.dipToPix(35));
		mTvAmount.setGravity(Gravity.CENTER);
		// The size is already in pixels, so it is applied in PX units to avoid a second
		// conversion.
		mTvAmount.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

		// A weight of 1 lets the label take whatever width the two fixed-size buttons leave.
		params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT, 1);
		params.setMargins(UIProperties.GetMargin(), UIProperties.GetMargin(), UIProperties.GetMargin(), UIProperties.GetMargin());
		params.gravity = Gravity.CENTER;
		addView(mTvAmount, params);

		// plus sign
		mBtnIncrease = new ImageButton(context);
		mBtnIncrease.setBackgroundResource(R.drawable.plus_sign);
		mBtnIncrease.setAdjustViewBounds(true);
		mBtnIncrease.setPadding(minus_padding, minus_padding, minus_padding, minus_padding);

		params = new LinearLayout.LayoutParams(size, size);
		params.gravity = Gravity.CENTER;
		params.setMargins(0, margin, margin, margin);
		addView(mBtnIncrease, params);


	}

	public void setListenerBtnIncrease(OnClickListener listener)
	{
		mBtnIncrease.setOnClickListener(listener);

	}

	public void setListenerBtnDecrease(OnClickListener listener)
	{
		mBtnDecrease.setOnClickListener(listener);
	}

	public void setTextAmount(int amount)
	{
		// The trailing "×" must stay exactly one character, because getAmount strips the last
		// character before parsing.
		mTvAmount.setText(amount + "×");
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// A disabled row handles no touches, and neither button is clicked.
		if (!isEnabled())
			return false;

		if (!super.onTouchEvent(event))
		{
			if (event.getAction() == MotionEvent.ACTION_UP)
			{
				// Left half means decrease. For example, with a measured width of 200, a release
				// at x = 80 clicks minus and a release at x = 120 clicks plus.
				if(event.getX() < this.getMeasuredWidth()/2)
				{
					if (mBtnDecrease.isEnabled())
						mBtnDecrease.performClick();
				}
				else
				{
					if (mBtnIncrease.isEnabled())
						mBtnIncrease.performClick();
				}


			}
		}

		// Returning true keeps the rest of the gesture coming to this view, which is what lets
		// ACTION_UP be seen.
		return true;
	}

	public int getAmount()
	{
		// This only works after setTextAmount has been called. On an empty label the bounds (0,
		// -1) are invalid, and parsing fails on any non-numeric text.
		String text = mTvAmount.getText().subSequence(0, mTvAmount.getText().length() - 1).toString();
		return Integer.parseInt(text);
	}

    public void setEnabledBtnIncrease(boolean enabled)
    {
        // A disabled button is drawn at half opacity, and the same rule applies to the decrease
        // button below.
        mBtnIncrease.setEnabled(enabled);
        if (enabled)
        {
            mBtnIncrease.setAlpha(1.0f);
        }
        else
        {
            mBtnIncrease.setAlpha(0.5f);
        }
    }

    public void setEnabledBtnDecrease(boolean enabled)
    {
        mBtnDecrease.setEnabled(enabled);
        if (enabled)
        {
            mBtnDecrease.setAlpha(1.0f);
        }
        else
        {
            mBtnDecrease.setAlpha(0.5f);
        }
    }
}
