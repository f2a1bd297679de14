package de.brilaro.cewe.applib.core.analytics.actions;

/**
 * Other changes the analytics count.
 */
public enum MiscAction {
    RETAILER_CHANGE
}
