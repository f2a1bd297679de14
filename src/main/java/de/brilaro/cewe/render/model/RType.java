package de.brilaro.cewe.render.model;

/**
 * The kind of a render object.
 */
public enum RType {
    Image, HTML, SVG, Drawing
}
