package de.torviria.xsvg.calendar.updater;

import java.util.Calendar;
import java.util.Locale;

/**
 * A month laid out as a list: entry i is day i + 1. Entries beyond the month's last day give -1.
 * Weeks of the month count the rows of a block layout in the locale's week, starting with 1.
 */
public class ListCalendar {
    private static final int MAX_DAYS = 31;

    private int year;
    private int month;
    private int daysInMonth;
    private int firstDayOfWeek;
    private int firstColumn;
    private final int[] dayOfWeek = new int[MAX_DAYS];
    private final int[] weekOfYear = new int[MAX_DAYS];

    /**
     * A list of the current month.
     */
    public ListCalendar(Locale locale) {
        Calendar cal = Calendar.getInstance(locale);
        setup(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), locale);
    }

    /**
     * @param month 0 for January
     */
    public void setup(int year, int month, Locale locale) {
        this.year = year;
        this.month = month;
        Calendar cal = Calendar.getInstance(locale);
        cal.clear();
        cal.set(year, month, 1);
        firstDayOfWeek = cal.getFirstDayOfWeek();
        daysInMonth = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
        firstColumn = (cal.get(Calendar.DAY_OF_WEEK) - firstDayOfWeek + 7) % 7;
        for (int i = 0; i < MAX_DAYS; i++) {
            if (i < daysInMonth) {
                dayOfWeek[i] = cal.get(Calendar.DAY_OF_WEEK);
                weekOfYear[i] = cal.get(Calendar.WEEK_OF_YEAR);
                cal.add(Calendar.DAY_OF_MONTH, 1);
            } else {
                dayOfWeek[i] = -1;
                weekOfYear[i] = -1;
            }
        }
    }

    public int getYear() {
        return year;
    }

    /**
     * @return 0 for January
     */
    public int getMonth() {
        return month;
    }

    private boolean inMonth(int index) {
        return index >= 0 && index < daysInMonth;
    }

    /**
     * @return Calendar.SUNDAY ... Calendar.SATURDAY, -1 outside the month
     */
    public int getDayOfWeek(int index) {
        return inMonth(index) ? dayOfWeek[index] : -1;
    }

    public int getWeekOfYear(int index) {
        return inMonth(index) ? weekOfYear[index] : -1;
    }

    public int getWeekOfMonth(int index) {
        return inMonth(index) ? (firstColumn + index) / 7 + 1 : -1;
    }

    /**
     * @return true if the entry is the locale's first day of a week
     */
    public boolean isFirstDayOfWeek(int index) {
        return inMonth(index) && dayOfWeek[index] == firstDayOfWeek;
    }
}
