/*
 * Selection state for the "more" tab of the start screen, with one state per More tile. getChoices
 * lists the tiles from More.getValidValues and clones this state for each. It keeps APPS directly
 * and every other tile only when isValidOnService confirms it, so it can wait on service lookups.
 * The tile, choice and full views receive this state, while product, teaser, footer, disclaimer
 * and the previous and next states are all null.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.more;

import android.view.View;

import de.brilaro.cewe.cewefotowelt.R;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.DisclaimerConfig;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ISelectionState;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ViewContext;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.Product;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.ViewFull_Products;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.IParentScrollController;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.ViewSelStateChoicePage;
import de.brilaro.core.lang.Objects;

import java.util.ArrayList;
import java.util.List;

public class SelectionStateMore implements ISelectionState {

    /**
     * Null after the no-argument constructor until setMore is called.
     */
    More mMore;

    public SelectionStateMore() {
    }

    public SelectionStateMore(More more) {
        mMore = more;
    }

    @Override
    public String getActionBarTitle(ViewContext viewContext) {
        return viewContext.getContext().getString(R.string.startscreen_more_page_item_title);
    }

    @Override
    public String getPageTitle(ViewContext viewContext) {
        return viewContext.getContext().getString(R.string.tab_more);
    }

    @Override
    public Product getProduct() {
        return null;
    }

    @Override
    public View createTileView(ViewContext viewContext, ViewSelStateChoicePage.ListenerSwitchToNextState listenerSwitchToNextState) {
        return new ViewTile_More(viewContext, this, listenerSwitchToNextState);
    }

    @Override
    public View createChoiceView(ViewContext viewContext) {
        return new ViewChoice_More(viewContext, this);
    }

    @Override
    public View createTeaser(ViewContext viewContext, IParentScrollController listener) {
        return null;
    }

    @Override
    public View createFullView(ViewContext viewContext) {
        return new ViewFull_Products(viewContext, this);
    }

    @Override
    public View createFooter(ViewContext viewContext) {

        return null;
    }

    @Override
    public ISelectionState prevChoice() {
        return null;
    }

    @Override
    public ISelectionState nextChoice() {
        return null;
    }

    @Override
    public DisclaimerConfig getDisclaimerConfig(ViewContext viewContext) {
        return null;
    }

    public More getMore() {
        return mMore;
    }

    public void setMore(More more) {
        mMore = more;
    }

    /**
     * The copy shares the same More reference instead of copying it; getChoices then replaces it
     * through setMore.
     */
    @Override
    public SelectionStateMore clone() {
        return new SelectionStateMore(mMore);
    }

    /**
     * Compares only mMore, so two states holding More objects with the same Config are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SelectionStateMore that = (SelectionStateMore) o;
        return Objects.equals(mMore, that.mMore);
    }

    @Override
    public List<ISelectionState> getChoices(ViewContext viewContext) {
        List<ISelectionState> res = new ArrayList<>();
        for (More more : More.getValidValues(viewContext)) {
            // Each choice is its own clone, so setMore on it changes neither this state nor
            // earlier choices.
            SelectionStateMore choice = clone();
            choice.setMore(more);
            // When interrupted, the interrupt flag is restored and the remaining entries are
            // left out.
            try {
                // APPS skips the service check; for any other tile, a false result drops just that
                // tile and the loop goes on.
                if(!more.needsOnServiceValidation()) {
                    res.add(choice);
                } else if(more.isValidOnService()) {
                    res.add(choice);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        return res;
    }


}
