package de.brilaro.cewe.applib.core.analytics.actions;

/**
 * A kind of analytics event (StartscreenAction); the app reports none of its values yet.
 */
public enum StartscreenAction {
}
