package de.brilaro.android.core.ui.mvw.widgets;

import android.view.View;

import de.brilaro.android.core.ui.mvw.MVModview;
import de.brilaro.android.core.ui.mvw.modstate.MCSHClicked;
import de.brilaro.android.core.ui.mvw.modstate.MCSHLongPressed;
import de.brilaro.android.core.ui.mvw.modstate.MCSHMultiSelected;
import de.brilaro.android.core.ui.mvw.modstate.MCSHPressed;

/**
 * A scrolling list of the views of an adapter (an android.widget.Adapter) with handlers for the
 * states of its children.
 */
public interface MVW_BasicScrollList<A> {

    void setAdapter(A adapter);

    A getAdapter();

    /** The list as a view. */
    View getThis();

    void setChildrenClickable(boolean clickable);

    void setChildrenMultiSelectable(boolean selectable);

    boolean isChildrenMultiSelectableEnabled();

    MCSHClicked getClickedHandler();

    MCSHLongPressed getLongPressedHandler();

    MCSHPressed getPressedHandler();

    MCSHMultiSelected getMultiSelectedHandler();

    MVModview getModview();

    /** The child being touched, or null. */
    View getPressedView();

    /** Padding around the children inside the scrolled area. */
    void setPaddingLayout(int left, int top, int right, int bottom);

    void setPaddingBetweenChildreen(int padding);

    /** With true, touches on children are also passed on to the list (for scrolling). */
    void setInterceptForwardTouchEvents(boolean intercept);
}
