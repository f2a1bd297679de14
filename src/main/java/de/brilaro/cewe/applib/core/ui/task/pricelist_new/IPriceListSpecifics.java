package de.brilaro.cewe.applib.core.ui.task.pricelist_new;

import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.resources.ArticleProvider;

/**
 * The products of an app that have their own price list steps.
 */
public interface IPriceListSpecifics {
    boolean isViewCreatorAvailable(PriceListCategories category);

    IViewCreator getViewCreatorForCategory(PriceListCategories category, UIController controller, AbsUIS_PriceList.IStringProviderPriceList stringProvider,
                                           ArticleProvider articleProvider, ViewCreatorPricelist genericCreator);
}
