package de.brilaro.cewe.applib.core.ui;

import java.util.ArrayList;
import java.util.List;

import de.brilaro.cewe.resources.Item;
import de.brilaro.cewe.resources.designstyle.StyleCalendar;
import de.brilaro.xml.serializer.reflection.Element;
import de.brilaro.xml.serializer.reflection.ElementList;
import de.brilaro.xml.serializer.reflection.Root;

/**
 * What the product assistants offer, as the app's raw resource mps_assistent_configuration describes it: for the
 * photo calendar the styles per paper size and the papers.
 */
@Root(name = "assistent")
public class MPSAssistentConfiguration {

    /** The papers to choose from. */
    public static class Paper {
        @ElementList(entry = "item")
        private List<Item> items;

        public List<Item> getItems() {
            return items != null ? items : new ArrayList<>();
        }
    }

    /** The photo calendar's styles and papers. */
    public static class PhotoCalendar {
        @ElementList(entry = "style")
        private List<StyleCalendar> styles;
        @Element(name = "paper")
        private Paper paper;

        public List<StyleCalendar> getStyles() {
            return styles != null ? styles : new ArrayList<>();
        }

        public Paper getPaper() {
            return paper != null ? paper : new Paper();
        }
    }

    @Element(name = "photo_calendar")
    private PhotoCalendar photoCalendar;

    public PhotoCalendar getPhotoCalendar() {
        return photoCalendar != null ? photoCalendar : new PhotoCalendar();
    }
}
