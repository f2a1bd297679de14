/*
 * Fills elements of a list-style calendar layout with text, images and class attributes. update
 * picks what to write from the element id, using a shared ListCalendar, localized strings from
 * getValue and holiday data from getHolidays. setupCalculatedValues re-targets that calendar to a
 * year and month. update, updateStyle and getClickDay all read this state, so
 * setupCalculatedValues has to run first for the month being drawn. Ids ending in "_style" only
 * set a class attribute. All other ids set content, and their checks run in an order where a
 * longer prefix is always tested before a shorter one it contains.
 */
package de.torviria.xsvg.calendar.updater;

import de.torviria.xsvg.calendar.ResourceProvider;
import de.torviria.xsvg.calendar.holiday.HolidayTemplate;
import de.torviria.xsvg.calendar.holiday.Holidays;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.w3c.dom.Element;

public class ListCalendarUpdater extends AbstractCalendarUpdater {
    /**
     * One ListCalendar for the updater's whole life; setupCalculatedValues changes its year and
     * month in place rather than replacing it.
     */
    private final ListCalendar cal;

    public ListCalendarUpdater(Locale locale, String prefix,
            ResourceProvider resourceProvider,
            CalendarSetupHandler calendarSetupHandler, Holidays holidays) {
        super(locale, prefix, resourceProvider, calendarSetupHandler, holidays);
        this.cal = new ListCalendar(locale);
    }

    @Override
    public void setupCalculatedValues(int year, int month) {
        // Keeps the updater's locale, so only the year and month change between calls.
        cal.setup(year, month, getLocale());
    }

    @Override
    public void update(Element layoutTextArea, String layoutId) {
        // Style ids are tested first because "day05_style" would otherwise match the "day" content
        // branch. The suffix, STYLE_LENGTH characters long, is cut off so updateStyle sees the
        // same base id as the content branches.
        if (layoutId.endsWith("_style")) {
            updateStyle(layoutTextArea, layoutId.substring(0, layoutId.length() - STYLE_LENGTH));
            return;
        }
        
        if (layoutId.equals("year_short")) {
            String year = Integer.toString(cal.getYear());
            // Keeps the last two characters of the year's decimal string, so a four-digit year
            // gives its final two digits.
            CalendarUpdater.setText(layoutTextArea, year.substring(year.length() - 2));
            return;
        }
        if (layoutId.equals("year")) {
            CalendarUpdater.setText(layoutTextArea, Integer.toString(cal.getYear()));
            return;
        }
        if (layoutId.equals("month_full_uc")) {
            CalendarUpdater.setText(layoutTextArea, 
                getValue("month.long." + cal.getMonth()).toUpperCase());
            return;
        }
        if (layoutId.equals("month_full")) {
            CalendarUpdater.setText(layoutTextArea, 
                getValue("month.long." + cal.getMonth()));
            return;
        }
        if (layoutId.equals("month_short_uc")) {
            CalendarUpdater.setText(layoutTextArea, 
                getValue("month.short." + cal.getMonth()).toUpperCase());
            return;
        }
        if (layoutId.equals("month_short")) {
            CalendarUpdater.setText(layoutTextArea, 
                getValue("month.short." + cal.getMonth()));
            return;
        }
        if (layoutId.equals("month_number2d")) {
            // The calendar month is 0-based, so 1 is added; January (0) prints as 1, or as "01" in
            // the two-digit form.
            int month = cal.getMonth() + 1;
            String monthAsStringName = Integer.toString(month);
            CalendarUpdater.setText(layoutTextArea, (month < 10) ? "0" + monthAsStringName : monthAsStringName);
            return;
        }
        if (layoutId.equals("month_number")) {
            CalendarUpdater.setText(layoutTextArea, Integer.toString(cal.getMonth() + 1));
            return;
        }
        // The "_uc" and "_short" variants come before plain "dayname", since each of their ids
        // also starts with "dayname".
        if (layoutId.startsWith("dayname_short_uc")) {
            int dayOfList = CalendarUpdater.lastTwoAsInt(layoutId);
            int dayOfWeek = cal.getDayOfWeek(dayOfList);

            // A day-of-week value of 0 or less leaves the element empty instead of looking up a
            // weekday key that does not exist.
            CalendarUpdater.setText(layoutTextArea, 
                (dayOfWeek > 0) ? getValue("weekday.short." + dayOfWeek).toUpperCase() : "");
            return;
        }
        if (layoutId.startsWith("dayname_uc")) {
            int dayOfList = CalendarUpdater.lastTwoAsInt(layoutId);
            int dayOfWeek = cal.getDayOfWeek(dayOfList);

            CalendarUpdater.setText(layoutTextArea, 
                (dayOfWeek > 0) ? getValue("weekday.long." + dayOfWeek).toUpperCase() : "");
            return;
        }
        if (layoutId.startsWith("dayname_short")) {
            int dayOfList = CalendarUpdater.lastTwoAsInt(layoutId);
            int dayOfWeek = cal.getDayOfWeek(dayOfList);

            CalendarUpdater.setText(layoutTextArea, 
                (dayOfWeek > 0) ? getValue("weekday.short." + dayOfWeek) : "");
            return;
        }
        if (layoutId.startsWith("dayname")) {
            int dayOfList = CalendarUpdater.lastTwoAsInt(layoutId);
            int dayOfWeek = cal.getDayOfWeek(dayOfList);

            CalendarUpdater.setText(layoutTextArea, 
                (dayOfWeek > 0) ? getValue("weekday.long." + dayOfWeek) : "");
            return;
        }
        // Must come before the "day" branch, which also matches "day2d" ids.
        if (layoutId.startsWith("day2d")) {
            int questionedDay = CalendarUpdater.lastTwoAsInt(layoutId);

            // The index is 0-based, so index 4 prints as "05". A negative index clears the text.
            CalendarUpdater.setText(layoutTextArea, (questionedDay >= 0) ? String.format("%02d", questionedDay + 1) : "");
            return;
        }
        if (layoutId.startsWith("day")) {
            int questionedDay = CalendarUpdater.lastTwoAsInt(layoutId);

            CalendarUpdater.setText(layoutTextArea, (questionedDay >= 0) ? Integer.toString(questionedDay + 1) : "");
            return;
        }
        // Exact match for the summary element, tested before the "holiday" prefix branch that
        // would also catch it.
        if (layoutId.equals("holidays")) {
            CalendarUpdater.setText(layoutTextArea, collectHolidaysOfMonth(cal.getYear(), cal.getMonth(), "%d: %s", " - "));
            return;
        }
        if (layoutId.startsWith("holiday")) {
            // The last character of the id selects which of the day's holidays to show. The id
            // without that character goes through lastTwoAsInt, and 1 is added to get the day of
            // the month.
            int dayOfHoliday = CalendarUpdater.lastAsInt(layoutId);
            int questionedDay = CalendarUpdater.lastTwoAsInt(layoutId.substring(0, layoutId.length() - 1)) + 1;
            String result = "";
            if (questionedDay > 0 && getHolidays().hasHolidays(cal.getYear(), cal.getMonth(), questionedDay)) {
                String[] holidayNames = getHolidays().getHolidayNames(cal.getYear(), cal.getMonth(), questionedDay);
                // Days with fewer holidays than the requested position leave the element empty.
                if (dayOfHoliday < holidayNames.length) {
                    result = holidayNames[dayOfHoliday];
                }
            }

            CalendarUpdater.setText(layoutTextArea, result);
            return;
        }
        if (layoutId.startsWith("imageholiday")) {
            // A negative index becomes day 0 or less, which clears the image instead of looking up
            // a holiday.
            int questionedDay = CalendarUpdater.lastTwoAsInt(layoutId) + 1;

            CalendarUpdater.setImage(layoutTextArea,  (questionedDay > 0)
                ? CalendarUpdater.getURLPartOfImage(getHolidays().getHolidayImage(cal.getYear(), cal.getMonth(), questionedDay))
                : "");

            return;
        }
        if (layoutId.equals("weekcaption_short")) {
            CalendarUpdater.setText(layoutTextArea, getValue("weekOfYear.short"));
            return;
        }
        if (layoutId.equals("weekcaption")) {
            CalendarUpdater.setText(layoutTextArea, getValue("weekOfYear.long"));
            return;
        }
        // Runs after both weekcaption checks, which also start with "week". It shows the week of
        // year only when that value is positive.
        if (layoutId.startsWith("week")) {
            int questionedDay = CalendarUpdater.lastTwoAsInt(layoutId);
            int questionedWeek = cal.getWeekOfYear(questionedDay);

            CalendarUpdater.setText(layoutTextArea, (questionedWeek > 0) ? Integer.toString(questionedWeek) : "");
        }
    }

    /**
     * Sets only the class attribute. The base class comes from the weekday and is then passed to
     * getHolidayStyle with the 1-based day. A week-of-month value of 0 or more is appended as a
     * number, e.g. prefix + "cal_weekday" + 2. A negative value gives the "_empty" suffix.
     */
    private void updateStyle(Element layoutTextArea, String layoutId) {
        if (layoutId.startsWith("dayname")) {
            int element = CalendarUpdater.lastTwoAsInt(layoutId);
            int weekOfMonth = cal.getWeekOfMonth(element);
            int dayOfWeek = cal.getDayOfWeek(element);
            String style;

            switch (dayOfWeek) {
            case Calendar.SUNDAY:
                style = getPrefix() + "cal_dayname_sunday";
                break;
            case Calendar.SATURDAY:
                style = getPrefix() + "cal_dayname_saturday";
                break;
            default:
                style = getPrefix() + "cal_dayname_weekday";
                break;
            }
            style = getHolidayStyle(style, cal.getYear(), cal.getMonth(), element + 1, "cal_dayname_sunday");
            if (weekOfMonth >= 0) {
                layoutTextArea.setAttribute("class", style + weekOfMonth);
            } else {
                layoutTextArea.setAttribute("class", style + "_empty");
            }
            return;
        }
        // Reached only for ids not caught by the dayname branch, because "dayname" ids also start
        // with "day".
        if (layoutId.startsWith("day")) {
            int questionedDay = CalendarUpdater.lastTwoAsInt(layoutId);
            int weekOfMonth = cal.getWeekOfMonth(questionedDay);
            int dayOfWeek = cal.getDayOfWeek(questionedDay);
            String style;

            switch (dayOfWeek) {
            case Calendar.SUNDAY:
                style = getPrefix() + "cal_sunday";
                break;
            case Calendar.SATURDAY:
                style = getPrefix() + "cal_saturday";
                break;
            default:
                style = getPrefix() + "cal_weekday";
                break;
            }
            style = getHolidayStyle(style, cal.getYear(), cal.getMonth(), questionedDay + 1, "cal_sunday");
            if (weekOfMonth >= 0) {
                layoutTextArea.setAttribute("class", style + weekOfMonth);
            } else {
                layoutTextArea.setAttribute("class", style + "_empty");
            }
            return;
        }
        // Starts from "no_event". A type is read only when the day really has a holiday at the
        // requested position. These class names get no prefix, unlike the other branches.
        if (layoutId.startsWith("holiday")) {
            int dayOfHoliday = CalendarUpdater.lastAsInt(layoutId);
            int questionedDay = CalendarUpdater.lastTwoAsInt(layoutId.substring(0, layoutId.length() - 1)) + 1;
            String style = "no_event";
            if (questionedDay > 0 && getHolidays().hasHolidays(cal.getYear(), cal.getMonth(), questionedDay)) {
                String[] holidayNames = getHolidays().getHolidayNames(cal.getYear(), cal.getMonth(), questionedDay);
                if (holidayNames.length > dayOfHoliday) {
                    HolidayTemplate.Type[] holidayTypes = getHolidays().getHolidayTypes(cal.getYear(), cal.getMonth(), questionedDay);
                    if (dayOfHoliday < holidayTypes.length) {
                        // holidays without a type get the generic event style
                        if (holidayTypes[dayOfHoliday] == null) {
                            style = "other_event";
                        } else {
                            switch (holidayTypes[dayOfHoliday]) {
                            case CUSTOM :
                                style =  "custom_event" ;
                                break;
                            case WEEKEND :
                                style = "bank_holiday";
                                break;
                            // An IMAGE holiday gets an empty class. Types not listed keep
                            // "no_event".
                            case IMAGE :
                                style = "";
                                break;
                            default :
                                break;
                            }
                        }
                    }
                }
            }

            layoutTextArea.setAttribute("class", style);
            return;
        }
        if (layoutId.startsWith("week")) {
            int questionedDay = CalendarUpdater.lastTwoAsInt(layoutId);
            // A negative index becomes week number 0, and 7 is added to give the weekday position;
            // for example -1 becomes 6. isFirstDayOfWeek then chooses between a numbered class and
            // "_empty".
            int questionedWeek = (questionedDay >= 0) ? cal.getWeekOfMonth(questionedDay) : 0;
            int dayOfWeek = (questionedDay < 0) ? questionedDay + 7 : questionedDay;
            String style = getPrefix() + "cal_week";

            if (cal.isFirstDayOfWeek(dayOfWeek)) {
                layoutTextArea.setAttribute("class", style + questionedWeek);
            } else {
                layoutTextArea.setAttribute("class", style + "_empty");
            }

            return;
        }
    }

    /**
     * Returns the clicked date only when the list entry has a positive week of month, and null
     * otherwise.
     */
    @Override
    public Date getClickDay(String elementId) {
        int day = CalendarUpdater.lastTwoAsInt(elementId);
        if (cal.getWeekOfMonth(day) > 0) {
            // Uses the default time zone and locale. set(year, month, day) leaves the time fields
            // alone, so the returned Date carries the current time of day.
            Calendar teaser = Calendar.getInstance();

            teaser.set(cal.getYear(), cal.getMonth(), day + 1);

            return teaser.getTime();
        } else {
            return null;
        }
    }

}
