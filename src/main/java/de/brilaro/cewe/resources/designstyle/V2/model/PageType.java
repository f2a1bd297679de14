package de.brilaro.cewe.resources.designstyle.V2.model;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Root;

/**
 * A fixed layout for one kind of page of an orientation.
 */
@Root(name = "pagetype")
public class PageType {
    @Attribute
    String type;
    @Attribute
    String id;

    public PageTypeEnum getPageType() {
        try {
            return PageTypeEnum.fromXML(type);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The layout (template) id.
     */
    public String getId() {
        return id;
    }

    public String getLayoutId() {
        return id;
    }
}
