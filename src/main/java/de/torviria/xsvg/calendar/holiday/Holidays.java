package de.torviria.xsvg.calendar.holiday;

import java.util.ArrayList;
import java.util.List;

/**
 * The holidays a calendar shows, looked up by date (month 0 for January, day 1 for the first).
 * Several holidays on one day keep the order they were added in.
 */
public class Holidays {
    private final List<HolidayTemplate> templates = new ArrayList<>();

    public Holidays add(HolidayTemplate template) {
        templates.add(template);
        return this;
    }

    private List<HolidayTemplate> find(int year, int month, int day) {
        List<HolidayTemplate> ret = new ArrayList<>();
        for (HolidayTemplate t : templates) {
            if (t.matches(year, month, day)) {
                ret.add(t);
            }
        }
        return ret;
    }

    public boolean hasHolidays(int year, int month, int day) {
        return !find(year, month, day).isEmpty();
    }

    public String[] getHolidayNames(int year, int month, int day) {
        List<HolidayTemplate> found = find(year, month, day);
        String[] ret = new String[found.size()];
        for (int i = 0; i < ret.length; i++) {
            ret[i] = found.get(i).getName();
        }
        return ret;
    }

    public HolidayTemplate.Type[] getHolidayTypes(int year, int month, int day) {
        List<HolidayTemplate> found = find(year, month, day);
        HolidayTemplate.Type[] ret = new HolidayTemplate.Type[found.size()];
        for (int i = 0; i < ret.length; i++) {
            ret[i] = found.get(i).getType();
        }
        return ret;
    }

    /**
     * @return the image of the first holiday of the day having one, or null
     */
    public String getHolidayImage(int year, int month, int day) {
        for (HolidayTemplate t : find(year, month, day)) {
            if (t.getImage() != null) {
                return t.getImage();
            }
        }
        return null;
    }
}
