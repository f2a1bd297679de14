package de.brilaro.cewe.applib.core.analytics.actions;

/**
 * Steps of an order.
 */
public enum OrderAction {
    STARTED, LOGIN_STARTED, LOGIN_SUCCESSFUL
}
