package de.brilaro.android.core.ui.lifecycle;

import android.content.Context;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;

/**
 * The toolbar on top of the UIViewGroup (root of R.layout.toolbar). It tells whether the content
 * is laid out below it or underneath it.
 */
public class UIToolBar extends Toolbar {

    private boolean mRespectInLayout = true;

    public UIToolBar(Context context) {
        super(context);
    }

    public UIToolBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public UIToolBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** True when the state content starts below the toolbar. */
    public boolean isRespectInLayout() {
        return mRespectInLayout;
    }

    public void setRespectInLayout(boolean respect) {
        mRespectInLayout = respect;
        requestLayout();
    }

    /** Removes title, custom views and menu items. */
    public void clear() {
        setTitle(null);
        setSubtitle(null);
        removeAllViews();
        getMenu().clear();
    }
}
