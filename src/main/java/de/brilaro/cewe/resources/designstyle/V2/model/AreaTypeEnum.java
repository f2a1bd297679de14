package de.brilaro.cewe.resources.designstyle.V2.model;

import de.brilaro.cewe.resources.designstyle.V2.exceptions.UnknownEnumException;

/**
 * The kind of area a border or corner set applies to.
 */
public enum AreaTypeEnum implements XMLEnum.IXMLEnum {
    IMAGE("image"),
    TEXT("text"),
    CLIPART("clipart"),
    ALL("all");

    private final String xml;

    AreaTypeEnum(String xml) {
        this.xml = xml;
    }

    @Override
    public String xmlString() {
        return xml;
    }

    public static AreaTypeEnum fromXML(String xml) throws UnknownEnumException {
        return XMLEnum.fromXml(xml, AreaTypeEnum.class);
    }

    public static AreaTypeEnum fromXML(String xml, AreaTypeEnum def) throws UnknownEnumException {
        return XMLEnum.fromXml(xml, AreaTypeEnum.class, def);
    }
}
