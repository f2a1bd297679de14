package de.brilaro.cewe.wdyppm.v20141215;

import com.brilaro.wdg.RectF;

import de.brilaro.cewe.wdyppm.v1.AreaType;
import de.brilaro.cewe.wdyppm.v1.Markers;
import de.brilaro.core.lang.HashCalculator;
import de.brilaro.core.lang.Hashable;
import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Element;
import de.brilaro.xml.serializer.reflection.Root;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * A placed element of the 2014-12-15 model: position and size in 1/10 mm, z-order, the
 * restrictions as comma separated "flags" (names of {@link Markers.AreaRestrictionFlag}), the
 * keep-out setting and one content abstraction.
 */
@Root(name = "area")
public class Area implements Hashable, Comparable<Area> {
    @Attribute
    private String id;
    @Attribute
    private String type;
    @Attribute
    private float left;
    @Attribute
    private float top;
    @Attribute
    private float width;
    @Attribute
    private float height;
    @Attribute
    private float rotation;
    @Attribute
    private int z;
    @Attribute
    private String flags;
    @Attribute
    private boolean keepOutZone;
    @Element
    private AreaImage image;
    @Element
    private AreaHtml html;
    @Element
    private AreaHtmlWithAddress htmlwithaddress;
    @Element
    private AreaSVG svg;
    @Element
    private AreaSVGCalendarium svgcalendarium;
    @Element
    private AreaProductionBackground background;

    Area() {
    }

    Area(String id, AreaType type) {
        this.id = id;
        this.type = type.name();
        switch (type) {
            case Image:
                image = new AreaImage();
                break;
            case Html:
                html = new AreaHtml();
                break;
            case HtmlWithAddress:
                htmlwithaddress = new AreaHtmlWithAddress();
                break;
            case SVG:
                svg = new AreaSVG();
                break;
            case SVGCalendarium:
                svgcalendarium = new AreaSVGCalendarium();
                break;
            case ProductionBackground:
                background = new AreaProductionBackground();
                break;
            default:
                throw new IllegalArgumentException("no area of type " + type + " in this model");
        }
        link();
    }

    public static Area createCopy(Area a) {
        Area r = new Area();
        r.id = a.id;
        r.type = a.type;
        r.left = a.left;
        r.top = a.top;
        r.width = a.width;
        r.height = a.height;
        r.rotation = a.rotation;
        r.z = a.z;
        r.flags = a.flags;
        r.keepOutZone = a.keepOutZone;
        r.image = a.image == null ? null : a.image.copy();
        r.html = a.html == null ? null : a.html.copy();
        r.htmlwithaddress = a.htmlwithaddress == null ? null : a.htmlwithaddress.copy();
        r.svg = a.svg == null ? null : a.svg.copy();
        r.svgcalendarium = a.svgcalendarium == null ? null : a.svgcalendarium.copy();
        r.background = a.background == null ? null : a.background.copy();
        r.link();
        return r;
    }

    private List<AreaAbstraction> abstractions() {
        List<AreaAbstraction> l = new ArrayList<>(1);
        for (AreaAbstraction a : new AreaAbstraction[]{image, html, htmlwithaddress, svg, svgcalendarium, background}) {
            if (a != null) {
                l.add(a);
            }
        }
        return l;
    }

    void link() {
        for (AreaAbstraction a : abstractions()) {
            a.setArea(this);
        }
    }

    public <T> T getAbstraction(Class<T> type) {
        link();
        for (AreaAbstraction a : abstractions()) {
            if (type.isInstance(a)) {
                return type.cast(a);
            }
        }
        return null;
    }

    public String getId() {
        return id;
    }

    void setId(String id) {
        this.id = id;
    }

    public AreaType getType() {
        return AreaType.valueOf(type);
    }

    public float getLeft() {
        return left;
    }

    public void setLeft(float left) {
        this.left = left;
    }

    public float getTop() {
        return top;
    }

    public void setTop(float top) {
        this.top = top;
    }

    public float getWidth() {
        return width;
    }

    public void setWidth(float width) {
        this.width = width;
    }

    public float getHeight() {
        return height;
    }

    public void setHeight(float height) {
        this.height = height;
    }

    public int getZ() {
        return z;
    }

    void setZ(int z) {
        this.z = z;
    }

    public void set(RectF r) {
        left = r.left;
        top = r.top;
        width = r.width();
        height = r.height();
    }

    private Set<String> flagSet() {
        Set<String> s = new LinkedHashSet<>();
        if (flags != null) {
            for (String f : flags.split(",")) {
                if (!f.trim().isEmpty()) {
                    s.add(f.trim());
                }
            }
        }
        return s;
    }

    private void setFlag(Markers.AreaRestrictionFlag flag, boolean on) {
        Set<String> s = flagSet();
        if (on) {
            s.add(flag.name());
        } else {
            s.remove(flag.name());
        }
        flags = s.isEmpty() ? null : String.join(",", s);
    }

    public boolean hasFlag(Markers.AreaRestrictionFlag flag) {
        return flagSet().contains(flag.name());
    }

    /** The content may not be removed. */
    public void setFixedContent(boolean on) {
        setFlag(Markers.AreaRestrictionFlag.FIXED_REMOVAL_CONTENT, on);
    }

    public void setFixedRotation(boolean on) {
        setFlag(Markers.AreaRestrictionFlag.FIXED_ROTATION, on);
    }

    public void setFixedTopLeft(boolean on) {
        setFlag(Markers.AreaRestrictionFlag.FIXED_TOP_LEFT, on);
    }

    public void setFixedWidthHeight(boolean on) {
        setFlag(Markers.AreaRestrictionFlag.FIXED_WIDTH_HEIGHT, on);
    }

    public void setFixedZ(boolean on) {
        setFlag(Markers.AreaRestrictionFlag.FIXED_Z, on);
    }

    public void setFixedContentSwappable(boolean on) {
        setFlag(Markers.AreaRestrictionFlag.FIXED_CONTENT_SWAPPABLE, on);
    }

    /** The area may not be removed. */
    public void setFixedRemoval(boolean on) {
        setFlag(Markers.AreaRestrictionFlag.FIXED_REMOVAL_AREA, on);
    }

    public boolean isKeepOutZone() {
        return keepOutZone;
    }

    public void setKeepOutZone(boolean on) {
        keepOutZone = on;
    }

    @Override
    public int compareTo(Area o) {
        return Integer.compare(z, o.z);
    }

    @Override
    public void hash(HashCalculator c) {
        c.update(id).update(type).update(left).update(top).update(width).update(height).update(rotation).update(z);
        c.update(flags).update(keepOutZone);
        c.update(abstractions());
    }

    @Override
    public String toString() {
        return "Area(" + id + ", " + type + ")";
    }
}
