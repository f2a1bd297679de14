package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products;

import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ISelectionState;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ViewContext;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.ViewSelStateFullChoicePage;

/**
 * The page of a product (its top selection state), opened from its tile on the start page.
 */
public class ViewFull_Products extends ViewSelStateFullChoicePage {
    public ViewFull_Products(ViewContext viewContext, ISelectionState state) {
        super(viewContext, state);
    }
}
