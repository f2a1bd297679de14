package de.torviria.xsvg;

import java.net.URI;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Document;

/**
 * An SVG document with the CeWe attributes (namespace {@link de.torviria.xsvg.xml.CeWeAttribute#NAMESPACE})
 * on its root: price classes, trimming, supported operations and template properties.
 */
public interface CeWeSVGDocument {
    Document getDom();

    URI getDocumentURI();

    Collection<String> getPriceClasses();

    ViewportRotation getViewportRotation();

    void setViewportRotation(ViewportRotation rotation);

    /**
     * @return a new array {top, left, bottom, right} in millimetres
     */
    float[] getTrimmingMM();

    Set<ContentOperation> getSupportedOperations();

    /**
     * @return the CeWe attributes of the root element by local name
     */
    Map<String, String> getTemplateProperties();

    String getDesignElementID();

    void setDesignElementID(String designElementID);

    /**
     * @return the image whose cewe:contentid is the given id, or null
     */
    SVGImage getImageByContentId(String contentId);

    /**
     * @return the videos of elements carrying cewe:video-frames or cewe:video-qrcode
     */
    List<Video> getVideos();
}
