package de.torviria.xsvg;

public class CeWeSVGDocumentException extends Exception {
    public CeWeSVGDocumentException(String message) {
        super(message);
    }

    public CeWeSVGDocumentException(String message, Throwable cause) {
        super(message, cause);
    }
}
