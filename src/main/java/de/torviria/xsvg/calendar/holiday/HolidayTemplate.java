package de.torviria.xsvg.calendar.holiday;

/**
 * A holiday on a day of every year, or on one date.
 */
public class HolidayTemplate {
    /**
     * How a holiday is shown: WEEKEND is a work-free holiday styled like a Sunday, CUSTOM a user's
     * event, IMAGE a day marked with an image. A holiday without type is a plain event.
     */
    public enum Type {
        WEEKEND,
        CUSTOM,
        IMAGE
    }

    private static final int EVERY_YEAR = -1;

    private final int year;
    private final int month;
    private final int day;
    private final String name;
    private final Type type;
    private final String image;

    /**
     * @param month 0 for January
     */
    public HolidayTemplate(int month, int day, String name, Type type) {
        this(EVERY_YEAR, month, day, name, type, null);
    }

    /**
     * @param month 0 for January
     * @param image the image reference of IMAGE holidays, else null
     */
    public HolidayTemplate(int year, int month, int day, String name, Type type, String image) {
        this.year = year;
        this.month = month;
        this.day = day;
        this.name = name;
        this.type = type;
        this.image = image;
    }

    public boolean matches(int year, int month, int day) {
        return (this.year == EVERY_YEAR || this.year == year) && this.month == month && this.day == day;
    }

    public String getName() {
        return name;
    }

    public Type getType() {
        return type;
    }

    public String getImage() {
        return image;
    }
}
