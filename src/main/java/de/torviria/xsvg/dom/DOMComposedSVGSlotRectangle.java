package de.torviria.xsvg.dom;

import de.torviria.xsvg.CeWeSVGDocument;
import de.torviria.xsvg.geometry.DefaultDimension;
import de.torviria.xsvg.geometry.DefaultPoint;

import org.w3c.dom.Element;

/**
 * The rectangle (x, y, width, height attributes) of a slot element of a composed document.
 */
class DOMComposedSVGSlotRectangle implements Cloneable {
    private final DOMCeWeComposedSVG svg;
    private final float x;
    private final float y;
    private final float width;
    private final float height;

    DOMComposedSVGSlotRectangle(DOMCeWeComposedSVG svg, Element slotElement, CeWeSVGDocument doc) {
        this(svg, number(slotElement, "x"), number(slotElement, "y"), number(slotElement, "width"), number(slotElement, "height"));
    }

    private DOMComposedSVGSlotRectangle(DOMCeWeComposedSVG svg, float x, float y, float width, float height) {
        this.svg = svg;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    private static float number(Element e, String name) {
        String v = e.getAttribute(name).trim();
        return v.isEmpty() ? 0 : Float.parseFloat(v);
    }

    /**
     * @param rotated true gives the origin in the rotated viewport of the composed document
     */
    DefaultPoint getBoundingBoxOrigin(float zoom, boolean rotated) {
        DefaultPoint p = new DefaultPoint(x, y);
        if (rotated) {
            p.adjustForViewportRotation(svg.getViewportRotation());
        }
        p.scale(zoom, zoom);
        return p;
    }

    DefaultDimension getBoundingBoxDimension(float zoom) {
        return new DefaultDimension(width, height).rotate(svg.getViewportRotation()).scale(zoom);
    }

    @Override
    protected DOMComposedSVGSlotRectangle clone() {
        return new DOMComposedSVGSlotRectangle(svg, x, y, width, height);
    }
}
