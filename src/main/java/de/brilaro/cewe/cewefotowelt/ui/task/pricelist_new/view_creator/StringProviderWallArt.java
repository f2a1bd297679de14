/*
 * A decorator over a price-list string provider: the four interface methods forward directly to
 * the wrapped instance. It adds a mapping from wall-art article categories to their tile or
 * product title strings, always resolved through the delegate's getStringResource.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.pricelist_new.view_creator;

import de.brilaro.cewe.applib.core.ui.task.pricelist_new.AbsUIS_PriceList;
import de.brilaro.cewe.applib.core.ui.task.pricelist_new.PriceListCategories;
import de.brilaro.cewe.cewefotowelt.R;
import de.brilaro.cewe.resources.ArticleCategory;

public class StringProviderWallArt implements AbsUIS_PriceList.IStringProviderPriceList
{

    /**
     * Wrapped provider behind every call, including the resource lookups used by the category
     * mapping.
     */
    private AbsUIS_PriceList.IStringProviderPriceList mDelegate;

    public StringProviderWallArt(AbsUIS_PriceList.IStringProviderPriceList delegate)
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
     * Only seven ArticleCategory values have a wall-art label. For example, Poster yields the
     * poster tile title, while any category not listed falls to the default and returns an empty
     * string. A null argument throws when the switch runs.
     */
    public String getStringForWallArtCategory(ArticleCategory articleCategory)
    {
        switch (articleCategory)
        {
            case Poster:
                return getStringResource(R.string.st_tile_title_poster);
            case Photoscreen:
                return getStringResource(R.string.st_tile_title_photoscreens_linen);
            case MaterialSelfAdhesive:
                return getStringResource(R.string.pl_product_self_adhesive_print);
            case MaterialHardFoam:
                return getStringResource(R.string.st_tile_title_photoscreens_foam_board);
            case MaterialAcrylGlass:
                return getStringResource(R.string.st_tile_title_photoscreens_acryl);
            case MaterialAluDibond:
                return getStringResource(R.string.st_tile_title_photoscreens_alu_dibond);
            case PosterPanorama:
                return getStringResource(R.string.st_tile_title_panorama);
            default:
                return "";
        }
    }

}
