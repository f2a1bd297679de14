package de.brilaro.cewe.applib.core.ui.model;

import de.brilaro.cewe.resources.ArticleCategory;

import java.util.ArrayList;

import std.datasource.abstractions.dao.Id;

/**
 * The content of one start-screen tile (ViewProduct): texts, price, image and layout flags.
 */
public class Tile {
    private final String mTitle;
    private final String mSubtitle;
    private final String mPrice;
    /**
     * Name of a start-screen image (ICeweScreen.getStartScreenBitmap); null when the image comes
     * from a data source.
     */
    private final String mImageID;
    private Id mImageFromDatasource;
    private boolean mImageAsBackground;
    private boolean mTextAlignedBottom;
    private boolean mInfoButton;
    private int mCustomImagePaddingCorrectionLeftRight;
    private int mCustomImagePaddingCorrectionTopBottom;
    private String mAdditionalBottomRightText;
    private String mTeaser;
    private String mDeliveryTime;
    private String mStaticMainText;
    private ArrayList<ArticleCategory> mAvailableCategories;
    private int mGraphicRes;

    public Tile(String title, String subtitle, String price, String imageID) {
        mTitle = title;
        mSubtitle = subtitle;
        mPrice = price;
        mImageID = imageID;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getSubtitle() {
        return mSubtitle;
    }

    public String getPrice() {
        return mPrice;
    }

    public String getImageID() {
        return mImageID;
    }

    public Id getImageFromDatasource() {
        return mImageFromDatasource;
    }

    public boolean isImageAsBackground() {
        return mImageAsBackground;
    }

    public boolean isTextAlignedBottom() {
        return mTextAlignedBottom;
    }

    public boolean hasInfoButton() {
        return mInfoButton;
    }

    public int getCustomImagePaddingCorrectionLeftRight() {
        return mCustomImagePaddingCorrectionLeftRight;
    }

    public int getCustomImagePaddingCorrectionTopBottom() {
        return mCustomImagePaddingCorrectionTopBottom;
    }

    public String getAdditionalBottomRightText() {
        return mAdditionalBottomRightText;
    }

    public String getTeaser() {
        return mTeaser;
    }

    public String getDeliveryTime() {
        return mDeliveryTime;
    }

    public String getStaticMainText() {
        return mStaticMainText;
    }

    public ArrayList<ArticleCategory> getAvailableCategories() {
        return mAvailableCategories;
    }

    public int getGraphicRes() {
        return mGraphicRes;
    }
}
