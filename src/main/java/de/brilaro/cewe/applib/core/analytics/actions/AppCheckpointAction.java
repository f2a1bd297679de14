package de.brilaro.cewe.applib.core.analytics.actions;

/**
 * Checkpoints of the user's way through the app that the analytics count.
 */
public enum AppCheckpointAction {
    VISITED_STARTSCREEN_PAGE, PUT_PRODUCT_IN_CART
}
