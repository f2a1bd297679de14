package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views;

import android.view.View;
import android.view.ViewGroup;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ISelectionState;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ViewContext;
import de.brilaro.core.concurrent.Forked;

import java.util.List;

/**
 * The choice page of a selection state: its teaser, the tiles of its choices (read from the
 * resources in the background), its footer and its price disclaimer.
 */
public class ViewSelStateChoicePage extends AbsViewSelState<ISelectionState> implements IParentScrollController {

    /**
     * Told when a tile of the page goes on to its next choice.
     */
    public interface ListenerSwitchToNextState {
        void onSwitchToNextState();
    }

    private final ViewChoicePageLayout mLayout;

    public ViewSelStateChoicePage(ViewContext viewContext, ISelectionState state) {
        super(viewContext, state);
        mLayout = new ViewChoicePageLayout(getContext());
        addView(mLayout, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mLayout.setTeaser(state.createTeaser(viewContext, this));
        mLayout.setFooter(state.createFooter(viewContext));
        Forked.fork(() -> {
            List<ISelectionState> choices = state.getChoices(viewContext);
            ViewChoicePageLayout.setDisclaimerConfig(mLayout.getDisclaimerView(), state.getDisclaimerConfig(viewContext));
            main.run(() -> {
                for (ISelectionState choice : choices) {
                    View tile = choice.createTileView(viewContext, null);
                    if (tile != null) {
                        mLayout.addTile(tile);
                    }
                }
            });
        });
    }

    @Override
    public void scrollToChoices() {
        mLayout.scrollToTiles();
    }
}
