package de.brilaro.cewe.applib.card.ui.task.editor.util;

import de.brilaro.cewe.applib.core.modules.CWMResources;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.card.ProjectDocumentCard;
import de.brilaro.cewe.resources.CWResources;

/**
 * Helpers of the card editor.
 */
public final class Utils {

    private Utils() {
    }

    /**
     * Makes the design of the card available (downloads it when it is not stored yet); a card
     * without a design needs nothing.
     */
    public static void downloadRequirements(UIController controller, ProjectDocumentCard doc) throws Exception {
        int design = doc.getDesign(0);
        if (design < 0) {
            return;
        }
        CWResources resources = controller.getCEWE().getModule(CWMResources.class).getFactory();
        resources.getDlcManager().getDesign(Integer.toString(design)).await().assertOk();
    }
}
