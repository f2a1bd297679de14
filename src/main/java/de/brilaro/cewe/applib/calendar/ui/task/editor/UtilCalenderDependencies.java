package de.brilaro.cewe.applib.calendar.ui.task.editor;

import de.brilaro.cewe.applib.core.modules.CWMResources;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.calendar.CWProjectCalendar;
import de.brilaro.cewe.calendar.CalendariumSettings;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.resources.designstyle.calendar.DS_CalendarV1;

/**
 * What a calendar needs before it is edited: its calendar design and the fonts of that design.
 */
public final class UtilCalenderDependencies {

    private UtilCalenderDependencies() {
    }

    /**
     * Looks the calendar's design up in the resources and makes the fonts of its pages and its
     * cover available; an unknown design fails with its lookup error.
     */
    public static void downloadCalendarDependencies(UIController controller, CWProjectCalendar project) throws Exception {
        CalendariumSettings settings = project.getModel().get().getSettings();
        if (settings == null || settings.getDesignId() == null) {
            return;
        }
        CWResources resources = controller.getCEWE().getModule(CWMResources.class).getFactory();
        DS_CalendarV1 design = resources.getStyleProvider().getDesignStyleCalendar(settings.getDesignId());
        for (String font : new String[]{design.getFontFamilyPage(), design.getFontFamilyCover()}) {
            if (font != null && !font.isEmpty()) {
                resources.getDlcManager().ensureFont(font).await().assertOk();
            }
        }
    }
}
