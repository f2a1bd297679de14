/*
 * Holds the formatting settings that a Text carries as its textFormat child: colours, font family
 * and text string as string attributes, the numeric settings as Integer attributes, and an outline
 * as a child element. Boxed Integer lets each numeric setting be null, which is distinct from
 * zero. Plain accessors expose every field, and clone yields a copy whose outline is cloned too,
 * which Text.clone relies on.
 */
package de.brilaro.cewe.mcfwdyV47;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Element;
import de.brilaro.xml.serializer.reflection.Root;

import java.io.Serializable;

/**
 * Das Tag blub wird hier als TextFormat abgebildet.
 */
@Root(name = "blub")
public class TextFormat implements Serializable, Cloneable {
    @Attribute
    private String bgcolor;
    @Attribute
    private Integer fontbold;
    @Attribute
    private String fontfamily;
    @Attribute
    private Integer fontitalics;
    @Attribute
    private Integer fontsize;
    @Attribute
    private Integer format;

    @Attribute
    private Integer margin;

    /**
     * The only child element here, and the only field that clone does not share by reference.
     */
    @Element
    private Outline outline;

    @Attribute
    private Integer position;

    @Attribute
    private String textcolor;

    @Attribute
    private String textstring;

    /**
     * Kept apart from margin; both are optional and stay null until set.
     */
    @Attribute
    private Integer verticalMargin;

    public Integer getVerticalMargin() {
        return verticalMargin;
    }

    public void setVerticalMargin(Integer verticalMargin) {
        this.verticalMargin = verticalMargin;
    }

    public Integer getFontitalics() {
        return fontitalics;
    }

    public void setFontitalics(Integer fontitalics) {
        this.fontitalics = fontitalics;
    }

    public Integer getFormat() {
        return format;
    }

    public void setFormat(Integer format) {
        this.format = format;
    }

    public String getFontfamily() {
        return fontfamily;
    }

    public void setFontfamily(String fontfamily) {
        this.fontfamily = fontfamily;
    }

    public Integer getPosition() {
        return position;
    }

    public void setPosition(Integer position) {
        this.position = position;
    }

    public Integer getFontsize() {
        return fontsize;
    }

    public void setFontsize(Integer fontsize) {
        this.fontsize = fontsize;
    }

    public Integer getFontbold() {
        return fontbold;
    }

    public void setFontbold(Integer fontbold) {
        this.fontbold = fontbold;
    }

    public String getBgcolor() {
        return bgcolor;
    }

    public void setBgcolor(String bgcolor) {
        this.bgcolor = bgcolor;
    }

    public String getTextcolor() {
        return textcolor;
    }

    public void setTextcolor(String textcolor) {
        this.textcolor = textcolor;
    }

    public String getTextstring() {
        return textstring;
    }

    public void setTextstring(String textstring) {
        this.textstring = textstring;
    }

    public Integer getMargin() {
        return margin;
    }

    public void setMargin(Integer margin) {
        this.margin = margin;
    }

    public Outline getOutline() {
        return outline;
    }

    public void setOutline(Outline outline) {
        this.outline = outline;
    }

    @Override
    public TextFormat clone() {
        // Copies every one of the twelve fields. String and Integer values are immutable, so
        // sharing them leaves copy and original independent. A field added to this class must be
        // copied here too, or clones will drop it. Being public with a covariant return type, it
        // can be called without a cast and without handling CloneNotSupportedException.
        TextFormat t = new TextFormat();
        t.bgcolor = bgcolor;
        t.fontbold = fontbold;
        t.fontfamily = fontfamily;
        t.fontitalics = fontitalics;
        t.fontsize = fontsize;
        t.format = format;
        t.margin = margin;
        t.outline = outline != null ? outline.clone() : null;
        t.position = position;
        t.textcolor = textcolor;
        t.textstring = textstring;
        t.verticalMargin = verticalMargin;

        return t;
    }
}
