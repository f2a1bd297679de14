package de.brilaro.cewe.calendar;

import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.core.i18n.UtilI8N;
import de.brilaro.core.lang.HashCalculator;
import de.brilaro.core.lang.Hashable;
import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.ElementList;
import de.brilaro.xml.serializer.reflection.Root;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/**
 * The settings of a calendar's calendarium, stored as the "settings" element: locale, first year
 * and month, holidays, the design (style set) and the style of each page.
 */
@Root(name = "settings")
public class CalendariumSettings implements Hashable {

    /**
     * Ids are 0-based, so JANUARY is 0 and DECEMBER is 11.
     */
    public enum Month {
        JANUARY, FEBRURARY, MARCH, APRIL, MAY, JUNE, JULY, AUGUST, SEPTEMBER, OCTOBER, NOVEMBER, DECEMBER;

        public int getId() {
            return ordinal();
        }

        static Month getById(int id) {
            return id >= 0 && id < 12 ? values()[id] : null;
        }
    }

    @Attribute
    private String locale;
    @Attribute
    private int startYear;
    @Attribute
    private int startMonth;
    @Attribute
    private boolean holidays;
    @ElementList(entry = "styles")
    private List<PageDesignStyle> designStyles = new ArrayList<>();
    @Attribute
    private String designStyleId;
    @Attribute
    private String customDefaultStyle;
    /** A throw-away rendering (style preview); not stored. */
    private transient boolean forPreview;

    /**
     * A deep copy: changing a page style on the copy leaves the source as it is.
     */
    public static CalendariumSettings copy(CalendariumSettings s) {
        CalendariumSettings n = new CalendariumSettings();
        n.locale = s.locale;
        n.startYear = s.startYear;
        n.startMonth = s.startMonth;
        n.holidays = s.holidays;
        n.designStyleId = s.designStyleId;
        n.customDefaultStyle = s.customDefaultStyle;
        n.forPreview = s.forPreview;
        if (s.designStyles != null) {
            for (PageDesignStyle pd : s.designStyles) {
                n.designStyles.add(new PageDesignStyle(pd));
            }
        }
        return n;
    }

    /**
     * The style entry of the page, null if it has none.
     */
    public PageDesignStyle getDesignStyle(GroupId groupId) {
        for (PageDesignStyle pd : designStyles) {
            if (pd.groupId.equals(groupId.toString())) {
                return pd;
            }
        }
        return null;
    }

    /**
     * Updates the page's entry or adds one.
     */
    public void setDesignStyle(GroupId groupId, String styleId) {
        PageDesignStyle pd = getDesignStyle(groupId);
        if (pd == null) {
            pd = new PageDesignStyle();
            pd.setGroupId(groupId);
            designStyles.add(pd);
        }
        pd.setStyleId(styleId);
    }

    /**
     * Replaces every entry by 13 new ones: the cover and months 1 to 12, all with the style.
     */
    public void setDesignStyleForAll(String styleId) {
        designStyles.clear();
        setDesignStyle(GroupId.Cover, styleId);
        for (int i = 1; i <= 12; i++) {
            setDesignStyle(GroupId.getMonth(i), styleId);
        }
    }

    public void setDesignId(String designId) {
        designStyleId = designId;
    }

    public String getDesignId() {
        return designStyleId;
    }

    public String getCustomDefaultStyle() {
        return customDefaultStyle;
    }

    public void setCustomDefaultStyle(String customDefaultStyle) {
        this.customDefaultStyle = customDefaultStyle;
    }

    public boolean isForPreview() {
        return forPreview;
    }

    public void setForPreview(boolean forPreview) {
        this.forPreview = forPreview;
    }

    public Locale getLocale() {
        return UtilI8N.getLocaleFromString(locale);
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    public void setLocale(Locale locale) {
        this.locale = locale == null ? null : locale.toString();
    }

    public int getStartYear() {
        return startYear;
    }

    public void setStartYear(int startYear) {
        this.startYear = startYear;
    }

    public Month getStartMonth() {
        return Month.getById(startMonth);
    }

    public void setStartMonth(Month startMonth) {
        this.startMonth = startMonth.getId();
    }

    public boolean hasHolidays() {
        return holidays;
    }

    public void setHolidays(boolean holidays) {
        this.holidays = holidays;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof CalendariumSettings)) {
            return false;
        }
        CalendariumSettings t = (CalendariumSettings) o;
        return holidays == t.holidays && startMonth == t.startMonth && startYear == t.startYear
                && Objects.equals(designStyles, t.designStyles) && Objects.equals(locale, t.locale)
                && Objects.equals(designStyleId, t.designStyleId) && Objects.equals(customDefaultStyle, t.customDefaultStyle);
    }

    @Override
    public int hashCode() {
        return Objects.hash(locale, startYear, startMonth, holidays, designStyles, designStyleId);
    }

    @Override
    public void hash(HashCalculator calculator) {
        calculator.update(designStyles);
        calculator.update(designStyleId);
        calculator.update(customDefaultStyle);
        calculator.update(holidays);
        calculator.update(locale);
        calculator.update(startMonth);
        calculator.update(startYear);
    }

    /**
     * The style of one page; the page is stored as the text of its GroupId.
     */
    @Root(name = "pds")
    public static class PageDesignStyle implements Hashable {
        @Attribute
        private String groupId;
        @Attribute
        private String styleName;

        public PageDesignStyle() {
        }

        public PageDesignStyle(PageDesignStyle old) {
            groupId = old.groupId;
            styleName = old.styleName;
        }

        public GroupId getGroupId() {
            return GroupId.fromString(groupId);
        }

        public void setGroupId(GroupId groupId) {
            this.groupId = groupId.toString();
        }

        public String getStyleId() {
            return styleName;
        }

        public void setStyleId(String styleId) {
            styleName = styleId;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof PageDesignStyle && Objects.equals(groupId, ((PageDesignStyle) o).groupId)
                    && Objects.equals(styleName, ((PageDesignStyle) o).styleName);
        }

        @Override
        public int hashCode() {
            return Objects.hash(groupId, styleName);
        }

        @Override
        public void hash(HashCalculator calculator) {
            calculator.update(styleName);
            calculator.update(groupId);
        }
    }
}
