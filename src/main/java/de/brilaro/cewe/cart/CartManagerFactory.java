package de.brilaro.cewe.cart;

import de.brilaro.cewe.project.CWWorkspace;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.xtci.XTCIService;
import de.brilaro.shoppingcart.AbstractCartManager;
import de.brilaro.shoppingcart.Cart;

/**
 * Makes the manager of the app's cart: the ordering server prices and checks the cart's projects.
 */
public final class CartManagerFactory {

    private CartManagerFactory() {
    }

    public static AbstractCartManager manageCart(Cart cart, CWWorkspace workspace, CWResources resources, XTCIService xtci) {
        return new XTCICartManager(cart, workspace, resources, xtci);
    }
}
