package de.torviria.xsvg;

import java.net.URI;

/**
 * A template document with slots (elements carrying cewe:slot) that take other documents.
 */
public interface CeWeComposedSVG extends CeWeSVGDocument {
    int getSlotCount();

    /**
     * Places a copy of the document in the slot; null empties it.
     */
    void setSlotDocument(int slot, CeWeSVGDocument document) throws CeWeSVGDocumentException;

    /**
     * @return the URI of the document in the slot, null if it is empty
     */
    URI getSlotDocumentURI(int slot);

    /**
     * @return the text area of the slot in composed coordinates: the slot less the trimming of its
     * document, scaled by zoom
     */
    Rectangle getSlotTextBoundingBox(int slot, float zoom);

    /**
     * @return millimetres per user unit of this document
     */
    double getPixelToMMScale();
}
