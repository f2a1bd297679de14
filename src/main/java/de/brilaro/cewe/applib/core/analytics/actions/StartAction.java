package de.brilaro.cewe.applib.core.analytics.actions;

/**
 * How the app was started.
 */
public enum StartAction {
    PROJECT, EDITOR, DEEPLINK
}
