package de.brilaro.cewe.adventcalendar.migration;

import de.brilaro.cewe.adventcalendar.CWProjectAdventCalendar;
import de.brilaro.cewe.ppm.migration.common.AbsPPMDocumentMigration;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Document;

/**
 * The small advent calendars were replaced by new articles of the same size (ADV10 by ADV13,
 * ADV12 by ADV14): a document of an old small article gets the new article id.
 */
public class Migrate_ChangeSmallAdventCalendarIds extends AbsPPMDocumentMigration {

    private static final Map<String, String> OLD_TO_NEW = new HashMap<>();

    static {
        OLD_TO_NEW.put(Integer.toString(CWProjectAdventCalendar.ADV10), Integer.toString(CWProjectAdventCalendar.ADV13));
        OLD_TO_NEW.put(Integer.toString(CWProjectAdventCalendar.ADV12), Integer.toString(CWProjectAdventCalendar.ADV14));
    }

    public Migrate_ChangeSmallAdventCalendarIds() {
        super(null);
    }

    @Override
    protected boolean migrate(Document doc) {
        String id = doc.getDocumentElement().getAttribute("articleId").trim();
        String replacement = OLD_TO_NEW.get(id);
        if (replacement == null) {
            return false;
        }
        doc.getDocumentElement().setAttribute("articleId", replacement);
        return true;
    }
}
