package de.brilaro.cewe.resources.designstyle.calendar;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Root;

import java.io.Serializable;

/**
 * A colour variant of a calendar style: background and fonts.
 */
@Root(name = "style")
public class DS_CalendarStyleV1 implements Serializable {
    @Attribute(name = "name")
    private String name;
    @Attribute(name = "color_bg")
    private String colorBg;
    @Attribute(name = "color_font")
    private String colorFont;
    @Attribute(name = "font_family_page")
    private String fontFamilyPage;
    @Attribute(name = "font_family_cover")
    private String fontFamilyCover;
    @Attribute(name = "default", boolNumber = true)
    private boolean defaultValue;

    public boolean isDefaultValue() {
    return defaultValue;
    }
    
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getColorBg() {
        return colorBg;
    }

    public void setColorBg(String colorBg) {
        this.colorBg = colorBg;
    }

    public String getColorFont() {
        return colorFont;
    }

    public void setColorFont(String colorFont) {
        this.colorFont = colorFont;
    }

    public String getFontFamilyPage() {
        return fontFamilyPage;
    }

    public void setFontFamilyPage(String fontFamilyPage) {
        this.fontFamilyPage = fontFamilyPage;
    }

    public String getFontFamilyCover() {
        return fontFamilyCover;
    }

    public void setFontFamilyCover(String fontFamilyCover) {
        this.fontFamilyCover = fontFamilyCover;
    }

    public boolean getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(boolean defaultValue) {
        this.defaultValue = defaultValue;
    }

}
