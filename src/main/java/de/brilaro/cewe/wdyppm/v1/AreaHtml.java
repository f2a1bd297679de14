package de.brilaro.cewe.wdyppm.v1;

import de.brilaro.core.lang.HashCalculator;
import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.CDATA;
import de.brilaro.xml.serializer.reflection.Root;

/**
 * The text content of an area as HTML (a CDATA section).
 */
@Root(name = "html")
public class AreaHtml extends AreaAbstraction {
    @CDATA
    private String html;
    @Attribute
    private int backgroundColor;

    AreaHtml() {
    }

    @Override
    AreaHtml copy() {
        AreaHtml r = new AreaHtml();
        r.html = html;
        r.backgroundColor = backgroundColor;
        return r;
    }

    public String getHtml() {
        return html;
    }

    public void setHtml(String html) {
        this.html = html;
    }

    /**
     * The markup of the text (its HTML).
     */
    public String getMarkup() {
        return html;
    }

    /**
     * The background colour of the text box as ARGB; 0 (transparent) when none is set.
     */
    public int getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(int color) {
        backgroundColor = color;
    }

    /**
     * Empty when the HTML holds no visible text.
     */
    public boolean isEmpty() {
        if (html == null) {
            return true;
        }
        String text = html.replaceAll("(?s)<[^>]*>", "").replace("&nbsp;", " ").trim();
        return text.isEmpty();
    }

    @Override
    public void hash(HashCalculator c) {
        c.update(html).update(backgroundColor);
    }

    @Override
    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && java.util.Objects.equals(html, ((AreaHtml) o).html) && backgroundColor == ((AreaHtml) o).backgroundColor;
    }

    @Override
    public int hashCode() {
        return html == null ? 0 : html.hashCode();
    }
}
