package de.brilaro.cewe.wdyppm.v1;

import de.brilaro.core.lang.HashCalculator;
import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Root;

/**
 * A border drawn around an area: colour as ARGB and width in 1/10 mm (0 = no border).
 */
@Root(name = "border")
public class AreaBorder extends AreaAbstraction {
    @Attribute
    private int color;
    @Attribute
    private float width;

    AreaBorder() {
    }

    @Override
    AreaBorder copy() {
        AreaBorder r = new AreaBorder();
        r.color = color;
        r.width = width;
        return r;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public float getWidth() {
        return width;
    }

    public void setWidth(float width) {
        this.width = width;
    }

    /**
     * Visible when it has a width and a colour that is not fully transparent.
     */
    public de.brilaro.cewe.wdyppm.v1.border.BorderSettings getBorderSettings() {
        return width > 0 ? new de.brilaro.cewe.wdyppm.v1.border.BorderColorStroke.BorderSettingsColorStroke(color, width) : null;
    }

    /**
     * Takes over a colour stroke's colour and width; null or another kind of border removes it.
     */
    public void setBorderSettings(de.brilaro.cewe.wdyppm.v1.border.BorderSettings settings) {
        if (settings instanceof de.brilaro.cewe.wdyppm.v1.border.BorderColorStroke.BorderSettingsColorStroke) {
            de.brilaro.cewe.wdyppm.v1.border.BorderColorStroke.BorderSettingsColorStroke s =
                    (de.brilaro.cewe.wdyppm.v1.border.BorderColorStroke.BorderSettingsColorStroke) settings;
            color = s.color();
            width = s.width().orElse(0f);
        } else {
            width = 0;
        }
    }

    /**
     * Visible when it has a width and a colour that is not fully transparent.
     */
    public boolean isVisible() {
        return width > 0 && (color >>> 24) != 0;
    }

    @Override
    public void hash(HashCalculator c) {
        c.update(color).update(width);
    }

    @Override
    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && ((AreaBorder) o).color == color && ((AreaBorder) o).width == width;
    }

    @Override
    public int hashCode() {
        return 31 * color + Float.floatToIntBits(width);
    }
}
