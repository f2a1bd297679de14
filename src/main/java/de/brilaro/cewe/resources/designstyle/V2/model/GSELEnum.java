package de.brilaro.cewe.resources.designstyle.V2.model;

import de.brilaro.cewe.resources.designstyle.V2.exceptions.UnknownEnumException;

/**
 * Whether a style is for general sale (gsel) or restricted.
 */
public enum GSELEnum implements XMLEnum.IXMLEnum {
    YES("yes"),
    NO("no"),
    ONLY("only");

    private final String xml;

    GSELEnum(String xml) {
        this.xml = xml;
    }

    @Override
    public String xmlString() {
        return xml;
    }

    public static GSELEnum fromXML(String xml) throws UnknownEnumException {
        return XMLEnum.fromXml(xml, GSELEnum.class);
    }

    public static GSELEnum fromXML(String xml, GSELEnum def) throws UnknownEnumException {
        return XMLEnum.fromXml(xml, GSELEnum.class, def);
    }
}
