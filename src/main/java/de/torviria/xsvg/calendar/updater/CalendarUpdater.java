package de.torviria.xsvg.calendar.updater;

import java.util.Date;

import org.w3c.dom.Element;

/**
 * Fills the elements of a calendar layout for a month. Layout ids end with a two digit index
 * ("day05", "dayname05_style"); the helpers read and write the elements.
 */
public interface CalendarUpdater {
    String XLINK = "http://www.w3.org/1999/xlink";

    /**
     * @param month 0 for January
     */
    void setupCalculatedValues(int year, int month);

    void update(Element layoutElement, String layoutId);

    /**
     * @return the date an element of the layout stands for, or null
     */
    Date getClickDay(String elementId);

    static void setText(Element element, String text) {
        element.setTextContent(text);
    }

    static void setImage(Element element, String href) {
        element.setAttributeNS(XLINK, "xlink:href", href);
    }

    /**
     * "day05" gives 5, "week-3" gives -3; an id ending in one digit gives that digit.
     */
    static int lastTwoAsInt(String id) {
        String two = id.length() >= 2 ? id.substring(id.length() - 2) : id;
        if (!Character.isDigit(two.charAt(0)) && two.charAt(0) != '-') {
            two = two.substring(1);
        }
        return Integer.parseInt(two);
    }

    static int lastAsInt(String id) {
        return Character.digit(id.charAt(id.length() - 1), 10);
    }

    /**
     * "url(a.png)" gives "a.png", a plain reference is kept, null gives "".
     */
    static String getURLPartOfImage(String image) {
        if (image == null) {
            return "";
        }
        String s = image.trim();
        if (s.startsWith("url(") && s.endsWith(")")) {
            s = s.substring(4, s.length() - 1).trim();
            if (s.length() >= 2 && (s.charAt(0) == '\'' || s.charAt(0) == '"')) {
                s = s.substring(1, s.length() - 1);
            }
        }
        return s;
    }
}
