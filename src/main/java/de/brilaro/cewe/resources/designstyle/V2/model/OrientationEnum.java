package de.brilaro.cewe.resources.designstyle.V2.model;

import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.cewe.resources.designstyle.V2.exceptions.UnknownEnumException;

/**
 * Format of a product a style template is for. The constants' order is part of the meta.inf
 * format of downloaded styles.
 */
public enum OrientationEnum implements XMLEnum.IXMLEnum {
    PORTRAIT("portrait"),
    LANDSCAPE("landscape"),
    SQUARE("square");

    private final String xml;

    OrientationEnum(String xml) {
        this.xml = xml;
    }

    @Override
    public String xmlString() {
        return xml;
    }

    public static OrientationEnum fromXML(String xml) throws UnknownEnumException {
        return XMLEnum.fromXml(xml, OrientationEnum.class);
    }

    /**
     * The orientation an article category stands for, or null for other categories.
     */
    public static OrientationEnum fromArticleCategory(ArticleCategory category) {
        if (category == null) {
            return null;
        }
        switch (category) {
            case Portrait:
                return PORTRAIT;
            case Landscape:
                return LANDSCAPE;
            case Quadratic:
                return SQUARE;
            default:
                return null;
        }
    }
}
