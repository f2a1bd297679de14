package de.brilaro.cewe.render.model;

import std.datasource.abstractions.dao.Id;

/**
 * An SVG area to render.
 */
public class RSVG extends RObject {
    private final Id file;

    public RSVG(String id, float left, float top, float width, float height, float rotation, Id file) {
        super(id, left, top, width, height, rotation);
        this.file = file;
    }

    public Id getFile() {
        return file;
    }
}
