package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.gifts;

import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.Product;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.more.More;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.more.SelectionStateExternal;

/**
 * Photo gifts: made on the web shop, so the page has one tile that opens it.
 */
public class SelectionStateGifts extends SelectionStateExternal {
    public SelectionStateGifts() {
        this(null);
    }

    private SelectionStateGifts(More more) {
        super(More.Config.GIFTS, more);
    }

    @Override
    public Product getProduct() {
        return Product.GIFTS;
    }

    @Override
    public SelectionStateGifts clone() {
        return new SelectionStateGifts(getMore());
    }
}
