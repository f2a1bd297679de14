/*
 * Pairs a Config constant with a ViewContext to supply the text, image, article category and price
 * of one photo product tile. getValidValues passes all Config constants through a shared
 * ProductSorter with a summer and a winter order array, then wraps each one and keeps those whose
 * isValid checks pass. Those checks read resource flags, available products and article
 * categories. getByConfig searches that filtered list, so it returns null for a config that is not
 * currently valid. The price is computed once per instance and cached under the instance lock.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.photos;

import de.brilaro.cewe.applib.core.ui.model.UtilProductInfo;
import de.brilaro.cewe.applib.core.ui.task.startscreen.model.PageType;
import de.brilaro.cewe.cewefotowelt.R;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ViewContext;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.ProductSorter;
import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.core.lang.Objects;

import java.util.ArrayList;
import java.util.List;

import std.annotations.NotInMain;

/**
 * This class represents the format a photo can have
 */
public class PhotoFormat {
    /**
     * One sorter instance is shared by every getValidValues call.
     */
    private static ProductSorter<Config> sProductSorter = new ProductSorter<>();

    private final ViewContext mViewContext;
    private final Config mConfig;

    /**
     * Price cache for getPrice; null means it has not been computed yet.
     */
    private String mPrice;

    /**
     * Package-private; instances in this file come from getValidValues.
     */
    PhotoFormat(ViewContext viewContext, Config config) {
        mViewContext = viewContext;
        mConfig = config;
    }


    public PageType getPageType() {
        return mConfig.mPageType;
    }

    public ArticleCategory getArticleCategory() {
        return mConfig.mArticle;
    }

    public ArticleCategory getAspectCategory() {
        // Only PANORAMAS has an aspect category; every other config returns null.
        if (mConfig == Config.PANORAMAS) {
            return ArticleCategory.PhotoscreenPanorama;
        }
        return null;
    }

    public int getImageRes() {
        return mConfig.mImageId;
    }


    public String getActionbarTitle() {
        return mViewContext.getContext().getString(mConfig.mActionbarTitleRes);
    }

    public String getTitle() {
        return mViewContext.getContext().getString(mConfig.mTitleRes);
    }

    public String getSubtitle() {
        return mViewContext.getContext().getString(mConfig.mSubtitleRes);
    }

    /**
     * @return the price for this format.
     */
    @NotInMain
    public synchronized String getPrice() {
        // INSTANT_PRINT has a null article category, so it returns an empty price before any
        // category lookup.
        if (mConfig == Config.INSTANT_PRINT) {
            return "";
        }

        // The first call takes the lowest price over all articles of the category, and later calls
        // return the cached string. Because the method is synchronized, concurrent callers on one
        // instance do not compute it twice. A null result is looked up again on the next call.
        if (mPrice == null) {
            mPrice = UtilProductInfo.getLowestPrice(mViewContext.getArticleProvider().getArticles(mConfig.mArticle),
                    mViewContext.getArticleProvider(), mViewContext.getContext());
        }

        return mPrice;
    }

    public String getInfoText() {
        return mViewContext.getContext().getString(mConfig.mInfoTextRes);
    }

    /**
     * Returns the valid PhotoFormat with the given config.
     * @param context of the view.
     * @return the matching format or null.
     */
    public static PhotoFormat getByConfig(ViewContext context, Config config) {
        // Builds a fresh filtered list on each call, which repeats every validity check. Configs
        // are compared by enum identity.
        for (PhotoFormat photoFormat : getValidValues(context)) {
            if (photoFormat.mConfig == config) {
                return photoFormat;
            }
        }
        return null;
    }

    /**
     * Iff the a PhotoFormat is valid.
     * @return true iff valid.
     */
    @NotInMain
    public boolean isValid() {
        // INSTANT_PRINT needs its boolean resource flag and INSTANTPRINT among the available
        // products. PANORAMAS needs its flag and its article category. Every other config needs
        // only its category.
        switch (mConfig) {
            case INSTANT_PRINT:
                return mViewContext.getContext().getResources().getBoolean(R.bool.startscreen_show_instant_print_in_photo_area)
                        && mViewContext.getAvailableProducts().contains(PageType.INSTANTPRINT);
            case PANORAMAS:
                return mViewContext.getContext().getResources().getBoolean(R.bool.startscreen_products_show_panoramas)
                        && mViewContext.getArticleProvider().hasCategory(mConfig.mArticle);
            default:
                return mViewContext.getArticleProvider().hasCategory(mConfig.mArticle);
        }
    }

    /**
     * Returns all valid values for this class in sorted order.
     * @param viewContext of the view.
     * @return the valid values.
     */
    @NotInMain
    public static List<PhotoFormat> getValidValues(ViewContext viewContext) {
        List<PhotoFormat> valids = new ArrayList<>();
        // Config.values() is handed to the sorter together with the summer and winter order
        // arrays, and the returned sequence sets the order of the result.
        for (Config elem : sProductSorter.getSortedProducts(viewContext, R.array.startscreen_photos_order_summer, R.array.startscreen_photos_order_winter, Config.values())) {
            PhotoFormat e = new PhotoFormat(viewContext, elem);
            // Invalid formats are dropped, so the returned list can be empty.
            if (e.isValid()) {
                valids.add(e);
            }
        }
        return valids;
    }


    public static enum Config {
        /**
         * Each constant gives page type, article category, image, action bar title, title,
         * subtitle and info text resources, in the constructor's argument order.
         */
        PHOTOS(PageType.FOTO, ArticleCategory.Photoprint, R.drawable.prod_foto_premium_01, R.string.empty,
                R.string.fotos, R.string.st_tile_subtitle_photos, R.string.st_tile_photos_infotext),
        CREATIVE_PHOTOS(PageType.FOTO, ArticleCategory.PrintCreative, R.drawable.prod_foto_kreativ_01, R.string.empty,
                R.string.st_tile_title_creative, R.string.st_tile_subtitle_creative, R.string.st_tile_creative_infotext),
        PANORAMAS(PageType.FOTO, ArticleCategory.PosterPanorama, R.drawable.prod_foto_pano_01, R.string.pl_product_premium_poster,
                R.string.st_tile_title_panorama, R.string.st_tile_subtitle_panorama, R.string.empty),
        /**
         * The null category here is why getPrice and isValid branch on INSTANT_PRINT before using
         * mArticle.
         */
        INSTANT_PRINT(PageType.INSTANTPRINT, null, R.drawable.prod_cat_sofort, R.string.st_subtop_fotos_immediately,
                R.string.st_subtop_fotos_immediately, R.string.st_tile_subtitle_photos_instant, R.string.st_tile_photos_instant_steps);

        private final PageType mPageType;
        private final ArticleCategory mArticle;
        private final int mImageId;
        private final int mActionbarTitleRes;
        private final int mTitleRes;
        private final int mSubtitleRes;
        private final int mInfoTextRes;

        Config(PageType pageType, ArticleCategory articleCategory, int imageId, int actionbarTitleRes, int titleRes, int subtitleRes, int infoTextRes) {
            mPageType = pageType;
            mArticle = articleCategory;
            mImageId = imageId;
            mActionbarTitleRes = actionbarTitleRes;
            mTitleRes = titleRes;
            mSubtitleRes = subtitleRes;
            mInfoTextRes = infoTextRes;
        }
    }

    /**
     * Two formats are equal when they wrap the same config, whatever their context or cached
     * price.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        PhotoFormat that = (PhotoFormat) o;

        return Objects.equals(mConfig, that.mConfig);
    }

    public Config getConfig() {
        return mConfig;
    }
}
