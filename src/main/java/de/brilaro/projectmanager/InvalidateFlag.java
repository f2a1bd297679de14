package de.brilaro.projectmanager;

/**
 * What of a project the older project managers are told to forget (cached data, previews).
 */
public enum InvalidateFlag {
    DATA, PREVIEWS
}
