package de.brilaro.cewe.applib.core.analytics.actions;

/**
 * Problems the analytics count.
 */
public enum IssueAction {
    NETWORK_UNKNOWNSERVICE
}
