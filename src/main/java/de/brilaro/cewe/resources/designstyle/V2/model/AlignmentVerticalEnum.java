package de.brilaro.cewe.resources.designstyle.V2.model;

import de.brilaro.cewe.resources.designstyle.V2.exceptions.UnknownEnumException;

/**
 * Vertical alignment of a text area.
 */
public enum AlignmentVerticalEnum implements XMLEnum.IXMLEnum {
    TOP("top"),
    CENTER("center"),
    BOTTOM("bottom");

    private final String xml;

    AlignmentVerticalEnum(String xml) {
        this.xml = xml;
    }

    @Override
    public String xmlString() {
        return xml;
    }

    public static AlignmentVerticalEnum fromXML(String xml) throws UnknownEnumException {
        return XMLEnum.fromXml(xml, AlignmentVerticalEnum.class);
    }

    public static AlignmentVerticalEnum fromXML(String xml, AlignmentVerticalEnum def) throws UnknownEnumException {
        return XMLEnum.fromXml(xml, AlignmentVerticalEnum.class, def);
    }
}
