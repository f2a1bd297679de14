package de.brilaro.cewe.applib.core.ui.task.shoppingcart.generic;

import de.brilaro.android.core.ui.lifecycle.SwitchingException;
import de.brilaro.cewe.applib.core.AbsActivityCewe;
import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.backend.CEWECartManager;
import de.brilaro.cewe.applib.core.ui.task.shoppingcart.AbsViewShoppingCart;
import de.brilaro.cewe.applib.core.ui.task.shoppingcart.UIS_Shoppingcart;
import de.brilaro.android.core.app2.service.ServicePermissions;
import de.brilaro.cewe.project.CWWorkspace;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.core.concurrent.FutureManager;

/**
 * The cart screen of the apps: the generic cart view and the side menu.
 */
public class UIS_ShoppingcartGeneric<UICtrl extends UIController<?>, Act extends AbsActivityCewe<? extends AbsApplicationCewe>> extends UIS_Shoppingcart<UICtrl, Act> {

    public UIS_ShoppingcartGeneric(UICtrl controller) throws SwitchingException {
        super(controller);
    }

    @Override
    protected void enableSideMenu(UIController.CWActionbarConfigurator actionbarConfigurator) {
        actionbarConfigurator.enableSideMenu(getStandardSideMenu(true));
    }

    @Override
    protected AbsViewShoppingCart createViewShoppingCart(UICtrl controller, ServicePermissions<? extends AbsActivityCewe> permissions, CWResources resources,
                                                         CEWECartManager cartManager, FutureManager futureManager, CWWorkspace workspace) {
        return new ViewShoppingCart(controller, permissions, resources, cartManager, futureManager, workspace, getCartCalculationListener(), getCartNavigationListener());
    }
}
