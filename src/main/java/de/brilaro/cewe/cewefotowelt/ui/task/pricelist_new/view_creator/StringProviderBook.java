/*
 * A decorator over a price-list string provider: the four interface methods pass straight through
 * to the wrapped provider. It adds a lookup from a photobook BookType to its tile-title string
 * resource, resolved through the delegate.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.pricelist_new.view_creator;

import de.brilaro.cewe.applib.core.ui.task.pricelist_new.AbsUIS_PriceList;
import de.brilaro.cewe.applib.core.ui.task.pricelist_new.PriceListCategories;
import de.brilaro.cewe.cewefotowelt.R;
import de.brilaro.cewe.resources.ArticleCategory;

public class StringProviderBook implements AbsUIS_PriceList.IStringProviderPriceList
{

    /**
     * Wrapped provider that receives all calls; the constructor stores it with no null check.
     */
    private AbsUIS_PriceList.IStringProviderPriceList mDelegate;

    public StringProviderBook(AbsUIS_PriceList.IStringProviderPriceList delegate)
    {
        mDelegate = delegate;
    }

    @Override
    public String getStringForProductCEWE(PriceListCategories categorie)
    {
        return mDelegate.getStringForProductCEWE(categorie);
    }

    @Override
    public String getStringForProductCEWE(ArticleCategory categorie)
    {
        return mDelegate.getStringForProductCEWE(categorie);
    }

    @Override
    public String getPriceString(int priceCent, boolean isExchanged)
    {
        return mDelegate.getPriceString(priceCent, isExchanged);
    }

    @Override
    public String getStringResource(int resId)
    {
        return mDelegate.getStringResource(resId);
    }

    /**
     * Each of the six listed book types maps to its own string resource. Any other value returns
     * an empty string, and a null bookType fails in the switch before any lookup.
     */
    public String getStringForBookType(ViewCreatorPhotobook.BookType bookType)
    {
        switch (bookType)
        {
            case MINI:
                return getStringResource(R.string.st_tile_title_mini);
            case PANORAMA_COMPACT:
                return getStringResource(R.string.st_tile_title_panorama_compact);
            case SQUARE:
                return getStringResource(R.string.st_tile_title_quadratic);
            case LARGE:
                return getStringResource(R.string.st_tile_title_large);
            case PANORAMA_LARGE:
                return getStringResource(R.string.st_tile_title_panorama_large);
            case XL:
                return getStringResource(R.string.st_tile_title_xl);
            default:
                return "";
        }
    }

}
