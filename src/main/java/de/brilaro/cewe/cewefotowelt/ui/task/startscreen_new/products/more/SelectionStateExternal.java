package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.more;

import android.view.View;

import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ISelectionState;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ViewContext;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.ViewTile_Product;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.ViewSelStateChoicePage;

import java.util.ArrayList;
import java.util.List;

/**
 * A product made on the web shop: its page holds the one "more" tile of its web page, when the
 * server names that page.
 */
public abstract class SelectionStateExternal extends SelectionStateMore {
    private final More.Config mConfig;

    protected SelectionStateExternal(More.Config config, More more) {
        super(more);
        mConfig = config;
    }

    @Override
    public String getActionBarTitle(ViewContext viewContext) {
        return getProduct().getTitle(viewContext);
    }

    @Override
    public String getPageTitle(ViewContext viewContext) {
        return getProduct().getTitle(viewContext);
    }

    @Override
    public View createTileView(ViewContext viewContext, ViewSelStateChoicePage.ListenerSwitchToNextState listener) {
        if (getMore() == null) {
            return new ViewTile_Product(viewContext, this, listener);
        }
        return super.createTileView(viewContext, listener);
    }

    @Override
    public List<ISelectionState> getChoices(ViewContext viewContext) {
        List<ISelectionState> choices = new ArrayList<>();
        More more = new More(viewContext, mConfig);
        try {
            if (more.isValidOnService()) {
                SelectionStateMore choice = clone();
                choice.setMore(more);
                choices.add(choice);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return choices;
    }
}
