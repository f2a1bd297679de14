package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.wallart;

import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ViewContext;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.AbsSelectionStateArticles;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.Product;
import de.brilaro.cewe.resources.ArticleCategory;

import java.util.Arrays;
import java.util.List;

/**
 * Wall art: the page lists the poster, photo screen and wall decoration articles.
 */
public class SelectionStateWallArt extends AbsSelectionStateArticles {
    public SelectionStateWallArt(ViewContext viewContext) {
        this((Integer) null);
    }

    private SelectionStateWallArt(Integer articleId) {
        super(articleId);
    }

    @Override
    public Product getProduct() {
        return Product.WALL_ART;
    }

    @Override
    protected List<ArticleCategory> getCategories() {
        return Arrays.asList(ArticleCategory.Poster, ArticleCategory.Photoscreen, ArticleCategory.WallDeco);
    }

    @Override
    protected SelectionStateWallArt withArticle(Integer articleId) {
        return new SelectionStateWallArt(articleId);
    }
}
