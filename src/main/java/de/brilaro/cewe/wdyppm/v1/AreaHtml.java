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
    @Attribute
    private boolean empty;
    @Attribute
    private boolean autoTextSize;
    @Attribute
    private float maxAutoTextSize;

    AreaHtml() {
    }

    @Override
    AreaHtml copy() {
        AreaHtml r = new AreaHtml();
        r.html = html;
        r.backgroundColor = backgroundColor;
        r.copyFlags(this);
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

    void copyFlags(AreaHtml src) {
        empty = src.empty;
        autoTextSize = src.autoTextSize;
        maxAutoTextSize = src.maxAutoTextSize;
    }

    /**
     * Marks the text as a placeholder that counts as empty (or clears the mark).
     */
    public void setEmpty(boolean empty) {
        this.empty = empty;
    }

    /**
     * Whether the text size follows the box (up to {@link #getMaxAutoTextSize()} points).
     */
    public boolean isAutomaticallyManagedTextSize() {
        return autoTextSize;
    }

    public void setAutomaticallyManagedTextSize(boolean on) {
        autoTextSize = on;
    }

    public float getMaxAutoTextSize() {
        return maxAutoTextSize;
    }

    public void setMaxAutoTextSize(float points) {
        maxAutoTextSize = points;
    }

    /**
     * Empty when marked empty or when the HTML holds no visible text.
     */
    public boolean isEmpty() {
        if (empty) {
            return true;
        }
        if (html == null) {
            return true;
        }
        String text = html.replaceAll("(?s)<[^>]*>", "").replace("&nbsp;", " ").trim();
        return text.isEmpty();
    }

    @Override
    public void hash(HashCalculator c) {
        c.update(html).update(backgroundColor).update(empty).update(autoTextSize).update(maxAutoTextSize);
    }

    @Override
    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && java.util.Objects.equals(html, ((AreaHtml) o).html) && backgroundColor == ((AreaHtml) o).backgroundColor
                && empty == ((AreaHtml) o).empty && autoTextSize == ((AreaHtml) o).autoTextSize && maxAutoTextSize == ((AreaHtml) o).maxAutoTextSize;
    }

    @Override
    public int hashCode() {
        return html == null ? 0 : html.hashCode();
    }
}
