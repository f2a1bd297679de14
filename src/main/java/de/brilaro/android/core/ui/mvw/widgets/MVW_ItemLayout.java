package de.brilaro.android.core.ui.mvw.widgets;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;

import de.brilaro.android.core.ui.mvw.MVModview;
import de.brilaro.android.core.ui.mvw.modstate.MCSHClicked;
import de.brilaro.android.core.ui.mvw.modstate.MCSHLongPressed;
import de.brilaro.android.core.ui.mvw.modstate.MCSHMultiSelected;
import de.brilaro.android.core.ui.mvw.modstate.MCSHPressed;

/**
 * The children of an mvw list: one view per adapter item, in a column, a row or a grid. Clicks,
 * long presses and touches of the children go to the children state handlers.
 */
class MVW_ItemLayout extends ViewGroup {

    enum Mode {
        Vertical,
        Horizontal,
        Grid
    }

    private final Mode mMode;
    final MVModview        mModview = new MVModview(this::rebind);
    final MCSHClicked      mClicked = new MCSHClicked();
    final MCSHLongPressed  mLongPressed = new MCSHLongPressed();
    final MCSHPressed      mPressed = new MCSHPressed();
    final MCSHMultiSelected mMultiSelected = new MCSHMultiSelected();
    private Adapter mAdapter;
    private boolean mClickable;
    private boolean mMultiSelectable;
    private boolean mLongPressable;
    private int mGap;
    private int mGravity = Gravity.NO_GRAVITY;
    private int mMinSize;
    private int mMaxSize;
    private int mColumns = 1;

    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            rebuild();
        }

        @Override
        public void onInvalidated() {
            rebuild();
        }
    };

    MVW_ItemLayout(Context context, Mode mode) {
        super(context);
        mMode = mode;
        mModview.addChildrenStateHandler(mPressed);
        mModview.addChildrenStateHandler(mLongPressed);
        mModview.addChildrenStateHandler(mClicked);
    }

    void setAdapter(Adapter adapter) {
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mObserver);
        }
        mAdapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(mObserver);
        }
        rebuild();
    }

    Adapter getAdapter() {
        return mAdapter;
    }

    void setChildrenClickable(boolean clickable) {
        mClickable = clickable;
        rebuild();
    }

    void setChildrenMultiSelectable(boolean selectable) {
        if (selectable && !mMultiSelectable) {
            mModview.addChildrenStateHandler(mMultiSelected);
        } else if (!selectable) {
            mModview.removeChildrenStateHandler(mMultiSelected);
        }
        mMultiSelectable = selectable;
        rebuild();
    }

    void setChildrenLongPressable(boolean longPressable) {
        mLongPressable = longPressable;
        rebuild();
    }

    boolean isMultiSelectable() {
        return mMultiSelectable;
    }

    void setGap(int gap) {
        mGap = gap;
        requestLayout();
    }

    void setGravity(int gravity) {
        mGravity = gravity;
        requestLayout();
    }

    void setGrid(int minSize, int maxSize, int columns) {
        mMinSize = minSize;
        mMaxSize = maxSize;
        mColumns = Math.max(1, columns);
        requestLayout();
    }

    /** Tells the handlers about every child again. */
    private void rebind() {
        for (int i = 0; i < getChildCount(); i++) {
            mModview.bound(getChildAt(i), i);
        }
    }

    private void rebuild() {
        removeAllViews();
        if (mAdapter == null) {
            return;
        }
        for (int i = 0; i < mAdapter.getCount(); i++) {
            final int pos = i;
            View v = mAdapter.getView(i, null, this);
            if (mClickable || mMultiSelectable) {
                v.setOnClickListener(view -> mModview.clicked(view, pos));
            }
            if (mClickable || mMultiSelectable || mLongPressable) {
                v.setOnLongClickListener(view -> mModview.longPressed(view, pos));
            }
            v.setOnTouchListener((view, e) -> {
                if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    mModview.pressed(view, pos, true);
                } else if (e.getActionMasked() == MotionEvent.ACTION_UP || e.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                    mModview.pressed(view, pos, false);
                    mModview.released(view, pos);
                }
                return false;
            });
            addViewInLayout(v, -1, generateDefaultLayoutParams(), true);
            mModview.bound(v, i);
        }
        requestLayout();
        invalidate();
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    private int cellSize(int width) {
        int inner = width - getPaddingLeft() - getPaddingRight() - mGap * (mColumns - 1);
        int cell = inner / mColumns;
        if (mMaxSize > 0) {
            cell = Math.min(cell, mMaxSize);
        }
        return Math.max(cell, mMinSize);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int n = getChildCount();
        int padH = getPaddingLeft() + getPaddingRight();
        int padV = getPaddingTop() + getPaddingBottom();
        switch (mMode) {
            case Vertical: {
                int h = padV;
                for (int i = 0; i < n; i++) {
                    View c = getChildAt(i);
                    c.measure(MeasureSpec.makeMeasureSpec(Math.max(0, width - padH), MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                    h += c.getMeasuredHeight() + (i > 0 ? mGap : 0);
                }
                setMeasuredDimension(width, h);
                break;
            }
            case Horizontal: {
                int w = padH;
                int inner = Math.max(0, height - padV);
                boolean fill = mGravity == Gravity.FILL && MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED;
                int maxH = 0;
                for (int i = 0; i < n; i++) {
                    View c = getChildAt(i);
                    c.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                            fill ? MeasureSpec.makeMeasureSpec(inner, MeasureSpec.EXACTLY) : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                    if (fill && c.getMeasuredWidth() == 0) {
                        c.measure(MeasureSpec.makeMeasureSpec(inner, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(inner, MeasureSpec.EXACTLY));
                    }
                    w += c.getMeasuredWidth() + (i > 0 ? mGap : 0);
                    maxH = Math.max(maxH, c.getMeasuredHeight());
                }
                setMeasuredDimension(w, fill ? height : maxH + padV);
                break;
            }
            default: {
                int cell = cellSize(width);
                int rows = (n + mColumns - 1) / mColumns;
                for (int i = 0; i < n; i++) {
                    getChildAt(i).measure(MeasureSpec.makeMeasureSpec(cell, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(cell, MeasureSpec.EXACTLY));
                }
                setMeasuredDimension(width, padV + rows * cell + Math.max(0, rows - 1) * mGap);
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int n = getChildCount();
        int x = getPaddingLeft();
        int y = getPaddingTop();
        switch (mMode) {
            case Vertical:
                for (int i = 0; i < n; i++) {
                    View c = getChildAt(i);
                    c.layout(x, y, x + c.getMeasuredWidth(), y + c.getMeasuredHeight());
                    y += c.getMeasuredHeight() + mGap;
                }
                break;
            case Horizontal:
                for (int i = 0; i < n; i++) {
                    View c = getChildAt(i);
                    c.layout(x, y, x + c.getMeasuredWidth(), y + c.getMeasuredHeight());
                    x += c.getMeasuredWidth() + mGap;
                }
                break;
            default: {
                int width = r - l;
                int cell = cellSize(width);
                int used = mColumns * cell + (mColumns - 1) * mGap;
                int left = getPaddingLeft() + Math.max(0, (width - getPaddingLeft() - getPaddingRight() - used) / 2);
                for (int i = 0; i < n; i++) {
                    int col = i % mColumns;
                    int row = i / mColumns;
                    int cx = left + col * (cell + mGap);
                    int cy = y + row * (cell + mGap);
                    getChildAt(i).layout(cx, cy, cx + cell, cy + cell);
                }
            }
        }
    }
}
