package de.brilaro.cewe.applib.core.ui.views;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.lifecycle.UIStates;
import de.brilaro.cewe.applib.core.ui.UIController;

/**
 * A master/detail layout: on a tablet the main view (a list) and the sub view side by side, on a phone one at a
 * time, the sub view replacing the main view.
 */
public class ViewContainerFragmentLike extends LinearLayout {

    private final boolean     mTablet;
    private final FrameLayout mMain;
    private final FrameLayout mSub;

    public ViewContainerFragmentLike(Context context, UIController<?> controller) {
        super(context);
        setOrientation(HORIZONTAL);
        mTablet = UIProperties.IsScreenTablet();
        mMain = new FrameLayout(context);
        mSub = new FrameLayout(context);
        if (mTablet) {
            addView(mMain, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
            addView(mSub, new LayoutParams(0, LayoutParams.MATCH_PARENT, 2f));
        } else {
            addView(mMain, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
    }

    public boolean isTabletView() {
        return mTablet;
    }

    public void addMainView(View view) {
        mMain.removeAllViews();
        mMain.addView(view, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * Shows the view as sub view; on a phone it replaces what shows (going backward the list comes back).
     */
    public void addSubView(View view, UIStates.UIDirection direction) {
        FrameLayout target = mTablet ? mSub : mMain;
        target.removeAllViews();
        target.addView(view, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }
}
