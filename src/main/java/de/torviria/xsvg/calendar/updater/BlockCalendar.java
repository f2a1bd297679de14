package de.torviria.xsvg.calendar.updater;

import java.util.Calendar;
import java.util.Locale;

/**
 * Simple "database" class for a calendar when layed out in the standard block form.
 * The day entries are arranged in 7 (days) x 6 (weeks) regular grid.
 *
 * Each day entry is associated with either a day of the month (1-31) or -1 for days falling
 * outside the current month.
 *
 * The day of week and the number of the week within the year are stored in dedicated arrays.
 *
 * The only way to populate the BlockCalendar is by supplying year, month and Locale information. All
 * 6 x 7 + 7 + 6 entries are calculated from these. The calendar provided by the locale determines
 *
 * <ul>
 *     <li> If Sunday or Monday are the first/last day of the week
 *     <li> When the first week of the year starts
 * </ul>
 *
 * Class is mainly intended to provide a preprocessed form of calendar information
 * that can then easily be consumed by the CalendarUpdater.
 *
 */
public class BlockCalendar {

    private int year;
    private int month;
    private Locale locale;
    private int[][] days;   // rows: weeks, columns: weekdays; holds day in month ("1 ... 31), or -1
    private int[] dayOfWeek; // Calendar day identifiers, starting with the locale's first day of the week
    private int[] weekOfYear; // week of year per row, or -1 for rows without days of this month

    /**
     * Create a BlockCalendar for the given date and Locale
     *
     * @param year
     *            year
     * @param month
     *            month (0 for January)
     * @param locale
     *            Locale to use for the calculations.
     */
    public BlockCalendar(int year, int month, Locale locale) {
        // Six rows always suffice. A 31-day month that starts in the last column fills 1 + 28 + 2
        // cells, which spans six weeks.
        this.days       = new int[6][7];
        this.dayOfWeek  = new int[7];
        this.weekOfYear = new int[6];

        setup(year, month, locale);
    }

    /**
     * Create a BlockCalendar for the current month and the given Locale
     *
     * @param locale
     *            Locale to use for the calculations.
     */
    public BlockCalendar(Locale locale) {
        // Year and month come from the current time in the locale's calendar and the default time
        // zone.
        this.days       = new int[6][7];
        this.dayOfWeek  = new int[7];
        this.weekOfYear = new int[6];
        Calendar cal    = Calendar.getInstance(locale);

        setup(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), locale);
    }

    /**
     * Get information about a cell in the block calendar
     *
     * @param week
     *            Row returning the cell in (values: 0 to 5)
     * @param dayOfWeek
     *            column returning the cell in (values: 0 to 6)
     * @return Day of the month corresponding to the given cell, or -1 for slots
     *         falling outside the current month.
     */
    public int getDayOfMonth(int week, int dayOfWeek) {
        // There is no bounds check: a week outside 0..5 or a dayOfWeek outside 0..6 throws
        // ArrayIndexOutOfBoundsException.
        return days[week][dayOfWeek];
    }

    /**
     * Get information about the given day of week.
     *
     * @param col
     *            column for which information is requested (values: 0 to 6)
     * @return identifier of day, same as returned by Calendar.get(Calendar.DAY_OF_WEEK). The day
     *         identifiers are not normalized to start from 0, i.e. you will see
     *         values ranging from Calendar.SUNDAY to Calendar.SATURDAY.
     */
    public int getDayOfWeek(int col) {
        return dayOfWeek[col];
    }

    /**
     * same as return Calendar.get(Calendar.MONTH).
     *
     * @return Month represented by this BlockCalendar
     */    public int getMonth() {
        return month;
    }

    /**
     * @param row
     *            Row representing the week to return the entry for
     * @return week of year as given by the Locale's calendar, or -1 if the row
     *         has no days of the current month
     */
    public int getWeekOfYear(int row) {
        return weekOfYear[row];
    }

    /**
     * same as return Calendar.get(Calendar.YEAR).
     *
     * @return Year of this BlockCalendar
     */    public int getYear() {
        return year;
    }

    private void init() {
        // Year and month are read in the calendar system the locale selects, which also supplies
        // the first day of the week and the week numbering.
        Calendar cal = Calendar.getInstance(locale);

        // No get call happens before DAY_OF_MONTH is set to 1, so the lenient fields resolve
        // together. Today's day, e.g. 31, therefore cannot push a shorter target month into the
        // next one. The time of day stays at the current time, which the grid never reads.
        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.MONTH, month);
        cal.set(Calendar.DAY_OF_MONTH, 1);

        // initialize the dayOfWeek array as e.g. {SUNDAY, MONDAY, ..., SATURDAY} or
        // {MONDAY, TUESDAY, ..., SUNDAY}, depending on the current Locale.
        int currentDayOfWeek = cal.getFirstDayOfWeek();
        // Calendar.SATURDAY wraps to Calendar.SUNDAY, so a Monday-first locale yields MONDAY ...
        // SATURDAY, SUNDAY and each weekday appears exactly once.
        for (int i = 0; i < dayOfWeek.length; i++) {
            dayOfWeek[i] = currentDayOfWeek;
            if (currentDayOfWeek == Calendar.SATURDAY) {
                currentDayOfWeek = Calendar.SUNDAY;
            } else {
                currentDayOfWeek++;
            }
        }

        boolean foundFirstDay = false;
        boolean sameMonth = true;
        for (int row = 0; row < weekOfYear.length; row++) {
            int tmpWeekOfYear = -1;     // default: this row in the block calendar
                                        // represents no week (i.e. falls
                                        // completely in prev./next. month)
            boolean thisRowHasDays = false;
            for (int col = 0; col < dayOfWeek.length; col++) {
                // Cells before the column whose weekday matches the 1st stay -1. Once found, the
                // flag stays set for the rest of the grid.
                if (!foundFirstDay
                        && dayOfWeek[col] == cal.get(Calendar.DAY_OF_WEEK)) {
                    foundFirstDay = true;
                }

                if (foundFirstDay && sameMonth) {
                    days[row][col] = cal.get(Calendar.DAY_OF_MONTH);
                    thisRowHasDays = true;
                } else {
                    days[row][col] = -1;
                }

                if (foundFirstDay && sameMonth) {
                    if (tmpWeekOfYear < 0) {
                        // The row's week number comes from its first day inside the month, so the
                        // first January row can carry a week number counted in the previous year.
                        tmpWeekOfYear = cal.get(Calendar.WEEK_OF_YEAR);
                    }
                    // Stepping past the last day changes MONTH and clears sameMonth, so every
                    // later cell stays -1. The December to January wrap is covered because only
                    // the month value is compared.
                    cal.add(Calendar.DAY_OF_MONTH, 1);
                    if (cal.get(Calendar.MONTH) == month) {
                        sameMonth = true;
                    } else {
                        sameMonth = false;
                    }
                }
            }

            // Rows lying entirely after the month's last day get -1, matching their all -1 cells.
            if (thisRowHasDays) {
                weekOfYear[row] = tmpWeekOfYear;
            } else {
                weekOfYear[row] = -1;
            }
        }
    }

    /**
     * Reset this BlockCalendar to represent a different year, month or Locale.
     *
     * @param newYear
     *            Year to set-up the BlockCalendar for
     * @param newMonth
     *            Month to set-up the BlockCalendar for
     * @param newLocale
     *            Locale to apply to this BlockCalendar
     */    public void setup(int newYear, int newMonth, Locale newLocale) {
        // init rewrites every cell, so the arrays are reused without entries from an earlier month
        // surviving.
        this.year = newYear;
        this.month = newMonth;
        this.locale = newLocale;

        init();
    }

}
