package de.brilaro.cewe.resources.designstyle.V2.model;

import de.brilaro.cewe.resources.designstyle.V2.exceptions.UnknownEnumException;

/**
 * Slant of a text's font.
 */
public enum FontStyle implements XMLEnum.IXMLEnum {
    NORMAL("normal"),
    ITALIC("italic");

    private final String xml;

    FontStyle(String xml) {
        this.xml = xml;
    }

    @Override
    public String xmlString() {
        return xml;
    }

    public static FontStyle fromXML(String xml) throws UnknownEnumException {
        return XMLEnum.fromXml(xml, FontStyle.class);
    }

    public static FontStyle fromXML(String xml, FontStyle def) throws UnknownEnumException {
        return XMLEnum.fromXml(xml, FontStyle.class, def);
    }
}
