package de.brilaro.cewe.resources.designstyle.V2.model;

import de.brilaro.cewe.resources.designstyle.V2.exceptions.UnknownEnumException;

/**
 * Decoration line of a text.
 */
public enum TextDecoration implements XMLEnum.IXMLEnum {
    NONE("none"),
    UNDERLINE("underline"),
    LINE_THROUGH("line-through");

    private final String xml;

    TextDecoration(String xml) {
        this.xml = xml;
    }

    @Override
    public String xmlString() {
        return xml;
    }

    public static TextDecoration fromXML(String xml) throws UnknownEnumException {
        return XMLEnum.fromXml(xml, TextDecoration.class);
    }

    public static TextDecoration fromXML(String xml, TextDecoration def) throws UnknownEnumException {
        return XMLEnum.fromXml(xml, TextDecoration.class, def);
    }
}
