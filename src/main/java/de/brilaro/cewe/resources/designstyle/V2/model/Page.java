package de.brilaro.cewe.resources.designstyle.V2.model;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Element;
import de.brilaro.xml.serializer.reflection.Root;

/**
 * A page of the style's page sequence and the style template it uses.
 */
@Root(name = "page")
public class Page {
    @Attribute
    String template;
    @Element
    Position position;

    public String getTemplate() {
        return template;
    }

    public Position getPosition() {
        return position;
    }

    /**
     * Where a particular page lies: its distance to the last page.
     */
    @Root(name = "position")
    public static class Position {
        @Attribute
        int offsetToLastPage;

        public int getOffsetToLastPage() {
            return offsetToLastPage;
        }
    }
}
