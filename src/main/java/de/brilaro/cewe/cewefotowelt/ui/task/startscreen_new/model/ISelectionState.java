package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model;

import android.view.View;

import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.Product;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.IParentScrollController;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.ViewSelStateChoicePage;

import java.util.List;

/**
 * One step of the user's choice of a product on the start screen (product, then format, paper
 * ...). A state lists its choices (getChoices, each a state one level deeper) and builds the views
 * that show it: its tile on the page above it, its choice page and its full page.
 * nextChoice and prevChoice give the state of the level below and above, or null at the ends.
 */
public interface ISelectionState {
    String getActionBarTitle(ViewContext viewContext);

    String getPageTitle(ViewContext viewContext);

    /**
     * The product of the state; null for states outside the products (the "more" page).
     */
    Product getProduct();

    View createTileView(ViewContext viewContext, ViewSelStateChoicePage.ListenerSwitchToNextState listener);

    View createChoiceView(ViewContext viewContext);

    /**
     * The teaser above the choices, or null.
     */
    View createTeaser(ViewContext viewContext, IParentScrollController scroller);

    View createFullView(ViewContext viewContext);

    /**
     * The footer below the choices, or null.
     */
    View createFooter(ViewContext viewContext);

    ISelectionState prevChoice();

    ISelectionState nextChoice();

    /**
     * The price disclaimer under the choices, or null for none.
     */
    DisclaimerConfig getDisclaimerConfig(ViewContext viewContext);

    ISelectionState clone();

    List<ISelectionState> getChoices(ViewContext viewContext);
}
