package de.brilaro.cewe.wdyppm.v20141215;

import de.brilaro.cewe.wdyppm.v1.BackgroundAlignment;
import de.brilaro.core.lang.HashCalculator;
import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Root;

import std.datasource.abstractions.dao.Id;

/**
 * The production background of a page and its alignment.
 */
@Root(name = "background")
public class AreaProductionBackground extends AreaAbstraction {
    @Attribute
    private String src;
    @Attribute
    private String alignment;

    AreaProductionBackground() {
    }

    @Override
    AreaProductionBackground copy() {
        AreaProductionBackground r = new AreaProductionBackground();
        r.src = src;
        r.alignment = alignment;
        return r;
    }

    public Id getBackground() {
        return toId(src);
    }

    public void setBackground(Id id) {
        src = fromId(id);
    }

    public void setAlignment(BackgroundAlignment a) {
        alignment = a == null ? null : a.name();
    }

    @Override
    public void hash(HashCalculator c) {
        c.update(src).update(alignment);
    }
}
