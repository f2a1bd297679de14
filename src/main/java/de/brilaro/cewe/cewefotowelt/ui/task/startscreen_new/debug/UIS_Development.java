package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.debug;

import de.brilaro.android.core.ui.lifecycle.SwitchingException;
import de.brilaro.android.core.ui.lifecycle.UIStates;
import de.brilaro.cewe.applib.core.ui.task.AbsUIS;
import de.brilaro.cewe.applib.core.ui.task.ProjectSpecifics;
import de.brilaro.cewe.applib.core.ui.task.pricelist_new.PriceListCategories;
import de.brilaro.cewe.cewefotowelt.ActivityCeweFotowelt;
import de.brilaro.cewe.cewefotowelt.ui.UIController;

/**
 * The developer screen (development mode): the tinker view's buttons lead to the start screen,
 * the cart and the price list.
 */
public class UIS_Development extends AbsUIS<UIController, ActivityCeweFotowelt> {

    public UIS_Development(UIController controller) throws SwitchingException {
        super(controller, "development");
        ViewBastel view = new ViewBastel(controller);
        view.setActionStartScreen(() -> ProjectSpecifics.switchToUISStart(UIStates.UIDirection.Forward, controller, "development screen"));
        view.setActionCart(() -> controller.switchToUIStateShoppingCart(UIStates.UIDirection.Forward));
        view.setActionPriceList(() -> ProjectSpecifics.switchToUISPriceList(UIStates.UIDirection.Forward, controller, "development screen",
                PriceListCategories.allCategories(), null, null));
        addView(view);
        getActionbarConfigurator().clear().enableSideMenu(getStandardSideMenu(true)).apply();
    }
}
