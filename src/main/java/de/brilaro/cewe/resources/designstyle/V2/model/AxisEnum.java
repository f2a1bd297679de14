package de.brilaro.cewe.resources.designstyle.V2.model;

import de.brilaro.cewe.resources.designstyle.V2.exceptions.UnknownEnumException;

/**
 * The axis a design element is mirrored on.
 */
public enum AxisEnum implements XMLEnum.IXMLEnum {
    X("x"),
    Y("y"),
    BOTH("both");

    private final String xml;

    AxisEnum(String xml) {
        this.xml = xml;
    }

    @Override
    public String xmlString() {
        return xml;
    }

    public static AxisEnum fromXML(String xml) throws UnknownEnumException {
        return XMLEnum.fromXml(xml, AxisEnum.class);
    }

    public static AxisEnum fromXML(String xml, AxisEnum def) throws UnknownEnumException {
        return XMLEnum.fromXml(xml, AxisEnum.class, def);
    }
}
