package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views;

import android.widget.FrameLayout;

import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.UtilActionbar;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ViewContext;

/**
 * A view of the start screen: a full page, a choice page or a tile.
 */
public abstract class AbsViewStart extends FrameLayout {
    private final ViewContext mViewContext;

    public AbsViewStart(ViewContext viewContext) {
        super(viewContext.getContext());
        mViewContext = viewContext;
    }

    public ViewContext getViewContext() {
        return mViewContext;
    }

    /**
     * Sets the action bar for this view when the start screen shows it as its page: the main bar
     * with the side menu.
     */
    public void configureActionbar() {
        UtilActionbar.configureMain(mViewContext, false, null, null);
    }

    /**
     * Builds the page again, e.g. after the screen turned; pages that build their content later
     * than in their constructor override it.
     */
    public void setup() {
    }
}
