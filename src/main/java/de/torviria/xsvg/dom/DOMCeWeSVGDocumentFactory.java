package de.torviria.xsvg.dom;

import de.torviria.xsvg.CeWeComposedSVG;
import de.torviria.xsvg.CeWeSVGDocument;
import de.torviria.xsvg.CeWeSVGDocumentException;
import de.torviria.xsvg.CeWeSVGDocumentFactory;

import java.io.InputStream;
import java.net.URI;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;

/**
 * Parses documents into DOMs.
 */
public class DOMCeWeSVGDocumentFactory implements CeWeSVGDocumentFactory {

    @Override
    public CeWeSVGDocument createCeWeSVGDocument(URI uri, InputStream svgDataStream) throws CeWeSVGDocumentException {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            try {
                // No DOCTYPE is accepted, so no external entity is read and no entity is expanded.
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException e) {
                // Android's own parser knows no such feature; it reads no external DTD or entity.
            }
            return new DOMCeWeSVGDocument(uri, factory.newDocumentBuilder().parse(svgDataStream));
        } catch (Exception e) {
            throw new CeWeSVGDocumentException("cannot parse " + uri, e);
        }
    }

    /**
     * The composed document works on a copy of the document's DOM.
     */
    @Override
    public CeWeComposedSVG createCeWeComposedSVG(CeWeSVGDocument document) throws CeWeSVGDocumentException {
        return new DOMCeWeComposedSVG(document.getDocumentURI(), (Document) document.getDom().cloneNode(true));
    }

    @Override
    public CeWeComposedSVG createCeWeComposedSVG(Document document) throws CeWeSVGDocumentException {
        return new DOMCeWeComposedSVG(null, document);
    }
}
