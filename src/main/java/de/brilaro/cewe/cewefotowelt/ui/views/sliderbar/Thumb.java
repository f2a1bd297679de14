package de.brilaro.cewe.cewefotowelt.ui.views.sliderbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

/**
 * The knob of the slider bar: a filled circle with a light ring.
 */
public class Thumb extends View {

	private final Paint mFill = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mRing = new Paint(Paint.ANTI_ALIAS_FLAG);

	public Thumb(Context context) {
		super(context);
		mFill.setColor(0xFF1E88E5);
		mRing.setColor(0xFFFFFFFF);
		mRing.setStyle(Paint.Style.STROKE);
		mRing.setStrokeWidth(3);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int size = Math.min(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
		setMeasuredDimension(size, size);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float r = Math.min(getWidth(), getHeight()) / 2f;
		canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, r - 2, mFill);
		canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, r - 2, mRing);
	}
}
