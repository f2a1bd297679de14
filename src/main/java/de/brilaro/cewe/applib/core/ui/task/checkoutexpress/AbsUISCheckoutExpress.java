package de.brilaro.cewe.applib.core.ui.task.checkoutexpress;

import android.view.View;

import de.brilaro.android.core.ui.lifecycle.SwitchingException;
import de.brilaro.cewe.applib.core.AbsActivityCewe;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.AbsUIS;

/**
 * Base of the express checkout screen: one content view that fills the screen.
 */
public abstract class AbsUISCheckoutExpress<UICtrl extends UIController<?>, Act extends AbsActivityCewe<?>> extends AbsUIS<UICtrl, Act> {

    private View mContentView;

    public AbsUISCheckoutExpress(UICtrl controller) throws SwitchingException {
        super(controller, "checkoutexpress");
    }

    /**
     * Shows the given view as the screen's content, in place of the one shown before.
     */
    protected void setContentView(View view) {
        if (mContentView != null) {
            removeView(mContentView);
        }
        mContentView = view;
        addView(view);
    }
}
