package de.brilaro.android.core.ui.layouts;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;

/**
 * A LayoutFrame that keeps its content above the soft keyboard: it pads its bottom by the part of
 * its height the keyboard covers.
 */
public class LayoutAboveKeyboard extends LayoutFrame {

    private final Rect mVisible = new Rect();

    public LayoutAboveKeyboard(Context context) {
        super(context);
    }

    public LayoutAboveKeyboard(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        getWindowVisibleDisplayFrame(mVisible);
        int[] loc = new int[2];
        getLocationOnScreen(loc);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int covered = mVisible.bottom > 0 ? Math.max(0, loc[1] + height - mVisible.bottom) : 0;
        if (covered != getPaddingBottom()) {
            setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(), covered);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
