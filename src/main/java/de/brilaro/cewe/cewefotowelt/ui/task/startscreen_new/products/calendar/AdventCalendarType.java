/*
 * Lists the advent calendar variants offered at the advent step of the calendar flow, each binding
 * one article number to a tile image and to title, teaser and info text resources. Strings are
 * resolved on demand from a Context, while price and availability are looked up through the
 * article provider by the article number. getValidValues keeps only the variants whose articles
 * the provider currently holds, so the set shown depends on the loaded articles.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.calendar;

import android.content.Context;

import de.brilaro.cewe.applib.core.ui.model.UtilProductInfo;
import de.brilaro.cewe.cewefotowelt.R;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ViewContext;
import de.brilaro.cewe.resources.ArticleProvider;

import java.util.ArrayList;
import java.util.List;

import std.annotations.NotInMain;

public enum AdventCalendarType {
    ADV4(9417, R.drawable.prod_kal_adv_kugel_01, R.string.st_tile_cal_advent_normal_title, R.string.st_tile_cal_advent_normal_teaser, R.string.st_tile_cal_advent_normal_infotext),
    ADV14(7724, R.drawable.prod_kal_adv_kinder_01, R.string.st_tile_cal_advent_kinder_title, R.string.st_tile_cal_advent_kinder_teaser, R.string.st_tile_cal_advent_kinder_infotext),
    ADV12(7576, R.drawable.prod_kal_adv_kinder_xxl_01, R.string.st_tile_cal_advent_kinder_xxl_title, R.string.st_tile_cal_advent_kinder_xxl_teaser, R.string.st_tile_cal_advent_kinder_xxl_infotext),
    ADV13(7723, R.drawable.prod_kal_adv_praline_01, R.string.st_tile_cal_advent_ferrero_title, R.string.st_tile_cal_advent_ferrero_teaser, R.string.st_tile_cal_advent_ferrero_infotext),
    ADV10(7564, R.drawable.prod_kal_adv_xxl_praline_01, R.string.st_tile_cal_advent_ferrero_xxl_title, R.string.st_tile_cal_advent_ferrero_xxl_teaser, R.string.st_tile_cal_advent_ferrero_xxl_infotext);


    /**
     * Article number used both for the availability check and for the price lookup; it is set once
     * in the constructor and never changed.
     */
    private int mArticleNr;
    private int mImageId;
    private int mTitleRes;
    private int mSubtitleRes;
    private int mInfoTextRes;

    AdventCalendarType(int articleNr, int imageId, int titleRes, int subtitleRes, int infoTextRes) {
        this.mArticleNr = articleNr;
        this.mImageId = imageId;
        this.mTitleRes = titleRes;
        this.mSubtitleRes = subtitleRes;
        this.mInfoTextRes = infoTextRes;
    }

    public int getImageRes() {
        return mImageId;
    }

    public String getTitle(Context ctx) {
        return ctx.getResources().getString(mTitleRes);
    }

    public String getSubtitle(Context ctx) {
        return ctx.getResources().getString(mSubtitleRes);
    }

    public String getInfoText(Context ctx) {
        return ctx.getResources().getString(mInfoTextRes);
    }

    /**
     * The price comes from UtilProductInfo using this variant's article number; the two boolean
     * flags are always passed as the same fixed values.
     */
    @NotInMain
    public String getPrice(Context ctx, ArticleProvider articleProvider) {
        return UtilProductInfo.getPrice(mArticleNr, false, ctx, articleProvider, true);
    }

    public int getArticleNr() {
        return mArticleNr;
    }

    /**
     * A variant counts as valid only when the view context's article provider holds its article
     * number.
     */
    @NotInMain
    public boolean isValid(ViewContext viewContext) {
        return viewContext.getArticleProvider().hasArticle(mArticleNr);
    }

    @NotInMain
    public static List<AdventCalendarType> getValidValues(ViewContext viewContext) {
        // The result keeps the declaration order of the constants, since values() is walked in
        // order. For example, if only the articles of ADV4 and ADV13 are present, the list is
        // [ADV4, ADV13]. If none are present, the list is empty rather than null.
        List<AdventCalendarType> values = new ArrayList<>();
        for (AdventCalendarType type : AdventCalendarType.values()) {
            if (type.isValid(viewContext)) {
                values.add(type);
            }
        }
        return values;
    }
}
