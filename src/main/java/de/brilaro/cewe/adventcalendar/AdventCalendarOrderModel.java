package de.brilaro.cewe.adventcalendar;

/**
 * The order model of an advent calendar project (served by its order text generator).
 */
public interface AdventCalendarOrderModel {
}
