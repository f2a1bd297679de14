package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views;

import android.view.ViewGroup;

import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ISelectionState;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ViewContext;

/**
 * The full page of a selection state: its choice page under the state's action bar title.
 */
public class ViewSelStateFullChoicePage extends AbsViewSelState<ISelectionState> {
    public ViewSelStateFullChoicePage(ViewContext viewContext, ISelectionState state) {
        super(viewContext, state);
        addView(state.createChoiceView(viewContext), new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }
}
