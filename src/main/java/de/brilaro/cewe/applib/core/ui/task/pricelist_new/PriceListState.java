package de.brilaro.cewe.applib.core.ui.task.pricelist_new;

import de.brilaro.cewe.resources.ArticleCategory;

/**
 * Where the user is in the price list: the step, the category chosen, and what the steps chose (the article
 * category and article to show, and what a product's own steps keep).
 */
public class PriceListState {

    /**
     * The steps, in their order.
     */
    public enum CurrentState {
        CATEGORIES, FORMAT_OR_TYPE, PAPER, COVER_OR_SIZE, PRICELIST;

        /** the step after this one (the price list stays last) */
        public CurrentState next() {
            return this == PRICELIST ? PRICELIST : values()[ordinal() + 1];
        }
    }

    /**
     * What the steps of one product keep.
     */
    public interface IProductSpecificState {
    }

    private CurrentState mCurrentState = CurrentState.CATEGORIES;
    private PriceListCategories mPriceListCategory;
    private ArticleCategory mArticleCategoryToShowInPriceList;
    private int mArticleNrToShowInPriceList = -1;
    private IProductSpecificState mProductSpecificState;

    public CurrentState getCurrentState() {
        return mCurrentState;
    }

    public void setCurrentState(CurrentState currentState) {
        mCurrentState = currentState;
    }

    public PriceListCategories getPriceListCategory() {
        return mPriceListCategory;
    }

    public void setPriceListCategory(PriceListCategories priceListCategory) {
        mPriceListCategory = priceListCategory;
    }

    public ArticleCategory getArticleCategoryToShowInPriceList() {
        return mArticleCategoryToShowInPriceList;
    }

    public void setArticleCategoryToShowInPriceList(ArticleCategory category) {
        mArticleCategoryToShowInPriceList = category;
    }

    /**
     * @return the article to show, -1 for all of the article category
     */
    public int getArticleNrToShowInPriceList() {
        return mArticleNrToShowInPriceList;
    }

    public void setArticleNrToShowInPriceList(Integer articleNr) {
        mArticleNrToShowInPriceList = articleNr == null ? -1 : articleNr;
    }

    public IProductSpecificState getProductSpecificState() {
        return mProductSpecificState;
    }

    public void setProductSpecificState(IProductSpecificState state) {
        mProductSpecificState = state;
    }
}
