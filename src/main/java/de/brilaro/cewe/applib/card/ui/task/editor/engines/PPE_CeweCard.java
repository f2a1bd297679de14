package de.brilaro.cewe.applib.card.ui.task.editor.engines;

import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.PPE_Cewe;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.PRE_Cewe;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.wdyppm.v1.GroupId;

/**
 * Preview of a greeting card: its front.
 */
public class PPE_CeweCard<UICtrl extends UIController<?>> extends PPE_Cewe {

    public PPE_CeweCard(UICtrl controller, PRE_Cewe engine, CWProject<?> project) {
        mEngineRenderPreview = engine;
        if (engine.getProject() == null) {
            engine.setProject(project);
        }
        engine.setEmptyPlaceholdersEnabled(false);
    }

    @Override
    protected GroupId getPreviewGroupId() {
        return GroupId.Exterior_Front0;
    }
}
