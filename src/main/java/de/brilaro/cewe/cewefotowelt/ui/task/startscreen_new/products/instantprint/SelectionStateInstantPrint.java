package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.instantprint;

import android.view.View;

import de.brilaro.cewe.cewefotowelt.R;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.DisclaimerConfig;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ISelectionState;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ViewContext;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.Product;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.ViewFull_Products;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.ViewTile_Product;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.IParentScrollController;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.ViewSelStateChoicePage;

import java.util.ArrayList;
import java.util.List;

/**
 * Instant prints at a store: the product page shows the teaser with the store finder buttons;
 * the next step is the store finder (ViewFull_FindFilial). Store prices come from the chosen
 * store, so the page has no price disclaimer.
 */
public class SelectionStateInstantPrint implements ISelectionState {
    private final boolean mFindFilial;

    public SelectionStateInstantPrint() {
        this(false);
    }

    private SelectionStateInstantPrint(boolean findFilial) {
        mFindFilial = findFilial;
    }

    @Override
    public String getActionBarTitle(ViewContext viewContext) {
        return viewContext.getContext().getString(mFindFilial ? R.string.st_tile_photos_instant_btn_search : R.string.st_subtop_fotos_immediately);
    }

    @Override
    public String getPageTitle(ViewContext viewContext) {
        return getProduct().getTitle(viewContext);
    }

    @Override
    public Product getProduct() {
        return Product.INSTANTPRINT;
    }

    @Override
    public View createTileView(ViewContext viewContext, ViewSelStateChoicePage.ListenerSwitchToNextState listener) {
        return new ViewTile_Product(viewContext, this, listener);
    }

    @Override
    public View createChoiceView(ViewContext viewContext) {
        return new ViewSelStateChoicePage(viewContext, this);
    }

    @Override
    public View createTeaser(ViewContext viewContext, IParentScrollController scroller) {
        return mFindFilial ? null : new ViewTeaser_InstantPrint(viewContext, this);
    }

    @Override
    public View createFullView(ViewContext viewContext) {
        return mFindFilial ? new ViewFull_FindFilial(viewContext, this) : new ViewFull_Products(viewContext, this);
    }

    @Override
    public View createFooter(ViewContext viewContext) {
        return null;
    }

    @Override
    public ISelectionState prevChoice() {
        return mFindFilial ? new SelectionStateInstantPrint(false) : null;
    }

    @Override
    public ISelectionState nextChoice() {
        return mFindFilial ? null : new SelectionStateInstantPrint(true);
    }

    @Override
    public DisclaimerConfig getDisclaimerConfig(ViewContext viewContext) {
        return null;
    }

    @Override
    public SelectionStateInstantPrint clone() {
        return new SelectionStateInstantPrint(mFindFilial);
    }

    @Override
    public List<ISelectionState> getChoices(ViewContext viewContext) {
        return new ArrayList<>();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SelectionStateInstantPrint && ((SelectionStateInstantPrint) o).mFindFilial == mFindFilial;
    }

    @Override
    public int hashCode() {
        return mFindFilial ? 1 : 0;
    }
}
