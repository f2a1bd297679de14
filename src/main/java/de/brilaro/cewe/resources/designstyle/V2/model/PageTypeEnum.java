package de.brilaro.cewe.resources.designstyle.V2.model;

import de.brilaro.cewe.resources.designstyle.V2.exceptions.UnknownEnumException;
import de.brilaro.cewe.wdyppm.v1.GroupId;

/**
 * The kind of page a style's page type is for; the filter value is the page type layouts carry
 * in their filter.
 */
public enum PageTypeEnum implements XMLEnum.IXMLEnum {
    COVER("cover", "fullcover"),
    CONTENT("content", "doublepage");

    private final String xml;
    private final String templateFilterValue;

    PageTypeEnum(String xml, String templateFilterValue) {
        this.xml = xml;
        this.templateFilterValue = templateFilterValue;
    }

    @Override
    public String xmlString() {
        return xml;
    }

    public String getTemplateFilterValue() {
        return templateFilterValue;
    }

    public static PageTypeEnum fromXML(String xml) throws UnknownEnumException {
        return XMLEnum.fromXml(xml, PageTypeEnum.class);
    }

    public static PageTypeEnum fromGroupId(GroupId groupId) {
        return groupId == GroupId.Cover ? COVER : CONTENT;
    }
}
