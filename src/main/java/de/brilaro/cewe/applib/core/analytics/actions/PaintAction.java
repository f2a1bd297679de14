package de.brilaro.cewe.applib.core.analytics.actions;

/**
 * Painting tools used in the editor.
 */
public enum PaintAction {
    TEXT
}
