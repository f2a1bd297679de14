package de.brilaro.cewe.render.model;

import std.datasource.abstractions.dao.Id;

/**
 * An SVG to render.
 */
public interface RSVG extends RObject {
    Id getFile();
}
