package de.brilaro.cewe.applib.core.analytics.actions;

/**
 * Changes to the shopping cart.
 */
public enum ShoppingCartAction {
    SCADD, SCREMOVE
}
