package de.torviria.xsvg.dom;

import de.torviria.xsvg.CeWeComposedSVG;
import de.torviria.xsvg.CeWeSVGDocument;
import de.torviria.xsvg.CeWeSVGDocumentException;
import de.torviria.xsvg.Rectangle;
import de.torviria.xsvg.xml.CeWeAttribute;
import de.torviria.xsvg.xml.DOMUtil;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A composed document: its slots are the elements carrying cewe:slot, in document order.
 */
public class DOMCeWeComposedSVG extends DOMCeWeSVGDocument implements CeWeComposedSVG {
    private final List<DocumentSlot> slots = new ArrayList<>();

    public DOMCeWeComposedSVG(URI uri, Document dom) {
        super(uri, dom);
        for (Element e : DOMUtil.findElements(getRoot(), CeWeAttribute.SLOT)) {
            slots.add(new DocumentSlot(e));
        }
    }

    @Override
    public int getSlotCount() {
        return slots.size();
    }

    @Override
    public void setSlotDocument(int slot, CeWeSVGDocument document) throws CeWeSVGDocumentException {
        DocumentSlot s = slots.get(slot);
        s.setDocument(this, s.getElement(), document);
    }

    @Override
    public URI getSlotDocumentURI(int slot) {
        return slots.get(slot).getURI();
    }

    @Override
    public Rectangle getSlotTextBoundingBox(int slot, float zoom) {
        return slots.get(slot).getBoundingBoxForText(this, zoom);
    }

    /**
     * From a width given in mm and the viewBox width; 1 if either is missing.
     */
    @Override
    public double getPixelToMMScale() {
        String width = getRoot().getAttribute("width").trim();
        String[] viewBox = getRoot().getAttribute("viewBox").trim().split("[\\s,]+");
        if (width.endsWith("mm") && viewBox.length == 4) {
            double mm = Double.parseDouble(width.substring(0, width.length() - 2));
            double units = Double.parseDouble(viewBox[2]);
            if (units > 0) {
                return mm / units;
            }
        }
        return 1;
    }
}
