package de.brilaro.android.core.ui.dialogs;

/**
 * Where a dialog shows relative to its anchor view.
 */
public enum LocToAnchor {
    ABOVE_ANCHOR,
    BELOW_ANCHOR
}
