package de.brilaro.cewe.calendar;

/**
 * The order model of a calendar project (served by its order text generator).
 */
public interface CalendarOrderModel {
}
