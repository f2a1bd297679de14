package de.brilaro.cewe.resources.designstyle.V2.model;

import de.brilaro.cewe.resources.designstyle.V2.exceptions.UnknownEnumException;

/**
 * Where a border line lies relative to the area's edge.
 */
public enum BorderPositionEnum implements XMLEnum.IXMLEnum {
    INSIDE("inside"),
    CENTER("center"),
    OUTSIDE("outside");

    private final String xml;

    BorderPositionEnum(String xml) {
        this.xml = xml;
    }

    @Override
    public String xmlString() {
        return xml;
    }

    public static BorderPositionEnum fromXML(String xml) throws UnknownEnumException {
        return XMLEnum.fromXml(xml, BorderPositionEnum.class);
    }

    public static BorderPositionEnum fromXML(String xml, BorderPositionEnum def) throws UnknownEnumException {
        return XMLEnum.fromXml(xml, BorderPositionEnum.class, def);
    }
}
