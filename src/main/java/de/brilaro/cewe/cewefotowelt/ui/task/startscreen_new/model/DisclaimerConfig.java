package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model;

import de.brilaro.cewe.applib.core.ui.model.PriceDisclaimer;
import de.brilaro.cewe.applib.core.ui.task.pricelist_new.PriceListCategories;
import de.brilaro.cewe.resources.ArticleCategory;

import java.util.List;

/**
 * Which price disclaimer a start-screen page shows, and which price list a tap on it opens
 * (its categories, with the given category selected).
 */
public class DisclaimerConfig {
    private final PriceDisclaimer.DisclaimerType mType;
    private final ArticleCategory mCategory;
    private final List<PriceListCategories> mPriceListCategories;

    public DisclaimerConfig(PriceDisclaimer.DisclaimerType type, ArticleCategory category, List<PriceListCategories> priceListCategories) {
        mType = type;
        mCategory = category;
        mPriceListCategories = priceListCategories;
    }

    public PriceDisclaimer.DisclaimerType getType() {
        return mType;
    }

    public ArticleCategory getCategory() {
        return mCategory;
    }

    public List<PriceListCategories> getPriceListCategories() {
        return mPriceListCategories;
    }
}
