package de.brilaro.cewe.resources.designstyle.calendar;

public class DS_CalendarStyleV1 {
}
