package de.brilaro.html;

/**
 * The unit a text size is given in.
 */
public enum Unit {
    /** Typographic point, 1/72 inch. */
    POINT
}
