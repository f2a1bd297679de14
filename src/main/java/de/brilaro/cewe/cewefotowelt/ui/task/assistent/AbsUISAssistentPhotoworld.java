/*
 * Base for the photobook and calendar assistant steps, tying the generic assistant to this app's
 * controller and activity. The first constructor passes false for structuredAction and the second
 * forwards the caller's value. Subclasses get a helper that pre-selects one candidate item. They
 * also get back navigation that rebuilds a known earlier assistant step from the controller
 * history.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.assistent;

import de.brilaro.android.core.ui.lifecycle.SwitchingException;
import de.brilaro.android.core.ui.lifecycle.UIStates;
import de.brilaro.cewe.applib.calendar.ui.task.assistent.UIS_AssistentStyleCAL;
import de.brilaro.cewe.applib.core.ui.task.assistent.AbsUISAssistent;
import de.brilaro.cewe.applib.core.ui.task.assistent.model.InfoAssistent;
import de.brilaro.cewe.cewefotowelt.ActivityCeweFotowelt;
import de.brilaro.cewe.cewefotowelt.ui.UIController;
import de.brilaro.cewe.cewefotowelt.ui.task.assistent.photobook.UIS_AssistentStylePB_V2;
import de.brilaro.cewe.cewefotowelt.ui.task.assistent.photobook.UIS_AssistentTitlePB;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class AbsUISAssistentPhotoworld extends AbsUISAssistent<UIController, ActivityCeweFotowelt> {

    public AbsUISAssistentPhotoworld(UIController controller, InfoAssistent settings) throws SwitchingException {
        super(controller, settings, false);
    }

    public AbsUISAssistentPhotoworld(UIController controller, InfoAssistent settings, boolean structuredAction) throws
            SwitchingException {
        super(controller, settings, structuredAction);
    }

    /**
     * Sorts a copy so the caller's list keeps its order, then marks the item with the lowest
     * selection order as selected. For example, orders 3, 1, 2 select the item with order 1. The
     * other items' selection is left as it was, and an empty list makes get(0) throw
     * IndexOutOfBoundsException.
     */
    protected void selectedBestCandidate(List<AssistentItem> items) {

        List<AssistentItem> sorted = new ArrayList<>(items);

        Collections.sort(sorted, (lhs, rhs) -> lhs.getSelectionOrder() - rhs.getSelectionOrder());

        for (int i = 0; i < sorted.size(); i++) {
            AssistentItem item = sorted.get(i);
        }

        sorted.get(0).setSelected(true);
    }


    /**
     * Check the Stack for the last UIState and if this correspond with a Listed UIState here
     * back to it
     */
    @Override
    protected void goBackToPriorUIState() {
        // The match is on the exact class, so a subclass of a listed state falls to the generic
        // branch. The three rebuilt states all get the shared mSettings, so values entered so far
        // stay in place when going back.
        Class<?> clazz = getController().getLastStateFromHistory();
        if (clazz == UIS_AssistentTitlePB.class) {
            UIStates.setGoingBackward(getController(), () -> new UIS_AssistentTitlePB(getController(), mSettings));
        }
        else if (clazz == UIS_AssistentStylePB_V2.class) {
            UIStates.setGoingBackward(getController(), () -> new UIS_AssistentStylePB_V2<>(getController(),"", mSettings));
        }
        else if (clazz == UIS_AssistentStyleCAL.class) {
            UIStates.setGoingBackward(getController(), () -> new UIS_AssistentStyleCAL(getController(), mSettings));
        }
        else {
            mController.switchToPriorState(UIStates.UIDirection.Backward);
        }
    }
}
