package de.brilaro.android.core.ui.mvw.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.ScrollView;

import de.brilaro.android.core.ui.mvw.MVModview;
import de.brilaro.android.core.ui.mvw.modstate.MCSHClicked;
import de.brilaro.android.core.ui.mvw.modstate.MCSHLongPressed;
import de.brilaro.android.core.ui.mvw.modstate.MCSHMultiSelected;
import de.brilaro.android.core.ui.mvw.modstate.MCSHPressed;

/**
 * A vertically scrolling grid of square views of an adapter in a fixed number of columns.
 */
public class MVW_GridVertFixedSize<A> extends ScrollView implements MVW_BasicScrollList<A> {

    protected final MVW_ItemLayout mItems;
    private boolean mInterceptForward;

    public MVW_GridVertFixedSize(Context context) {
        this(context, null);
    }

    public MVW_GridVertFixedSize(Context context, AttributeSet attrs) {
        super(context, attrs);
        mItems = new MVW_ItemLayout(context, MVW_ItemLayout.Mode.Grid);
        addView(mItems);
        setFillViewport(true);
    }

    @Override
    public void setAdapter(A adapter) {
        mItems.setAdapter((Adapter) adapter);
    }

    @Override
    @SuppressWarnings("unchecked")
    public A getAdapter() {
        return (A) mItems.getAdapter();
    }

    @Override
    public View getThis() {
        return this;
    }

    @Override
    public void setChildrenClickable(boolean clickable) {
        mItems.setChildrenClickable(clickable);
    }

    @Override
    public void setChildrenMultiSelectable(boolean selectable) {
        mItems.setChildrenMultiSelectable(selectable);
    }

    @Override
    public boolean isChildrenMultiSelectableEnabled() {
        return mItems.isMultiSelectable();
    }

    @Override
    public MCSHClicked getClickedHandler() {
        return mItems.mClicked;
    }

    @Override
    public MCSHLongPressed getLongPressedHandler() {
        return mItems.mLongPressed;
    }

    @Override
    public MCSHPressed getPressedHandler() {
        return mItems.mPressed;
    }

    @Override
    public MCSHMultiSelected getMultiSelectedHandler() {
        return mItems.mMultiSelected;
    }

    @Override
    public View getPressedView() {
        return mItems.mPressed.getPressedView();
    }

    @Override
    public MVModview getModview() {
        return mItems.mModview;
    }

    @Override
    public void setPaddingLayout(int left, int top, int right, int bottom) {
        mItems.setPadding(left, top, right, bottom);
    }

    @Override
    public void setPaddingBetweenChildreen(int padding) {
        mItems.setGap(padding);
    }

    @Override
    public void setInterceptForwardTouchEvents(boolean intercept) {
        mInterceptForward = intercept;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return !mInterceptForward && super.onInterceptTouchEvent(ev);
    }

    /** Cells are between minSize and maxSize pixels wide, in the given number of columns. */
    public void setDesiredSizeAndColumnCount(int minSize, int maxSize, int columns) {
        mItems.setGrid(minSize, maxSize, columns);
    }
}
