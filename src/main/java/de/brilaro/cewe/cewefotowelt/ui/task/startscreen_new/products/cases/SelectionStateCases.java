package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.cases;

import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.Product;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.more.More;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.more.SelectionStateExternal;

/**
 * Smartphone cases: made on the web shop, so the page has one tile that opens it.
 */
public class SelectionStateCases extends SelectionStateExternal {
    public SelectionStateCases() {
        this(null);
    }

    private SelectionStateCases(More more) {
        super(More.Config.SMARTPHONECASES, more);
    }

    @Override
    public Product getProduct() {
        return Product.CASES;
    }

    @Override
    public SelectionStateCases clone() {
        return new SelectionStateCases(getMore());
    }
}
