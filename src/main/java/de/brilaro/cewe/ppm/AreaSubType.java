package de.brilaro.cewe.ppm;

/**
 * What an area stands for beyond its content kind; kept as AREA_SUBTYPE marker.
 */
public enum AreaSubType {
    /** An image area showing the QR code that links to a stored video. */
    QR_CODE_FOR_VIDEO_STORAGE,
    /** A text area on the spine of a book. */
    SPINE_TEXT,
    /** A logo placed by the producer. */
    LOGO
}
