package de.brilaro.cewe.resources.designstyle.V2.model;

import de.brilaro.cewe.resources.designstyle.V2.exceptions.UnknownEnumException;

/**
 * Weight of a text's font.
 */
public enum FontWeight implements XMLEnum.IXMLEnum {
    NORMAL("normal"),
    BOLD("bold");

    private final String xml;

    FontWeight(String xml) {
        this.xml = xml;
    }

    @Override
    public String xmlString() {
        return xml;
    }

    public static FontWeight fromXML(String xml) throws UnknownEnumException {
        return XMLEnum.fromXml(xml, FontWeight.class);
    }

    public static FontWeight fromXML(String xml, FontWeight def) throws UnknownEnumException {
        return XMLEnum.fromXml(xml, FontWeight.class, def);
    }
}
