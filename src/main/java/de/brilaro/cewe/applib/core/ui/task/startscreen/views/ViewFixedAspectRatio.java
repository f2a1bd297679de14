/*
 * Lays out its children in a frame whose width divided by height always equals aspectRatio. The
 * ratio comes from the aspectRatio XML attribute (default 1) or from the setter. onMeasure takes
 * one side from the strongest constraint, derives the other, and measures with both sides exact.
 */
package de.brilaro.cewe.applib.core.ui.task.startscreen.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import de.brilaro.cewe.applib.core.R;

public class ViewFixedAspectRatio extends FrameLayout {

    private float aspectRatio;

    public ViewFixedAspectRatio(@NonNull Context context) {
        this(context, null);
    }

    public ViewFixedAspectRatio(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ViewFixedAspectRatio(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // The attribute defaults to 1 (square); recycling in finally returns the TypedArray even
        // if the setter throws.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ViewFixedAspectRatio, 0, 0);
        try {
            setAspectRatio(a.getFloat(R.styleable.ViewFixedAspectRatio_aspectRatio, 1f));
        } finally {
            a.recycle();
        }
    }

    public float getAspectRatio() {
        return aspectRatio;
    }

    public void setAspectRatio(float aspectRatio) {
        // Zero or negative ratios are rejected because onMeasure divides by the ratio.
        if (aspectRatio <= 0) throw new IllegalArgumentException(String.format("Aspect Ratio (%f) must not be zero or smaller.", aspectRatio));

        this.aspectRatio = aspectRatio;

        invalidate();
        // requestLayout is needed for the new ratio to reach onMeasure; invalidate alone would
        // only redraw.
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        final int width, height;

        // An exact width wins over everything else; for example, width 300 and ratio 1.5 give
        // height 200, and width 301 gives 200.67, truncated to 200.
        if (View.MeasureSpec.getMode(widthMeasureSpec) == View.MeasureSpec.EXACTLY) {
            width = widthSize;
            height = (int) (widthSize / aspectRatio);
        } else if (MeasureSpec.getMode(heightMeasureSpec) == View.MeasureSpec.EXACTLY) {
            height = heightSize;
            width = (int) (heightSize * aspectRatio);
        } else if (View.MeasureSpec.getMode(widthMeasureSpec) == View.MeasureSpec.AT_MOST) {
            width = widthSize;
            height = (int) (widthSize / aspectRatio);
        } else if (View.MeasureSpec.getMode(heightMeasureSpec) == View.MeasureSpec.AT_MOST) {
            height = heightSize;
            width = (int) (heightSize * aspectRatio);
        } else {
            // When both sides are UNSPECIFIED, no size can be derived and measuring throws.
            throw new IllegalArgumentException();
        }

        // Passing both sides as EXACTLY makes the frame and its children use exactly the computed
        // size.
        super.onMeasure(MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), MeasureSpec
                .makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }
}
