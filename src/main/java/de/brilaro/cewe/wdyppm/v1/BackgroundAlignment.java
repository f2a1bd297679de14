package de.brilaro.cewe.wdyppm.v1;

/**
 * How a production background is placed in its area: stretched, centered keeping its ratio
 * (CENTER fits inside, CENTER2 fills), or tiled.
 */
public enum BackgroundAlignment {
    STRETCH, CENTER, CENTER2, CROP_CENTER_SINGLE_PAGE, LEFT, RIGHT, TILE
}
