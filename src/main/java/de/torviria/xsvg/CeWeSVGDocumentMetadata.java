package de.torviria.xsvg;

import java.net.URI;

/**
 * Where a document is found and the design element it belongs to.
 */
public class CeWeSVGDocumentMetadata {
    private final URI documentURI;
    private final String designElementID;

    public CeWeSVGDocumentMetadata(URI documentURI, String designElementID) {
        this.documentURI = documentURI;
        this.designElementID = designElementID;
    }

    public URI getDocumentURI() {
        return documentURI;
    }

    public String getDesignElementID() {
        return designElementID;
    }
}
