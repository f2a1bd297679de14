package de.brilaro.cewe.applib.core.ui.task.startscreen.views.pagerver;

import android.support.v4.view.PagerAdapter;

/**
 * The vertical pages of one start-screen page.
 */
public abstract class AdapterScreen extends PagerAdapter {
    public void onPageChanged(int position) {
    }

    /**
     * Whether the pages must be rebuilt when their tab is selected again.
     */
    public boolean needsFullRefresh() {
        return false;
    }

    public void onTabSelected() {
    }

    public void destroy() {
    }
}
