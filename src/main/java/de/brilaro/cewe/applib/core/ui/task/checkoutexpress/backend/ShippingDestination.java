package de.brilaro.cewe.applib.core.ui.task.checkoutexpress.backend;

/**
 * Where the cart's orders may be sent.
 */
public enum ShippingDestination {
    /** the store the order is picked up at */
    POINT_OF_SALES,
    BILLING_ADDRESS,
    /** another address of the user */
    ADDRESS,
    /** straight to the recipients (postcards) */
    DIRECT_SHIPPING
}
