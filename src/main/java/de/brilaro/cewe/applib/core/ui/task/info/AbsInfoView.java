package de.brilaro.cewe.applib.core.ui.task.info;

import android.content.Context;
import android.widget.FrameLayout;

import de.brilaro.cewe.applib.core.ui.UIController;

/**
 * One page of the info screen.
 */
public abstract class AbsInfoView extends FrameLayout {

    public AbsInfoView(Context context) {
        super(context);
    }

    /**
     * Puts the page's own items into the action bar while the page shows; none by default.
     */
    public void setCustomActionBarView(UIController.CWActionbarConfigurator configurator) {
    }
}
