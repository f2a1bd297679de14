package de.brilaro.cewe.applib.calendar.ui.task.editor.enginetasks.render;

import com.brilaro.wdg.IGraphics;

import de.brilaro.cewe.adventcalendar.AdventCalendarEditor;
import de.brilaro.cewe.render.ArtworkDrawer;
import de.brilaro.cewe.resources.CWResources;

/**
 * The artwork around an advent calendar in the editor: the page with its drop shadows.
 */
public class ArtworkDrawerAdventCalendar extends ArtworkDrawer {

    private final AdventCalendarEditor mEditor;

    public ArtworkDrawerAdventCalendar(IGraphics graphics, CWResources resources, float screenToDevicePix, AdventCalendarEditor editor) {
        super(graphics, resources, screenToDevicePix);
        mEditor = editor;
    }

    public AdventCalendarEditor getEditor() {
        return mEditor;
    }
}
