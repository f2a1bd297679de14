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
 * A vertically scrolling list of the views of an adapter.
 */
public class MVW_ScrollListVert<A> extends ScrollView implements MVW_BasicScrollList<A> {

    protected final MVW_ItemLayout mItems;
    private boolean mInterceptForward;

    public MVW_ScrollListVert(Context context) {
        this(context, null);
    }

    public MVW_ScrollListVert(Context context, AttributeSet attrs) {
        super(context, attrs);
        mItems = new MVW_ItemLayout(context, MVW_ItemLayout.Mode.Vertical);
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

    /** Reports long presses on the children to the long-press handler. */
    public void setChildrenLongPressable(boolean longPressable) {
        mItems.setChildrenLongPressable(longPressable);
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

    /** Whether a gesture starting with the event may drag a child out of the list; none does here. */
    protected boolean shouldStartDrag(MotionEvent ev) {
        return false;
    }

    /** With Gravity.FILL the children take the whole width. */
    public void setGravity(int gravity) {
        mItems.setGravity(gravity);
    }

    /** Scrolls so the child at the position is at the top. */
    public void forceScrollToItemByPosition(Integer position) {
        if (position != null && position >= 0 && position < mItems.getChildCount()) {
            scrollTo(0, mItems.getChildAt(position).getTop());
        }
    }
}
