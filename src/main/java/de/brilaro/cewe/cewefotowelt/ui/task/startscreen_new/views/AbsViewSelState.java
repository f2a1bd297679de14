package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views;

import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.ViewFull_MainStart;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ISelectionState;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.UtilActionbar;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.UtilSelectionState;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ViewContext;

/**
 * A start-screen view of one selection state.
 */
public abstract class AbsViewSelState<S extends ISelectionState> extends AbsViewStart {
    private final S mState;

    public AbsViewSelState(ViewContext viewContext, S state) {
        super(viewContext);
        mState = state;
    }

    public S getState() {
        return mState;
    }

    /**
     * Goes on to the page of the next level's choices; at the last level nothing happens here.
     */
    public void switchToNextChoice() {
        ISelectionState next = mState.nextChoice();
        if (next != null) {
            UtilSelectionState.switchToChoice(getViewContext(), next);
        }
    }

    /**
     * Goes back to the page of the level above. Returns false when there is none, so the caller
     * goes back itself.
     */
    public boolean onClickBackButton() {
        ISelectionState prev = mState.prevChoice();
        if (prev == null) {
            return false;
        }
        UtilSelectionState.switchToChoice(getViewContext(), prev);
        return true;
    }

    /**
     * The state's title with a back arrow; back from the top level leads to the main page.
     */
    @Override
    public void configureActionbar() {
        UtilActionbar.configureWithState(getViewContext(), mState, () -> {
            if (!onClickBackButton()) {
                UtilSelectionState.saveSelectionState(getContext(), null);
                getViewContext().switchView(new ViewFull_MainStart(getViewContext()));
            }
        });
    }
}
