package de.brilaro.cewe.wdyppm.v1;

import de.brilaro.core.lang.HashCalculator;
import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Root;
import std.datasource.abstractions.dao.Id;

/**
 * The production background of a group: an image placed with an alignment.
 */
@Root(name = "background")
public class AreaProductionBackground extends AreaAbstraction {
    @Attribute
    private String src;
    @Attribute
    private String alignment;
    @Attribute
    private String fading;
    @Attribute
    private String hue;
    @Attribute
    private String rotation;

    AreaProductionBackground() {
    }

    @Override
    AreaProductionBackground copy() {
        AreaProductionBackground r = new AreaProductionBackground();
        r.src = src;
        r.alignment = alignment;
        r.fading = fading;
        r.hue = hue;
        r.rotation = rotation;
        return r;
    }

    public Id getBackground() {
        return toId(src);
    }

    public void setBackground(Id id) {
        src = fromId(id);
    }

    /**
     * STRETCH when none is stored.
     */
    public BackgroundAlignment getAlignment() {
        return alignment == null ? BackgroundAlignment.STRETCH : BackgroundAlignment.valueOf(alignment);
    }

    public void setAlignment(BackgroundAlignment alignment) {
        this.alignment = alignment == null ? null : alignment.name();
    }

    /**
     * The fading of a multicolour background, null when none is stored.
     */
    public BackgroundFading getMulticolorFading() {
        return fading == null ? null : BackgroundFading.valueOf(fading);
    }

    public void setMulticolorFading(BackgroundFading f) {
        fading = f == null ? null : f.name();
    }

    /**
     * The hue of a multicolour background, null when none is stored.
     */
    public BackgroundHue getMulticolorHue() {
        return hue == null ? null : BackgroundHue.valueOf(hue);
    }

    public void setMulticolorHue(BackgroundHue h) {
        hue = h == null ? null : h.name();
    }

    /**
     * The rotation of the background, null when none is stored.
     */
    public BackgroundRotation getRotation() {
        return rotation == null ? null : BackgroundRotation.valueOf(rotation);
    }

    public void setRotation(BackgroundRotation r) {
        rotation = r == null ? null : r.name();
    }

    public boolean isEmpty() {
        return src == null;
    }

    @Override
    public void hash(HashCalculator c) {
        c.update(src).update(alignment).update(fading).update(hue).update(rotation);
    }

    @Override
    public boolean equals(Object o) {
        if (o == null || o.getClass() != getClass()) return false;
        AreaProductionBackground b = (AreaProductionBackground) o;
        return java.util.Objects.equals(src, b.src) && java.util.Objects.equals(alignment, b.alignment)
                && java.util.Objects.equals(fading, b.fading) && java.util.Objects.equals(hue, b.hue) && java.util.Objects.equals(rotation, b.rotation);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(src, alignment, fading, hue, rotation);
    }
}
