package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.cards;

import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.AbsSelectionStateArticles;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.Product;
import de.brilaro.cewe.resources.ArticleCategory;

import java.util.Collections;
import java.util.List;

/**
 * Greeting cards: the page lists the card articles; the card editor offers the designs.
 */
public class SelectionStateCards extends AbsSelectionStateArticles {
    public SelectionStateCards() {
        this(null);
    }

    private SelectionStateCards(Integer articleId) {
        super(articleId);
    }

    @Override
    public Product getProduct() {
        return Product.GREETING_CARDS;
    }

    @Override
    protected List<ArticleCategory> getCategories() {
        return Collections.singletonList(ArticleCategory.GreetingCard);
    }

    @Override
    protected SelectionStateCards withArticle(Integer articleId) {
        return new SelectionStateCards(articleId);
    }
}
