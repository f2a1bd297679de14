package de.brilaro.cewe.applib.core.ui.task.startscreen.views.pagerver;

import android.content.Context;
import android.support.v4.view.ViewPager;

/**
 * The vertical pager of one start-screen page.
 */
public class ViewPagerVer extends ViewPager {
    public ViewPagerVer(Context context) {
        super(context);
    }

    /**
     * This pager scrolls only the classic ViewPager way, so there is nothing to switch.
     */
    public void setUseLegacyScrollingBehaviour(boolean legacy) {
    }
}
