/*
 * Lists the start-screen product categories, each bound to a PageType, a tile image, title
 * strings, an optional brand-flag pair and a factory that builds the ISelectionState opened when
 * that product is chosen. getValidValues passes all constants to a shared ProductSorter with a
 * summer and a winter order array, then keeps only products whose PageType the ViewContext reports
 * as available. A brand flag is shown only when its boolean resource id is non-zero and that
 * boolean resolves to true.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products;

import android.content.Context;

import de.brilaro.cewe.applib.core.ui.task.startscreen.model.PageType;
import de.brilaro.cewe.cewefotowelt.R;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ISelectionState;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ViewContext;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.calendar.SelectionStateCalendar;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.cards.SelectionStateCards;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.cases.SelectionStateCases;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.gifts.SelectionStateGifts;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.instantprint.SelectionStateInstantPrint;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.photobook.SelectionStatePhotobook;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.photos.SelectionStatePhotos;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.postcard.SelectionStatePostcard;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.wallart.SelectionStateWallArt;

import java.util.ArrayList;
import java.util.List;

public enum Product {
    /**
     * Arguments are page type, tile image, title, tile title, the boolean resource that enables
     * the flag, then the flag drawable; the last two appear in the reverse order of the fields
     * they fill.
     */
    PHOTOBOOK(PageType.BOOK, R.drawable.prod_cat_fb, R.string.productgroup_photobook, R.string.startscreen_tile_photobooks, R.bool.startscreen_show_photobook_brand_flag, R.drawable.start_brand_cfb, context -> new SelectionStatePhotobook()),
    /**
     * A 0 for both flag resources means the product never shows a brand flag, so the tile falls
     * back to its tile title; title and tile title share one string here.
     */
    PHOTO(PageType.FOTO, R.drawable.prod_cat_foto, R.string.startscreen_tile_fotos, R.string.startscreen_tile_fotos, 0, 0, context -> new SelectionStatePhotos(context.getContext().getString(R.string.startscreen_product_on_first_page)) ),
    /**
     * The constructor reference must accept the ViewContext, because it stands in for the single
     * method of SelectionStateFactory.
     */
    WALL_ART(PageType.WALL_ART, R.drawable.prod_cat_wb, R.string.st_tile_title_photoscreens, R.string.startscreen_tile_wallart, R.bool.startscreen_show_wallart_brand_flag, R.drawable.start_brand_cwb, SelectionStateWallArt::new),
    GREETING_CARDS(PageType.GREETING_CARDS, R.drawable.prod_cat_gk, R.string.nav_cards, R.string.startscreen_tile_cards, R.bool.startscreen_show_card_brand_flag, R.drawable.start_brand_cc,  context -> new SelectionStateCards()),
    POSTCARD(PageType.POSTCARD, R.drawable.prod_cat_post, R.string.nav_postcard, R.string.startscreen_tile_postcards, 0, 0,  context -> new SelectionStatePostcard()),
    CALENDAR(PageType.CALENDAR, R.drawable.prod_cat_kal, R.string.nav_calendar, R.string.startscreen_tile_calendars, R.bool.startscreen_show_calendar_brand_flag, R.drawable.start_brand_cal, context -> new SelectionStateCalendar(context.getContext().getString(R.string.startscreen_product_on_first_page)) ),
    CASES(PageType.CASES, R.drawable.prod_cat_handy, R.string.st_subtop_mobilecase, R.string.startscreen_tile_mobilecases, 0, 0, context -> new SelectionStateCases() ),
    GIFTS(PageType.GIFT, R.drawable.prod_cat_gifts, R.string.startscreen_more_title, R.string.startscreen_tile_photo_gifts, 0, 0, context -> new SelectionStateGifts() ),
    INSTANTPRINT(PageType.INSTANTPRINT, R.drawable.prod_cat_sofort, R.string.st_subtop_fotos_immediately, R.string.startscreen_tile_instantphotos, R.bool.startscreen_show_instantprint_brand_flag, R.drawable.start_brand_instant, context -> new SelectionStateInstantPrint() );

    private PageType mPageType;

    private int mImageId;
    private int mTitleResource;
    private int mTileTitleResource;
    /**
     * Drawable shown instead of the tile title; 0 when the product has none.
     */
    private int mBrandFlagRes;
    /**
     * Boolean resource id that switches the flag on; 0 means no flag at all.
     */
    private int mShowBrandFlagRes;
    private SelectionStateFactory mFactory;

    /**
     * One sorter shared by all constants and all calls to getValidValues.
     */
    private static ProductSorter<Product> sProductSorter = new ProductSorter<>();

    /**
     * Each constant supplies a lambda so a fresh selection state is built per call to
     * createSelectionState, some of them reading strings through the context.
     */
    public interface SelectionStateFactory {
        ISelectionState createSelectionState(ViewContext context);
    }

    Product(PageType pageType, int image, int resource, int tileEntry, int showBrandFlagRes, int brandFlagRes, SelectionStateFactory factory) {
        mPageType = pageType;
        mImageId = image;
        mTitleResource = resource;
        mTileTitleResource = tileEntry;
        mBrandFlagRes = brandFlagRes;
        mFactory = factory;
        mShowBrandFlagRes = showBrandFlagRes;
    }

    /**
     * Matches the exact, case-sensitive constant name; an unknown or null name returns null
     * instead of throwing as valueOf would.
     */
    public static Product fromName(String name) {
        for (Product p : Product.values()) {
            if (p.name().equals(name))
                return p;
        }
        return null;
    }

    public boolean showBrandFlagIfAvailable(Context context){
        // Resource id 0 is never valid, and Resources.getBoolean would throw for it, so the zero
        // case is answered before the lookup.
        if(mShowBrandFlagRes == 0 ) return false;
        return context.getResources().getBoolean(mShowBrandFlagRes);
    }
    public int getBrandFlagRes() {
        return mBrandFlagRes;
    }

    public int getImageRes() {
        return mImageId;
    }

    public String getTitle(ViewContext context) {
        return context.getContext().getString(mTitleResource);
    }

    public String getTileTitle(ViewContext context) {
        return context.getContext().getString(mTileTitleResource);
    }

    public PageType getPageType() {
        return mPageType;
    }

    public ISelectionState createSelectionState(ViewContext context) {
        return mFactory.createSelectionState(context);
    }

    /**
     * A product is valid only if its PageType appears in the context's available products list.
     */
    public boolean isValid(ViewContext context) {
        return context.getAvailableProducts().contains(mPageType);
    }

    public static List<Product> getValidValues(ViewContext context){
        List<Product> list = new ArrayList<>();
        // The sorter receives both order arrays and every constant; which array applies is decided
        // inside the sorter.
        List<Product> sortedProductList = sProductSorter.getSortedProducts(context, R.array.startscreen_home_order_summer, R.array.startscreen_home_order_winter, Product.values());
        for(Product p : sortedProductList){
            // Filtering after sorting keeps the sorted order; with nothing available the result is
            // an empty list, never null.
            if(p.isValid(context))
                list.add(p);
        }
        return list;
    }
}
