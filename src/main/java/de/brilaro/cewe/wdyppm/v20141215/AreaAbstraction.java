package de.brilaro.cewe.wdyppm.v20141215;

import de.brilaro.core.lang.Hashable;

import std.datasource.abstractions.dao.Id;

/**
 * Base of the content kinds of an area of the 2014-12-15 model; each knows its area.
 */
public abstract class AreaAbstraction implements Hashable {
    private transient Area mArea;

    public Area getArea() {
        return mArea;
    }

    void setArea(Area area) {
        mArea = area;
    }

    abstract AreaAbstraction copy();

    static Id toId(String text) {
        return text == null ? null : Id.parse(text).asNullable();
    }

    static String fromId(Id id) {
        return id == null ? null : id.toString();
    }
}
