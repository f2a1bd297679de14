package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model;

import android.content.Context;

import de.brilaro.android.core.ui.lifecycle.AbsUserInterfaceState;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.startscreen.UtilStartscreenNew;
import de.brilaro.core.log.Log;

import java.util.concurrent.ExecutionException;

/**
 * Moves the start screen to a selection state and keeps the state in the controller's transient
 * storage ("savedState", cleared by UtilStartscreenNew.clearSavedStartScreenSelectionState), so
 * the start screen comes back to it.
 */
public class UtilSelectionState {
    static final String KEY = "savedState";

    /**
     * Shows the full page of the state.
     */
    public static void switchToChoice(ViewContext viewContext, ISelectionState state) {
        saveSelectionState(viewContext.getContext(), state);
        viewContext.switchView(state.createFullView(viewContext));
    }

    @SuppressWarnings("unchecked")
    public static void saveSelectionState(Context context, ISelectionState state) {
        UIController.getInstance(context).saveDataTransient(KEY,
                (Class<? extends AbsUserInterfaceState>) (Class) UtilStartscreenNew.class, state);
    }

    /**
     * The saved state, or null when none is saved.
     */
    @SuppressWarnings("unchecked")
    public static ISelectionState loadSelectionState(Context context) {
        try {
            Object state = UIController.getInstance(context).loadDataTransient(KEY,
                    (Class<? extends AbsUserInterfaceState>) (Class) UtilStartscreenNew.class).get();
            return state instanceof ISelectionState ? (ISelectionState) state : null;
        } catch (InterruptedException | ExecutionException e) {
            Log.d(UtilSelectionState.class, "no saved selection state");
            return null;
        }
    }
}
