package de.brilaro.android.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import std.Err;

/**
 * Up to a number of icons side by side in a square area above a text line. The icons are made by
 * {@link #createIco(int)} one after the other; the view shows a spinner while loading and a
 * selection badge (a bitmap drawn into mDstSelection) if set.
 */
public abstract class ViewIcosText extends ViewGroup {

    private final int        mMaxIcons;
    private final List<View> mIcons = new ArrayList<>();
    private final TextView   mText;
    private final ProgressBar mSpinner;
    private final Rect       mIconRect = new Rect();
    protected final Rect     mDstSelection = new Rect();
    private Bitmap           mBitmapSelection;
    private Err<?>           mError;

    public ViewIcosText(Context context, int maxIcons) {
        super(context);
        mMaxIcons = maxIcons;
        mText = new TextView(context);
        mText.setGravity(Gravity.CENTER_HORIZONTAL);
        mText.setSingleLine(true);
        addView(mText);
        mSpinner = new ProgressBar(context);
        mSpinner.setIndeterminate(true);
        mSpinner.setVisibility(GONE);
        addView(mSpinner);
        setWillNotDraw(false);
    }

    /** Makes the i-th icon. */
    protected abstract View createIco(int i);

    /** Adds the next icon, up to the maximum. */
    public void createNextIco() {
        if (mIcons.size() >= mMaxIcons) {
            return;
        }
        View ico = createIco(mIcons.size());
        mIcons.add(ico);
        addView(ico);
    }

    /** The i-th icon, made if not there yet. */
    public View getIco(int i) {
        while (mIcons.size() <= i) {
            createNextIco();
        }
        return mIcons.get(i);
    }

    public void clearrAllIcons() {
        for (View v : mIcons) {
            removeView(v);
        }
        mIcons.clear();
    }

    public void setText(CharSequence text) {
        mText.setText(text);
    }

    public void setTextPadding(int left, int top, int right, int bottom) {
        mText.setPadding(left, top, right, bottom);
    }

    public void setStateLoading() {
        mError = null;
        mSpinner.setVisibility(VISIBLE);
    }

    public void setStateOk() {
        mError = null;
        mSpinner.setVisibility(GONE);
    }

    public void setStateError(Err<?> err) {
        mError = err;
        mSpinner.setVisibility(GONE);
    }

    public Err<?> getError() {
        return mError;
    }

    /** The area of the icons, known after layout. */
    public Rect getIconRect() {
        return mIconRect.isEmpty() ? null : mIconRect;
    }

    protected void setBitmapSelection(Bitmap bitmap) {
        mBitmapSelection = bitmap;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = MeasureSpec.getSize(widthMeasureSpec);
        mText.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        int square = Math.max(0, w - getPaddingLeft() - getPaddingRight());
        int h = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY ? MeasureSpec.getSize(heightMeasureSpec)
                : getPaddingTop() + square + getPaddingBottom() + mText.getMeasuredHeight();
        int icoSize = Math.max(0, Math.min(square, h - getPaddingTop() - getPaddingBottom() - mText.getMeasuredHeight()));
        int each = mIcons.isEmpty() ? icoSize : icoSize / mIcons.size();
        for (View v : mIcons) {
            v.measure(MeasureSpec.makeMeasureSpec(each, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(icoSize, MeasureSpec.EXACTLY));
        }
        mSpinner.measure(MeasureSpec.makeMeasureSpec(icoSize / 2, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(icoSize / 2, MeasureSpec.AT_MOST));
        setMeasuredDimension(w, h);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int w = r - l;
        int h = b - t;
        int textH = mText.getMeasuredHeight();
        int icoSize = Math.max(0, Math.min(w - getPaddingLeft() - getPaddingRight(), h - getPaddingTop() - getPaddingBottom() - textH));
        int left = (w - icoSize) / 2;
        int top = getPaddingTop();
        mIconRect.set(left, top, left + icoSize, top + icoSize);
        int x = left;
        for (View v : mIcons) {
            v.layout(x, top, x + v.getMeasuredWidth(), top + v.getMeasuredHeight());
            x += v.getMeasuredWidth();
        }
        int sx = left + (icoSize - mSpinner.getMeasuredWidth()) / 2;
        int sy = top + (icoSize - mSpinner.getMeasuredHeight()) / 2;
        mSpinner.layout(sx, sy, sx + mSpinner.getMeasuredWidth(), sy + mSpinner.getMeasuredHeight());
        mText.layout(0, h - textH, w, h);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (mBitmapSelection != null && !mDstSelection.isEmpty()) {
            canvas.drawBitmap(mBitmapSelection, null, mDstSelection, null);
        }
    }
}
