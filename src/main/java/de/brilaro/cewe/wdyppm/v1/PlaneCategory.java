package de.brilaro.cewe.wdyppm.v1;

/**
 * Properties of plane types along two axes: where (FULL single page, LEFT or RIGHT page of a
 * spread, SPINE, SPAWN) and what (CUT final size, BLEED printed size, SAFE content area).
 */
public enum PlaneCategory {
    FULL, LEFT, RIGHT, SPINE, SPAWN, CUT, BLEED, SAFE
}
