package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views;

import android.view.View;
import android.view.ViewGroup;

import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ISelectionState;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.UtilSelectionState;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ViewContext;

/**
 * The tile of a selection state on the page above it. A tap goes on to the state's next choice;
 * at the last level the state is kept (so the start screen returns to it) and the subclass goes
 * on to the editor or assistant.
 */
public abstract class AbsViewSelStateTile<S extends ISelectionState> extends AbsViewSelState<S> {
    private final ViewSelStateChoicePage.ListenerSwitchToNextState mListener;

    public AbsViewSelStateTile(ViewContext viewContext, S state, ViewSelStateChoicePage.ListenerSwitchToNextState listener) {
        super(viewContext, state);
        mListener = listener;
        addView(initContent(), new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setOnClickListener(v -> switchToNextChoice());
    }

    /**
     * The tile's content; called once from the constructor.
     */
    protected abstract View initContent();

    @Override
    public void switchToNextChoice() {
        if (mListener != null) {
            mListener.onSwitchToNextState();
        }
        ISelectionState next = getState().nextChoice();
        if (next != null) {
            UtilSelectionState.switchToChoice(getViewContext(), next);
        } else {
            UtilSelectionState.saveSelectionState(getContext(), getState());
        }
    }
}
