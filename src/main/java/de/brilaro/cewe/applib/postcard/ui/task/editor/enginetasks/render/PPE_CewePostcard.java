package de.brilaro.cewe.applib.postcard.ui.task.editor.enginetasks.render;

import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.PPE_Cewe;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.PRE_Cewe;
import de.brilaro.cewe.wdyppm.v1.GroupId;

/**
 * Preview of a postcard: its image side, drawn by the engine of the open postcard.
 */
public class PPE_CewePostcard<UICtrl extends UIController<?>> extends PPE_Cewe {

    public PPE_CewePostcard(UICtrl controller, PRE_Cewe engine) {
        mEngineRenderPreview = engine;
        engine.setEmptyPlaceholdersEnabled(false);
    }

    @Override
    protected GroupId getPreviewGroupId() {
        return GroupId.ImageSide;
    }
}
