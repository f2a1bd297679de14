package de.torviria.xsvg.xml;

/**
 * The attributes of the CeWe namespace in SVG documents.
 */
public enum CeWeAttribute {
    /** prefix of the content ids below the element */
    EMBEDID("embedid"),
    /** content id of the QR code image of a video */
    VIDEO_QRCODE("video-qrcode"),
    /** content ids of the frame images of a video, separated by commas or spaces */
    VIDEO_FRAMES("video-frames"),
    /** id of an image element */
    CONTENTID("contentid"),
    /** marks a slot of a composed document, value: slot number */
    SLOT("slot"),
    /** root: price classes separated by spaces */
    PRICECLASSES("priceclasses"),
    /** root: "top left bottom right" in millimetres */
    TRIMMING("trimming"),
    /** root: ContentOperation names separated by spaces */
    OPERATIONS("operations"),
    /** calendar layout ids of an element, separated by spaces */
    CALENDAR("calendar");

    public static final String NAMESPACE = "http://www.torviria.de/xsvg";

    private final String localName;

    CeWeAttribute(String localName) {
        this.localName = localName;
    }

    public String getLocalName() {
        return localName;
    }
}
