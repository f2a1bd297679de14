package de.brilaro.cewe.applib.calendar.ui.task.editor.enginetasks.render;

import de.brilaro.cewe.adventcalendar.AdventCalendarEditor;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.PPE_Cewe;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.PRE_Cewe;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.wdyppm.v1.GroupId;

/**
 * Preview of an advent calendar: its front.
 */
public class PPE_CeweAdventCalendar<UICtrl extends UIController<?>> extends PPE_Cewe {

    private final AdventCalendarEditor mEditor;

    public PPE_CeweAdventCalendar(UICtrl controller, PRE_Cewe engine, CWProject<?> project, AdventCalendarEditor editor) {
        mEditor = editor;
        mEngineRenderPreview = engine;
        if (engine.getProject() == null) {
            engine.setProject(project);
        }
        engine.setEmptyPlaceholdersEnabled(false);
    }

    @Override
    protected GroupId getPreviewGroupId() {
        return GroupId.Cover;
    }
}
