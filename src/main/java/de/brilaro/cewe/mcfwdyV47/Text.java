/*
 * Holds one text of the document in the form the reflection serializer maps to a text element: the
 * spine and address flags are attributes, the address, outline and text format are child elements,
 * and the HTML-formatted text is marked as CDATA. Plain accessors expose each field, and clone
 * builds a new instance whose outline and text format come from their own clone methods.
 */
package de.brilaro.cewe.mcfwdyV47;

import de.brilaro.cewe.wdyppm.v1.Address;
import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.CDATA;
import de.brilaro.xml.serializer.reflection.Element;
import de.brilaro.xml.serializer.reflection.Root;

import java.io.Serializable;

@Root(name = "text")
public class Text implements Serializable, Cloneable {
    @Attribute(boolNumber = true)
    private boolean isAddressText;

    @Attribute(boolNumber = true)
    private boolean isSpineText;


    @Element
    private Address metaAddress;


    @CDATA
    private String htmlFormattingWithText;

    @Element
    private Outline outline;

    @Element
    private TextFormat textFormat;

    public boolean isSpineText() {
        return isSpineText;
    }

    public void setSpineText(boolean isSpineText) {
        this.isSpineText = isSpineText;
    }

    public String getHtmlFormattingWithText() {
        return htmlFormattingWithText;
    }

    public void setHtmlFormattingWithText(String htmlFormattingWithText) {
        this.htmlFormattingWithText = htmlFormattingWithText;
    }


    public Outline getOutline() {
        return outline;
    }

    public void setOutline(Outline outline) {
        this.outline = outline;
    }

    public TextFormat getTextFormat() {
        return textFormat;
    }

    public void setTextFormat(TextFormat textFormat) {
        this.textFormat = textFormat;
    }

    @Override
    protected Text clone() {
        // A new instance is built directly instead of through Object.clone, so no
        // CloneNotSupportedException can arise. The HTML string is shared, which still leaves copy
        // and original independent because strings are immutable, and a null outline or text
        // format stays null.
        Text c = new Text();
        c.htmlFormattingWithText = htmlFormattingWithText;
        c.isSpineText = isSpineText;
        c.outline = outline != null ? outline.clone() : null;
        c.textFormat = textFormat != null ? textFormat.clone() : null;
        return c;
    }

    public boolean isAddressText() {
        return isAddressText;
    }

    public void setAddressText(boolean addressText) {
        isAddressText = addressText;
    }


    public Address getMetaAddress() {
        return metaAddress;
    }

    public void setMetaAddress(Address metaAddress) {
        this.metaAddress = metaAddress;
    }
}
