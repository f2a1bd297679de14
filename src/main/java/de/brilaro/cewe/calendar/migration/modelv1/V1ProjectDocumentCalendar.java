package de.brilaro.cewe.calendar.migration.modelv1;

import de.brilaro.cewe.wdyppm.v1.InnerElementString;
import de.brilaro.xml.serializer.reflection.Element;
import de.brilaro.xml.serializer.reflection.ElementList;
import de.brilaro.xml.serializer.reflection.Root;

import java.util.ArrayList;
import java.util.List;

/**
 * The calendar document of model version 1, read only for what later versions moved elsewhere:
 * the background colour chosen per page (cover first, then the months), kept in its settings.
 */
@Root(name = "calendar")
public class V1ProjectDocumentCalendar {

    @Element
    private V1Settings settings;

    V1ProjectDocumentCalendar() {
    }

    public V1Settings getSettings() {
        return settings == null ? new V1Settings() : settings;
    }

    /**
     * The settings of model version 1.
     */
    @Root(name = "settings")
    public static class V1Settings {
        @ElementList(entry = "backgroundColor")
        private List<InnerElementString> backgroundColors;

        V1Settings() {
        }

        /**
         * The page background colours in page order; empty when none are stored.
         */
        public List<InnerElementString> getBackgroundColors() {
            return backgroundColors == null ? new ArrayList<>() : backgroundColors;
        }
    }
}
