/*
 * Lists the calendar formats shown on the first calendar step, each tied to an article category
 * plus a tile image, a title and a subtitle resource. A format is available when the article
 * provider has its category, and the price shown is the lowest across that category's articles.
 * getValidValues first orders all constants through the shared ProductSorter, which is given
 * separate summer and winter order arrays, and then drops formats whose category is absent.
 * CalendarPaper later uses the same category to find the papers for a chosen format.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.calendar;

import de.brilaro.cewe.applib.core.ui.model.UtilProductInfo;
import de.brilaro.cewe.cewefotowelt.R;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ViewContext;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.ProductSorter;
import de.brilaro.cewe.resources.ArticleCategory;

import java.util.ArrayList;
import java.util.List;

import std.annotations.NotInMain;

public enum CalendarFormat {
    CAL_TABLE(ArticleCategory.CalTable, R.drawable.prod_kal_tisch_quad_01, R.string.pl_product_calendar_table_planer_quad, R.string.st_tile_subtitle_cal_table_planner_quad),
    CAL_ADVENT(ArticleCategory.AdventCalendar, R.drawable.prod_kal_adv_all_01, R.string.pl_product_adventcalendar, R.string.st_tile_subtitle_cal_advent),
    CAL_A4(ArticleCategory.CalA4, R.drawable.prod_kal_hoch_a4_01, R.string.pl_product_calendar_a4, R.string.st_tile_subtitle_a4),
    CAL_A3(ArticleCategory.CalA3, R.drawable.prod_kal_hoch_a3_01, R.string.pl_product_calendar_a3, R.string.st_tile_subtitle_a3),
    CAL_A4QUER(ArticleCategory.CalA4Quer, R.drawable.prod_kal_pano_a4_01, R.string.pl_product_calendar_a4across, R.string.st_tile_subtitle_a4across),
    CAL_A3QUER(ArticleCategory.CalA3Quer, R.drawable.prod_kal_pano_a3_01, R.string.pl_product_calendar_a3across, R.string.st_tile_subtitle_a3across);

    private int mImageId;
    private int mTitleRes;
    private int mSubtitleRes;
    private ArticleCategory mArticleCategory;
    /**
     * A single sorter instance, reused by every getValidValues call.
     */
    private static ProductSorter<CalendarFormat> sProductSorter = new ProductSorter<>();

    public int getImageRes() {
        return mImageId;
    }

    public String getTitle(ViewContext viewContext) {
        return viewContext.getContext().getString(mTitleRes);
    }

    public String getSubtitle(ViewContext viewContext) {
        return viewContext.getContext().getString(mSubtitleRes);
    }

    @NotInMain
    public String getPrice(ViewContext viewContext) {
        // Fetches every article in this format's category and lets UtilProductInfo pick the lowest
        // price among them, so the tile shows a starting price rather than the price of one
        // article.
        return UtilProductInfo.getLowestPrice(viewContext.getArticleProvider().getArticles(mArticleCategory), viewContext.getArticleProvider(), viewContext.getContext());
    }

    @NotInMain
    public boolean isValid(ViewContext context) {
        return context.getArticleProvider().hasCategory(mArticleCategory);
    }

    @NotInMain
    public static List<CalendarFormat> getValidValues(ViewContext context) {
        List<CalendarFormat> values = new ArrayList<>();
        // The sorter sets the order and filtering happens afterwards, so a missing category
        // removes that format without changing the relative order of the others.
        for (CalendarFormat format : sProductSorter.getSortedProducts(context, R.array.startscreen_calendar_order_summer, R.array.startscreen_calendar_order_winter, CalendarFormat.values())) {
            if (format.isValid(context)) {
                values.add(format);
            }
        }
        return values;
    }

    CalendarFormat(ArticleCategory articleCategory, int imageId, int titleRes, int subtitleRes) {
        this.mArticleCategory = articleCategory;
        this.mImageId = imageId;
        this.mTitleRes = titleRes;
        this.mSubtitleRes = subtitleRes;
    }

    public ArticleCategory getArticleCategory() {
        return mArticleCategory;
    }
}
