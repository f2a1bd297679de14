package de.torviria.xsvg.dom;

import de.torviria.xsvg.CeWeSVGDocument;
import de.torviria.xsvg.ContentOperation;
import de.torviria.xsvg.SVGImage;
import de.torviria.xsvg.Video;
import de.torviria.xsvg.ViewportRotation;
import de.torviria.xsvg.xml.CeWeAttribute;
import de.torviria.xsvg.xml.DOMUtil;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;

/**
 * A CeWe SVG document backed by a DOM.
 */
public class DOMCeWeSVGDocument implements CeWeSVGDocument {
    private final Document dom;
    private final URI uri;
    private final Map<Element, DOMSVGImage> images = new HashMap<>();
    private ViewportRotation rotation = ViewportRotation.NORMAL;
    private String designElementID;

    public DOMCeWeSVGDocument(URI uri, Document dom) {
        this.uri = uri;
        this.dom = dom;
    }

    protected Element getRoot() {
        return dom.getDocumentElement();
    }

    @Override
    public Document getDom() {
        return dom;
    }

    @Override
    public URI getDocumentURI() {
        return uri;
    }

    private List<String> split(CeWeAttribute attribute) {
        String value = DOMUtil.getAttributeString(getRoot(), attribute).trim();
        return value.isEmpty() ? new ArrayList<String>() : new ArrayList<>(Arrays.asList(value.split("\\s+")));
    }

    @Override
    public Collection<String> getPriceClasses() {
        return split(CeWeAttribute.PRICECLASSES);
    }

    @Override
    public ViewportRotation getViewportRotation() {
        return rotation;
    }

    @Override
    public void setViewportRotation(ViewportRotation rotation) {
        this.rotation = rotation;
    }

    @Override
    public float[] getTrimmingMM() {
        float[] ret = new float[4];
        List<String> values = split(CeWeAttribute.TRIMMING);
        for (int i = 0; i < ret.length && i < values.size(); i++) {
            ret[i] = Float.parseFloat(values.get(i));
        }
        return ret;
    }

    @Override
    public Set<ContentOperation> getSupportedOperations() {
        Set<ContentOperation> ret = EnumSet.noneOf(ContentOperation.class);
        for (String name : split(CeWeAttribute.OPERATIONS)) {
            ret.add(ContentOperation.valueOf(name));
        }
        return ret;
    }

    @Override
    public Map<String, String> getTemplateProperties() {
        Map<String, String> ret = new LinkedHashMap<>();
        NamedNodeMap attributes = getRoot().getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            Attr a = (Attr) attributes.item(i);
            if (CeWeAttribute.NAMESPACE.equals(a.getNamespaceURI())) {
                ret.put(a.getLocalName(), a.getValue());
            }
        }
        return ret;
    }

    @Override
    public String getDesignElementID() {
        return designElementID;
    }

    @Override
    public void setDesignElementID(String designElementID) {
        this.designElementID = designElementID;
    }

    @Override
    public SVGImage getImageByContentId(String contentId) {
        for (Element e : DOMUtil.findElements(getRoot(), CeWeAttribute.CONTENTID)) {
            if (contentId.equals(DOMUtil.getAttributeString(e, CeWeAttribute.CONTENTID))) {
                DOMSVGImage image = images.get(e);
                if (image == null) {
                    image = new DOMSVGImage(e);
                    images.put(e, image);
                }
                return image;
            }
        }
        return null;
    }

    @Override
    public List<Video> getVideos() {
        Set<Element> elements = new LinkedHashSet<>(DOMUtil.findElements(getRoot(), CeWeAttribute.VIDEO_FRAMES));
        elements.addAll(DOMUtil.findElements(getRoot(), CeWeAttribute.VIDEO_QRCODE));
        List<Video> ret = new ArrayList<>();
        for (Element e : elements) {
            ret.add(new DOMVideo(e, e.getAttribute("id"), this));
        }
        return ret;
    }
}
