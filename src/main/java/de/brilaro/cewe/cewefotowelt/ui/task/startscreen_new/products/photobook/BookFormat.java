package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.photobook;

import android.content.Context;

import de.brilaro.cewe.applib.core.ui.model.UtilProductInfo;
import de.brilaro.cewe.cewefotowelt.R;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ViewContext;
import de.brilaro.cewe.resources.ArticleCategory;

import java.util.ArrayList;
import java.util.List;

import std.annotations.NotInMain;

/**
 * A photo book format: a category that photo book articles of the resources carry besides
 * Photobook (A4, A4Across, XlQuadratic ...).
 */
public class BookFormat {
    private final ArticleCategory mCategory;

    BookFormat(ArticleCategory category) {
        mCategory = category;
    }

    public ArticleCategory getArticleCategory() {
        return mCategory;
    }

    /**
     * The product group of the format, as the assistant takes it.
     */
    public ArticleCategory getMetaGroup() {
        return ArticleCategory.Photobook;
    }

    public int getImageRes() {
        return R.drawable.prod_cat_fb;
    }

    public String getTitle(Context context) {
        return context.getString(R.string.photobook_format, mCategory.name());
    }

    @NotInMain
    public String getPrice(ViewContext viewContext) {
        List<Integer> ids = new ArrayList<>();
        List<Integer> books = viewContext.getArticleProvider().getArticles(ArticleCategory.Photobook);
        for (Integer id : viewContext.getArticleProvider().getArticles(mCategory)) {
            if (books.contains(id)) {
                ids.add(id);
            }
        }
        return UtilProductInfo.getLowestPrice(ids, viewContext.getArticleProvider(), viewContext.getContext());
    }

    @NotInMain
    public static List<BookFormat> getValidValues(ViewContext viewContext) {
        List<BookFormat> formats = new ArrayList<>();
        for (ArticleCategory category : viewContext.getArticleProvider().getArticleCategories()) {
            if (category != ArticleCategory.Photobook
                    && viewContext.getArticleProvider().hasArticlesWithAllCategories(ArticleCategory.Photobook, category)) {
                formats.add(new BookFormat(category));
            }
        }
        return formats;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BookFormat && ((BookFormat) o).mCategory == mCategory;
    }

    @Override
    public int hashCode() {
        return mCategory.hashCode();
    }
}
