package de.brilaro.cewe.applib.core.analytics.actions;

/**
 * Ways the user left the app for an outside page.
 */
public enum ExternalAction {
    EXAMPLES, HPS, MYPHOTOS_TILE, STORE
}
