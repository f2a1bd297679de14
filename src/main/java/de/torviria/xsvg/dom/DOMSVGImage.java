package de.torviria.xsvg.dom;

import de.torviria.xsvg.SVGImage;
import de.torviria.xsvg.xml.CeWeAttribute;
import de.torviria.xsvg.xml.DOMUtil;

import java.io.File;

import org.w3c.dom.Element;

/**
 * An image element with a cewe:contentid.
 */
class DOMSVGImage implements SVGImage {
    private final Element element;
    private ImageType imageType = ImageType.USER;
    private File videoFile;

    DOMSVGImage(Element element) {
        this.element = element;
    }

    @Override
    public String getContentId() {
        return DOMUtil.getAttributeString(element, CeWeAttribute.CONTENTID);
    }

    @Override
    public ImageType getImageType() {
        return imageType;
    }

    @Override
    public void setImageType(ImageType type) {
        imageType = type;
    }

    @Override
    public File getVideoFile() {
        return videoFile;
    }

    @Override
    public void setVideoFile(File videoFile) {
        this.videoFile = videoFile;
    }
}
