package de.brilaro.cewe.xtci.enums;

/**
 * Fading level of a print background in an order part.
 */
public enum OrderPartBackgroundFading {
    F0, F1, F2
}
