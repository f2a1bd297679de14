package de.brilaro.cewe.applib.core.ui.task.pricelist_new;

import de.brilaro.cewe.resources.ArticleCategory;

import java.util.Arrays;
import java.util.List;

/**
 * The groups of the price list, each with the article categories it shows.
 */
public enum PriceListCategories {
    PHOTOBOOK(ArticleCategory.Photobook, ArticleCategory.A6Across, ArticleCategory.A5Across, ArticleCategory.A4Quadratic, ArticleCategory.A4,
            ArticleCategory.A4Across, ArticleCategory.XlQuadratic, ArticleCategory.PureBook),
    PHOTOS(ArticleCategory.Photoprint, ArticleCategory.PrintCreative, ArticleCategory.PrintSimple),
    CALENDAR(ArticleCategory.Calendar, ArticleCategory.CalA4, ArticleCategory.CalA3, ArticleCategory.CalA4Quer, ArticleCategory.CalA3Quer,
            ArticleCategory.CalTable, ArticleCategory.AdventCalendar),
    WALL_DECOR(ArticleCategory.Poster, ArticleCategory.Photoscreen, ArticleCategory.WallDeco, ArticleCategory.MaterialAcrylGlass,
            ArticleCategory.MaterialAluDibond, ArticleCategory.MaterialHardFoam, ArticleCategory.MaterialSelfAdhesive),
    CARDS(ArticleCategory.Card, ArticleCategory.CardXL, ArticleCategory.GreetingCard, ArticleCategory.Postcards, ArticleCategory.DirectPostcard);

    private final ArticleCategory[] mArticleCategories;

    PriceListCategories(ArticleCategory... articleCategories) {
        mArticleCategories = articleCategories;
    }

    /**
     * The first is the group's own category.
     */
    public ArticleCategory[] getArticleCategories() {
        return mArticleCategories.clone();
    }

    public boolean contains(ArticleCategory category) {
        return Arrays.asList(mArticleCategories).contains(category);
    }

    public static List<PriceListCategories> allCategories() {
        return Arrays.asList(values());
    }
}
