package de.torviria.xsvg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import de.torviria.xsvg.calendar.ResourceProvider;
import de.torviria.xsvg.calendar.holiday.HolidayTemplate;
import de.torviria.xsvg.calendar.holiday.Holidays;
import de.torviria.xsvg.calendar.updater.ListCalendarUpdater;
import de.torviria.xsvg.factory.DocumentFactory;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class CalendarDocumentTest {

    private static final String CALENDAR_SVG = "<svg xmlns='http://www.w3.org/2000/svg' xmlns:xlink='http://www.w3.org/1999/xlink'"
            + " xmlns:cewe='http://www.torviria.de/xsvg' cewe:priceclasses='A4 wall' cewe:trimming='3 2 3 2'>"
            + "<text id='t1' cewe:calendar='month_full'/><text id='t2' cewe:calendar='year'/>"
            + "<text id='t3' cewe:calendar='day02 day02_style'/><text id='t4' cewe:calendar='dayname05 dayname05_style'/>"
            + "<text id='t5' cewe:calendar='holiday020 holiday020_style'/><text id='t6' cewe:calendar='holidays'/>"
            + "<image id='t7' cewe:calendar='imageholiday30'/><text id='t8' cewe:calendar='week00 week00_style'/>"
            + "</svg>";

    /**
     * Month and weekday names of the JDK for the locale.
     */
    static final ResourceProvider NAMES = (key, locale) -> {
        DateFormatSymbols symbols = DateFormatSymbols.getInstance(locale);
        String[] parts = key.split("\\.");
        if (parts.length < 3) {
            return parts[1].equals("long") ? "Kalenderwoche" : "KW";
        }
        int n = Integer.parseInt(parts[2]);
        switch (parts[0] + "." + parts[1]) {
            case "month.long":
                return symbols.getMonths()[n];
            case "month.short":
                return symbols.getShortMonths()[n];
            case "weekday.long":
                return symbols.getWeekdays()[n];
            default:
                return symbols.getShortWeekdays()[n];
        }
    };

    private static Map<String, Element> byId(CeWeSVGDocument doc) {
        Map<String, Element> ret = new HashMap<>();
        NodeList all = doc.getDom().getElementsByTagNameNS("*", "*");
        for (int i = 0; i < all.getLength(); i++) {
            Element e = (Element) all.item(i);
            ret.put(e.getAttribute("id"), e);
        }
        return ret;
    }

    @Test
    public void calendarIsUpdatedForAMonthWithHolidays() throws Exception {
        CeWeSVGDocument doc = DocumentFactory.createCeWeSVGDocument(URI.create("file:///templates/list.svg"),
                new ByteArrayInputStream(CALENDAR_SVG.getBytes(StandardCharsets.UTF_8)));
        Holidays holidays = new Holidays()
                .add(new HolidayTemplate(9, 3, "Tag der Deutschen Einheit", HolidayTemplate.Type.WEEKEND))
                .add(new HolidayTemplate(2024, 9, 31, "Halloween", HolidayTemplate.Type.IMAGE, "url('halloween.png')"));
        ListCalendarUpdater updater = new ListCalendarUpdater(Locale.GERMANY, "x_", NAMES, null, holidays);

        updater.updateDocument(doc, 2024, 9);

        Map<String, Element> e = byId(doc);
        assertEquals("Oktober", e.get("t1").getTextContent());
        assertEquals("2024", e.get("t2").getTextContent());
        // 3 October 2024 is a Thursday in the first week row and a work-free holiday
        assertEquals("3", e.get("t3").getTextContent());
        assertEquals("x_cal_sunday1", e.get("t3").getAttribute("class"));
        assertEquals("Sonntag", e.get("t4").getTextContent());
        assertEquals("x_cal_dayname_sunday1", e.get("t4").getAttribute("class"));
        assertEquals("Tag der Deutschen Einheit", e.get("t5").getTextContent());
        assertEquals("bank_holiday", e.get("t5").getAttribute("class"));
        assertEquals("3: Tag der Deutschen Einheit - 31: Halloween", e.get("t6").getTextContent());
        assertEquals("halloween.png", e.get("t7").getAttributeNS("http://www.w3.org/1999/xlink", "href"));
        assertEquals("40", e.get("t8").getTextContent());
        // the list starts on a Tuesday, so entry 0 does not start a week
        assertEquals("x_cal_week_empty", e.get("t8").getAttribute("class"));
        assertEquals("2024-10-03", new SimpleDateFormat("yyyy-MM-dd").format(updater.getClickDay("day02")));
        assertNull(updater.getClickDay("day31"));

        // the next year's October has no Halloween image
        updater.updateDocument(doc, 2025, 9);
        assertEquals("", byId(doc).get("t7").getAttributeNS("http://www.w3.org/1999/xlink", "href"));
    }

    @Test
    public void composedDocumentPlacesADocumentInASlot() throws Exception {
        String template = "<svg xmlns='http://www.w3.org/2000/svg' xmlns:cewe='http://www.torviria.de/xsvg' width='200mm' viewBox='0 0 400 300'>"
                + "<rect cewe:slot='0' x='40' y='20' width='200' height='100'/></svg>";
        CeWeSVGDocument page = DocumentFactory.createCeWeSVGDocument(URI.create("file:///templates/list.svg"),
                new ByteArrayInputStream(CALENDAR_SVG.getBytes(StandardCharsets.UTF_8)));
        CeWeComposedSVG composed = DocumentFactory.createCeWeComposedSVG(DocumentFactory.createCeWeSVGDocument(URI.create("file:///templates/composed.svg"),
                new ByteArrayInputStream(template.getBytes(StandardCharsets.UTF_8))));
        assertEquals(1, composed.getSlotCount());
        assertEquals(0.5, composed.getPixelToMMScale(), 1e-9);

        composed.setSlotDocument(0, page);
        assertEquals(URI.create("file:///templates/list.svg"), composed.getSlotDocumentURI(0));
        // trimming 3 mm top and 2 mm left at 0.5 mm per unit moves the text area by (4, 6)
        Rectangle box = composed.getSlotTextBoundingBox(0, 2);
        assertEquals(88, box.getOrigin().getX(), 1e-4);
        assertEquals(52, box.getOrigin().getY(), 1e-4);
        assertEquals(400, box.getDimension().getWidth(), 1e-4);
        // the page's own trimming is left as it was
        assertEquals(3, page.getTrimmingMM()[0], 1e-6);
    }

    @Test
    public void svgWithADoctypeIsRefused() throws Exception {
        Path dtd = Files.createTempFile("calendar", ".dtd");
        Files.write(dtd, "<!ENTITY year \"2024\">".getBytes(StandardCharsets.UTF_8));
        String svg = "<!DOCTYPE svg SYSTEM \"" + dtd.toUri() + "\"><svg xmlns='http://www.w3.org/2000/svg'><text>&year;</text></svg>";
        try {
            DocumentFactory.createCeWeSVGDocument(URI.create("file:///templates/doctype.svg"),
                    new ByteArrayInputStream(svg.getBytes(StandardCharsets.UTF_8)));
            fail("a DOCTYPE must be refused");
        } catch (CeWeSVGDocumentException expected) {
        } finally {
            Files.delete(dtd);
        }
    }
}
