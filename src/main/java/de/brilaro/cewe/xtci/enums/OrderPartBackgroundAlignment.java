package de.brilaro.cewe.xtci.enums;

/**
 * Alignment of a print background in an order part.
 */
public enum OrderPartBackgroundAlignment {
    LEFT, CENTER, CENTER2, RIGHT
}
