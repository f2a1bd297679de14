package de.brilaro.cewe.resources.designstyle.calendar;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Element;
import de.brilaro.xml.serializer.reflection.ElementList;
import de.brilaro.xml.serializer.reflection.Root;

import java.util.ArrayList;
import java.util.List;

@Root(name = "DS_Calendar")
public class DS_CalendarV1 {

    @Attribute
    private String id;
    @Attribute
    private String path;
    @ElementList(entry = "pages")
    private List<DS_CalendarPagesV1> pages;
    @Element(name = "default_settings")
    private DS_CalendarDefaultSettings defaultSettings;
    @Element
    private DS_CalendarStylesV1 styles;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public List<DS_CalendarPagesV1> getPages() {
        return pages;
    }

    public void setPages(List<DS_CalendarPagesV1> pages) {
        this.pages = pages;
    }

    public DS_CalendarStylesV1 getStyles() {
        return styles;
    }

    public void setStyles(DS_CalendarStylesV1 styles) {
        this.styles = styles;
    }

    public DS_CalendarPageV1 getDefaultCoverPage() {
        return getDefaultPage("cover");
    }

    public DS_CalendarPageV1 getDefaultNormalPage() {
        return getDefaultPage("normalpage");
    }

    public DS_CalendarPageV1 getDefaultBackPage() {
        return getDefaultPage("back");
    }

    /**
     * Groups are walked in list order, and a matching group without a default layout does not end
     * the search, so a later group of the same type can still supply one. The result is null when
     * nothing matches, for example getDefaultBackPage when there is no "back" group.
     */
    private DS_CalendarPageV1 getDefaultPage(final String typeName) {
        for (DS_CalendarPagesV1 p : pages) {
            if (p.getType().equals(typeName)) {
                for (DS_CalendarPageV1 page : p.getPages()) {
                    if (page.isDefaultLayout()) {
                        return page;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Only the first "normalpage" group is consulted. An empty calendar value is mapped to null,
     * so callers test for a single absent case.
     */
    public String getCalendar() {
        for (DS_CalendarPagesV1 p : pages) {
            if (p.getType().equals("normalpage")) {
                return "".equals(p.getCalendar()) ? null : p.getCalendar();
            }
        }
        return null;
    }

    // Only the first pages entry carries the copyright.
    public String getCopyright() {
        for (DS_CalendarPagesV1 p : pages) {
            // The loop body returns on its first pass, so reaching the final null means the pages
            // list is empty.
            return "".equals(p.getCopyright()) ? null : p.getCopyright();
        }
        return null;
    }

    public List<DS_CalendarStyleV1> getDefaultStyles() {
        List<DS_CalendarStyleV1> defaultStyles = new ArrayList<>();
        for (DS_CalendarStyleV1 style : styles.getStyles()) {
            if (style.isDefaultValue()) {
                defaultStyles.add(style);
            }
        }
        return defaultStyles;
    }

    /**
     * Styles without a background colour are left out, so the result holds only styles that
     * getStyleBySelectedBackground can match.
     */
    public List<DS_CalendarStyleV1> getAllStyles() {
        List<DS_CalendarStyleV1> allStyles = new ArrayList<>();
        for (DS_CalendarStyleV1 style : styles.getStyles()) {
            if (style.getColorBg() != null) {
                allStyles.add(style);
            }
        }
        return allStyles;
    }

    public DS_CalendarStyleV1 getStyleBySelectedBackground(String selectedBackground) {
        for (DS_CalendarStyleV1 style : styles.getStyles()) {
            // Calling equals on the argument means styles with a null background never match; the
            // first style with an equal colour wins.
            if (selectedBackground.equals(style.getColorBg())) {
                return style;
            }
        }
        return null;
    }

    public String getFontFamilyPage() {
        for (DS_CalendarStyleV1 style : styles.getStyles()) {
            // A default style with no page font is passed over rather than ending the search, so
            // the page font of the first default style that defines one is returned.
            if (style.isDefaultValue() && style.getFontFamilyPage() != null) {
                return style.getFontFamilyPage();
            }
        }
        return null;
    }

    public String getFontFamilyCover() {
        for (DS_CalendarStyleV1 style : styles.getStyles()) {
            // Same search as getFontFamilyPage, reading the cover font instead.
            if (style.isDefaultValue() && style.getFontFamilyCover() != null) {
                return style.getFontFamilyCover();
            }
        }
        return null;
    }

    public float getFontSizePage() {
        // Font sizes are taken from default_settings, not from the style list.
        return defaultSettings.getFontSizePage();

    }

    public float getFontSizeCover() {
        return defaultSettings.getFontSizeCover();

    }

}
