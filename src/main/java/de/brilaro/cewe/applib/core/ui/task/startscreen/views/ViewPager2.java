package de.brilaro.cewe.applib.core.ui.task.startscreen.views;

import android.content.Context;
import android.support.v4.view.ViewPager;

/**
 * The horizontal pager of the start screen (ViewNavbarAndPager).
 */
public class ViewPager2 extends ViewPager {
    public ViewPager2(Context context) {
        super(context);
    }
}
