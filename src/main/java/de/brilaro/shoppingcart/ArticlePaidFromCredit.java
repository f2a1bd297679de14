package de.brilaro.shoppingcart;

/**
 * Articles of an order paid from the user's credit (photo packs): article, quantity and the price
 * they would have had.
 */
public class ArticlePaidFromCredit {
    private int mArticleId;
    private int mQuantity;
    private long mNormalPrice;

    public int getArticleId() {
        return mArticleId;
    }

    public void setArticleId(int articleId) {
        mArticleId = articleId;
    }

    public int getQuantity() {
        return mQuantity;
    }

    public void setQuantity(int quantity) {
        mQuantity = quantity;
    }

    public long getNormalPrice() {
        return mNormalPrice;
    }

    public void setNormalPrice(long normalPrice) {
        mNormalPrice = normalPrice;
    }
}
