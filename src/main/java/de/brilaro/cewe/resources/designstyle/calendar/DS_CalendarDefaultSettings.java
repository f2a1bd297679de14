package de.brilaro.cewe.resources.designstyle.calendar;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Root;

import java.io.Serializable;

/**
 * Font sizes a calendar style uses when a page does not say.
 */
@Root(name = "default_settings")
public class DS_CalendarDefaultSettings implements Serializable {
    @Attribute(name = "font_size_page")
    private float fontSizePage;
    @Attribute(name = "font_size_cover")
    private float fontSizeCover;

    public float getFontSizePage() {
        return fontSizePage;
    }

    public void setFontSizePage(float fontSizePage) {
        this.fontSizePage = fontSizePage;
    }

    public float getFontSizeCover() {
        return fontSizeCover;
    }

    public void setFontSizeCover(float fontSizeCover) {
        this.fontSizeCover = fontSizeCover;
    }

}
