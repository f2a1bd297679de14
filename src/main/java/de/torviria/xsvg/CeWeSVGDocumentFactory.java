package de.torviria.xsvg;

import java.io.InputStream;
import java.net.URI;

import org.w3c.dom.Document;

public interface CeWeSVGDocumentFactory {
    CeWeSVGDocument createCeWeSVGDocument(URI uri, InputStream svgDataStream) throws CeWeSVGDocumentException;

    CeWeComposedSVG createCeWeComposedSVG(CeWeSVGDocument document) throws CeWeSVGDocumentException;

    CeWeComposedSVG createCeWeComposedSVG(Document document) throws CeWeSVGDocumentException;
}
