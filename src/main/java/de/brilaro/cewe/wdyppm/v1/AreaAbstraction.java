package de.brilaro.cewe.wdyppm.v1;

import de.brilaro.core.lang.Hashable;
import std.datasource.abstractions.dao.Id;

/**
 * Base of the content kinds of an area; each one knows the area it belongs to.
 */
public abstract class AreaAbstraction implements Hashable {
    private transient Area mArea;

    public Area getArea() {
        return mArea;
    }

    void setArea(Area area) {
        mArea = area;
    }

    /**
     * A copy of the content without the owner link.
     */
    abstract AreaAbstraction copy();

    static Id toId(String text) {
        return text == null ? null : Id.parse(text).asNullable();
    }

    static String fromId(Id id) {
        return id == null ? null : id.toString();
    }
}
