package de.brilaro.cewe.wdyppm.v20141215;

import de.brilaro.core.lang.HashCalculator;
import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.CDATA;
import de.brilaro.xml.serializer.reflection.Root;

/**
 * The text of an area as HTML.
 */
@Root(name = "html")
public class AreaHtml extends AreaAbstraction {
    @CDATA
    private String html;
    @Attribute
    boolean empty;

    AreaHtml() {
    }

    @Override
    AreaHtml copy() {
        AreaHtml r = new AreaHtml();
        r.html = html;
        r.empty = empty;
        return r;
    }

    public String getHtml() {
        return html;
    }

    public void setHtml(String html) {
        this.html = html;
    }

    public void setEmpty(boolean empty) {
        this.empty = empty;
    }

    public boolean isEmpty() {
        return empty || html == null;
    }

    @Override
    public void hash(HashCalculator c) {
        c.update(html).update(empty);
    }
}
