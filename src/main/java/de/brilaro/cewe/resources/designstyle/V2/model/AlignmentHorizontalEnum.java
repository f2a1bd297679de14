package de.brilaro.cewe.resources.designstyle.V2.model;

import de.brilaro.cewe.resources.designstyle.V2.exceptions.UnknownEnumException;

/**
 * Horizontal alignment of a text area.
 */
public enum AlignmentHorizontalEnum implements XMLEnum.IXMLEnum {
    LEFT("left"),
    CENTER("center"),
    RIGHT("right"),
    JUSTIFY("justify");

    private final String xml;

    AlignmentHorizontalEnum(String xml) {
        this.xml = xml;
    }

    @Override
    public String xmlString() {
        return xml;
    }

    public static AlignmentHorizontalEnum fromXML(String xml) throws UnknownEnumException {
        return XMLEnum.fromXml(xml, AlignmentHorizontalEnum.class);
    }

    public static AlignmentHorizontalEnum fromXML(String xml, AlignmentHorizontalEnum def) throws UnknownEnumException {
        return XMLEnum.fromXml(xml, AlignmentHorizontalEnum.class, def);
    }
}
