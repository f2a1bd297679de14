package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.postcard;

import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.AbsSelectionStateArticles;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.Product;
import de.brilaro.cewe.resources.ArticleCategory;

import java.util.Arrays;
import java.util.List;

/**
 * Postcards: the page lists the postcard articles.
 */
public class SelectionStatePostcard extends AbsSelectionStateArticles {
    public SelectionStatePostcard() {
        this(null);
    }

    private SelectionStatePostcard(Integer articleId) {
        super(articleId);
    }

    @Override
    public Product getProduct() {
        return Product.POSTCARD;
    }

    @Override
    protected List<ArticleCategory> getCategories() {
        return Arrays.asList(ArticleCategory.Postcards, ArticleCategory.Card);
    }

    @Override
    protected SelectionStatePostcard withArticle(Integer articleId) {
        return new SelectionStatePostcard(articleId);
    }
}
