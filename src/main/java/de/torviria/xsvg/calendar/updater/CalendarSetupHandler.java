package de.torviria.xsvg.calendar.updater;

/**
 * Told when an updater was set up for a month, before the document is updated.
 */
public interface CalendarSetupHandler {
    void onCalendarSetup(int year, int month);
}
