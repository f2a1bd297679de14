package de.brilaro.cewe.applib.core.analytics.actions;

/**
 * A kind of analytics event (StoryboardAction); the app reports none of its values yet.
 */
public enum StoryboardAction {
}
