package de.brilaro.cewe.wdyppm.v1;

import com.brilaro.wdg.RectF;
import de.brilaro.core.lang.HashCalculator;
import de.brilaro.core.lang.Hashable;
import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Element;
import de.brilaro.xml.serializer.reflection.Root;

import java.util.ArrayList;
import java.util.List;

/**
 * A placed element of a group: position and size in 1/10 mm, rotation in degrees, z-order inside
 * its subgroup, markers, and its content abstractions (one of image, text, SVG, calendar, drawing,
 * production background, plus an optional decoration).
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
    @Element
    private Markers markers;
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
    private AreaDrawing drawing;
    @Element
    private AreaProductionBackground background;
    @Element
    private AreaDecoration decoration;
    @Element
    private AreaBorder border;

    private transient SubGroup mParent;

    /**
     * The document of an area that belongs to no group (ProjectDocument.createDetachedArea).
     */
    private transient ProjectDocument mDetachedDocument;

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
            case Drawing:
                drawing = new AreaDrawing();
                break;
            case ProductionBackground:
                background = new AreaProductionBackground();
                break;
        }
        link();
    }

    /**
     * Deep copy without the parent link.
     */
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
        r.markers = a.markers == null ? null : Markers.createCopy(a.markers);
        r.image = a.image == null ? null : a.image.copy();
        r.html = a.html == null ? null : a.html.copy();
        r.htmlwithaddress = a.htmlwithaddress == null ? null : a.htmlwithaddress.copy();
        r.svg = a.svg == null ? null : a.svg.copy();
        r.svgcalendarium = a.svgcalendarium == null ? null : a.svgcalendarium.copy();
        r.drawing = a.drawing == null ? null : a.drawing.copy();
        r.background = a.background == null ? null : a.background.copy();
        r.decoration = a.decoration == null ? null : a.decoration.copy();
        r.border = a.border == null ? null : a.border.copy();
        r.link();
        return r;
    }

    private List<AreaAbstraction> abstractions() {
        List<AreaAbstraction> l = new ArrayList<>(3);
        for (AreaAbstraction a : new AreaAbstraction[]{image, html, htmlwithaddress, svg, svgcalendarium, drawing, background, decoration, border}) {
            if (a != null) {
                l.add(a);
            }
        }
        return l;
    }

    /**
     * Links the abstractions to this area (after loading or copying).
     */
    void link() {
        for (AreaAbstraction a : abstractions()) {
            a.setArea(this);
        }
    }

    void setParent(SubGroup parent) {
        mParent = parent;
        link();
    }

    public String getId() {
        return id;
    }

    /**
     * Gives the area another id; the caller keeps ids unique in the document.
     */
    public void setId(String id) {
        this.id = id;
    }

    public AreaType getType() {
        return AreaType.valueOf(type);
    }

    public boolean hasAbstraction(Class<?> type) {
        return getAbstraction(type) != null;
    }

    /**
     * The content of the given kind, null when the area has none. A decoration is created on
     * demand, since any area may get one, and so is the border of image and text areas.
     */
    public <T> T getAbstraction(Class<T> type) {
        if (type == AreaDecoration.class && decoration == null) {
            decoration = new AreaDecoration();
            decoration.setArea(this);
        }
        if (type == AreaBorder.class && border == null && (image != null || html != null || htmlwithaddress != null)) {
            border = new AreaBorder();
            border.setArea(this);
        }
        for (AreaAbstraction a : abstractions()) {
            if (type.isInstance(a)) {
                return type.cast(a);
            }
        }
        return null;
    }

    /**
     * Whether a decoration is set (getAbstraction creates one on demand).
     */
    boolean hasDecoration() {
        return decoration != null;
    }

    public SubGroup getParentSubGroup() {
        return mParent;
    }

    public Group getParentGroup() {
        return mParent == null ? null : mParent.getParentGroup();
    }

    public ProjectDocument getParentDocument() {
        Group g = getParentGroup();
        return g == null ? mDetachedDocument : g.getParentDocument();
    }

    void setDetachedDocument(ProjectDocument doc) {
        mDetachedDocument = doc;
    }

    /**
     * Moves the area by dx, dy.
     */
    public void move(float dx, float dy) {
        left += dx;
        top += dy;
    }

    public Markers getMarkers() {
        if (markers == null) {
            markers = new Markers();
        }
        return markers;
    }

    public MarkerHelper getMarkerHelper() {
        return new MarkerHelper(getMarkers());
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

    public float getRotation() {
        return rotation;
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    public int getZ() {
        return z;
    }

    public void setZ(int z) {
        this.z = z;
    }

    /**
     * Writes the area's bounds (unrotated) into dst.
     */
    public void get(RectF dst) {
        dst.set(left, top, left + width, top + height);
    }

    public void set(RectF r) {
        left = r.left;
        top = r.top;
        width = r.width();
        height = r.height();
    }

    /**
     * Orders by subgroup layer, then by z.
     */
    @Override
    public int compareTo(Area o) {
        if (mParent != null && o.mParent != null && mParent != o.mParent) {
            int c = mParent.compareTo(o.mParent);
            if (c != 0) {
                return c;
            }
        }
        return Integer.compare(z, o.z);
    }

    /**
     * Hashes what the area looks like independent of where it is and which id it has: type, size,
     * rotation, markers and contents. Equal looking areas share produced files.
     */
    public void hashIntrinsic(HashCalculator c) {
        c.update(type).update(width).update(height).update(rotation);
        c.update(getMarkers());
        for (AreaAbstraction a : abstractions()) {
            c.update(a);
        }
    }

    @Override
    public void hash(HashCalculator c) {
        c.update(id).update(type).update(left).update(top).update(width).update(height).update(rotation).update(z);
        c.update(getMarkers());
        for (AreaAbstraction a : abstractions()) {
            c.update(a);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Area)) return false;
        Area a = (Area) o;
        return java.util.Objects.equals(id, a.id) && java.util.Objects.equals(type, a.type) && left == a.left
                && top == a.top && width == a.width && height == a.height && rotation == a.rotation && z == a.z
                && getMarkers().equals(a.getMarkers()) && abstractions().equals(a.abstractions());
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(id, type, left, top, width, height, rotation, z, getMarkers(), abstractions());
    }

    @Override
    public String toString() {
        return "Area(" + id + ", " + type + ")";
    }
}
