/*
 * Mutable holder for one photopack's figures: article, units used, amount before ordering, money
 * saved, normal single price and shipping group.
 */
package de.brilaro.cewe.applib.core.ui.task.shoppingcart;

import de.brilaro.core.i18n.CurrencyCode;
import de.brilaro.core.i18n.Money;

/**
 * Container class for model data for one photopack
 *
 */

public class ModelPhotopack {

    private String mArtName;
    private int mArtId;
    /**
     * Plain ints with no range check; the setters accept any value, including negatives.
     */
    private int mAmountBeforeOrdering;
    private int mUsedUnitsOfPhotopack;
    private Money mSavedMoney;
    private Money mNormalSinglePrice;
    private String mShippingGroup;

    /**
     * Money fields start as zero in EUR and the shipping group as an empty string, so those
     * getters return non-null values until a setter stores null. The article name stays null, and
     * the counts start at 0.
     */
    public ModelPhotopack(){
        mSavedMoney = Money.moneyOf(CurrencyCode.EUR, 0L);
        mNormalSinglePrice = Money.moneyOf(CurrencyCode.EUR, 0L);
        mShippingGroup = "";
    }

    public String getArtName() {
        return mArtName;
    }

    public void setArtName(String article) {
        this.mArtName = article;
    }

    public int getAmountBeforeOrdering() {
        return mAmountBeforeOrdering;
    }

    public void setAmountBeforeOrdering(int mAmountNeededBeforeOrdering) {
        this.mAmountBeforeOrdering = mAmountNeededBeforeOrdering;
    }

    public int getUsedUnitsOfPhotopack() {
        return mUsedUnitsOfPhotopack;
    }

    public void setUsedUnitsOfPhotopack(int mUsedAmountOfPhotopack) {
        this.mUsedUnitsOfPhotopack = mUsedAmountOfPhotopack;
    }

    public int getArtId() {
        return mArtId;
    }

    public void setArtId(int mArtId) {
        this.mArtId = mArtId;
    }

    public Money getSavedMoney() {
        return mSavedMoney;
    }

    public void setSavedMoney(Money mSavedMoney) {
        this.mSavedMoney = mSavedMoney;
    }

    public String getShippingGroup() {
        return mShippingGroup;
    }

    public void setShippingGroup(String mShippingGroup) {
        this.mShippingGroup = mShippingGroup;
    }

    public Money getNormalSinglePrice() {
        return mNormalSinglePrice;
    }

    /**
     * Stored as given; nothing here derives the saved money from this price.
     */
    public void setNormalSinglePrice(Money normalSinglePrice) {
        this.mNormalSinglePrice = normalSinglePrice;
    }
}
