package de.torviria.xsvg.calendar.updater;

import de.torviria.xsvg.CeWeSVGDocument;
import de.torviria.xsvg.calendar.ResourceProvider;
import de.torviria.xsvg.calendar.holiday.HolidayTemplate;
import de.torviria.xsvg.calendar.holiday.Holidays;
import de.torviria.xsvg.xml.CeWeAttribute;
import de.torviria.xsvg.xml.DOMUtil;

import java.util.Calendar;
import java.util.Locale;

import org.w3c.dom.Element;

/**
 * Base of the calendar updaters: texts, class prefix and holidays, and the walk over a document
 * whose elements name their layout ids in cewe:calendar (separated by spaces).
 */
public abstract class AbstractCalendarUpdater implements CalendarUpdater {
    /**
     * length of the "_style" suffix of style layout ids
     */
    protected static final int STYLE_LENGTH = "_style".length();

    private final Locale locale;
    private final String prefix;
    private final ResourceProvider resourceProvider;
    private final CalendarSetupHandler calendarSetupHandler;
    private final Holidays holidays;

    /**
     * @param prefix               put before the class names the updater sets
     * @param calendarSetupHandler may be null
     */
    public AbstractCalendarUpdater(Locale locale, String prefix, ResourceProvider resourceProvider,
                                   CalendarSetupHandler calendarSetupHandler, Holidays holidays) {
        this.locale = locale;
        this.prefix = prefix;
        this.resourceProvider = resourceProvider;
        this.calendarSetupHandler = calendarSetupHandler;
        this.holidays = holidays;
    }

    public Locale getLocale() {
        return locale;
    }

    public String getPrefix() {
        return prefix;
    }

    public Holidays getHolidays() {
        return holidays;
    }

    /**
     * @return the text of the key, "" if there is none
     */
    protected String getValue(String key) {
        String value = resourceProvider.getValue(key, locale);
        return value == null ? "" : value;
    }

    /**
     * Sets the updater up for the month and updates every layout id of the document.
     *
     * @param month 0 for January
     */
    public void updateDocument(CeWeSVGDocument document, int year, int month) {
        setupCalculatedValues(year, month);
        if (calendarSetupHandler != null) {
            calendarSetupHandler.onCalendarSetup(year, month);
        }
        for (Element e : DOMUtil.findElements(document.getDom().getDocumentElement(), CeWeAttribute.CALENDAR)) {
            for (String id : DOMUtil.getAttributeString(e, CeWeAttribute.CALENDAR).trim().split("\\s+")) {
                if (!id.isEmpty()) {
                    update(e, id);
                }
            }
        }
    }

    /**
     * All holidays of the month, each formatted with its day and name, e.g. "%d: %s" with
     * separator " - " gives "3: Unity Day - 25: Christmas".
     */
    protected String collectHolidaysOfMonth(int year, int month, String format, String separator) {
        Calendar cal = Calendar.getInstance(locale);
        cal.clear();
        cal.set(year, month, 1);
        int days = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
        StringBuilder sb = new StringBuilder();
        for (int day = 1; day <= days; day++) {
            for (String name : holidays.getHolidayNames(year, month, day)) {
                if (name == null || name.isEmpty()) {
                    continue;
                }
                if (sb.length() > 0) {
                    sb.append(separator);
                }
                sb.append(String.format(locale, format, day, name));
            }
        }
        return sb.toString();
    }

    /**
     * @return prefix + holidayStyle if a work-free (WEEKEND) holiday falls on the day, else style
     */
    protected String getHolidayStyle(String style, int year, int month, int day, String holidayStyle) {
        for (HolidayTemplate.Type type : holidays.getHolidayTypes(year, month, day)) {
            if (type == HolidayTemplate.Type.WEEKEND) {
                return prefix + holidayStyle;
            }
        }
        return style;
    }
}
