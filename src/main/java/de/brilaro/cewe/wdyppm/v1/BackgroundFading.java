package de.brilaro.cewe.wdyppm.v1;

/**
 * How strongly a multicolour production background is faded (F0 = not at all).
 */
public enum BackgroundFading {
    F0, F1, F2
}
