package de.brilaro.cewe.wdyppm.v1;

/**
 * The rotation of a production background in quarter turns.
 */
public enum BackgroundRotation {
    R0, R90, R180, R270
}
