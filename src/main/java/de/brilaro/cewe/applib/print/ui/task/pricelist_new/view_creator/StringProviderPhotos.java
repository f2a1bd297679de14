/*
 * Forwards every price-list string request to a wrapped provider, except that the creative print
 * category gets its own tile title. That title is itself read through the delegate's string
 * resources.
 */
package de.brilaro.cewe.applib.print.ui.task.pricelist_new.view_creator;

import de.brilaro.cewe.applib.core.ui.task.pricelist_new.AbsUIS_PriceList;
import de.brilaro.cewe.applib.core.ui.task.pricelist_new.PriceListCategories;
import de.brilaro.cewe.applib.print.R;
import de.brilaro.cewe.resources.ArticleCategory;

public class StringProviderPhotos implements AbsUIS_PriceList.IStringProviderPriceList {

    private AbsUIS_PriceList.IStringProviderPriceList mDelegate;

    public StringProviderPhotos(AbsUIS_PriceList.IStringProviderPriceList delegate) {
        mDelegate = delegate;
    }

    @Override
    public String getStringForProductCEWE(PriceListCategories category) {
        return mDelegate.getStringForProductCEWE(category);
    }

    @Override
    public String getStringForProductCEWE(ArticleCategory category) {
        // Only PrintCreative is replaced; other article categories and the PriceListCategories
        // overload keep the delegate's text.
        if (category == ArticleCategory.PrintCreative) {
            return getStringResource(R.string.st_tile_title_creative);
        }

        return mDelegate.getStringForProductCEWE(category);
    }

    @Override
    public String getPriceString(int amount, boolean omitEUR) {
        return mDelegate.getPriceString(amount, omitEUR);
    }

    @Override
    public String getStringResource(int resId) {
        return mDelegate.getStringResource(resId);
    }
}
