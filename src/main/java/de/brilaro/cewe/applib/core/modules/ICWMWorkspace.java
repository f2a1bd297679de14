package de.brilaro.cewe.applib.core.modules;

import de.brilaro.cewe.project.CWWorkspace;
import de.brilaro.shoppingcart.Cart;

/**
 * A workspace module as the cart module uses it: the workspace and its cart.
 */
public interface ICWMWorkspace {

    CWWorkspace getWorkspace();

    Cart getCart();
}
