/*
 * Holds the image, title, formatted price and ArticlePaper of one paper option for a photo format.
 * getValidValues builds an InfoAssistent from the format's category with Poster as second argument
 * and asks the poster paper resource provider for a paper map. ViewPaper.getPapers turns that map
 * into assistant items, and each item is mapped to a PhotoPaper. When the map lookup fails, the
 * error is logged and an empty list is returned.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.photos;

import android.util.Log;

import de.brilaro.cewe.applib.core.ui.Asterisks;
import de.brilaro.cewe.applib.core.ui.Formatter;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.assistent.AbsUISAssistent;
import de.brilaro.cewe.applib.core.ui.task.assistent.model.InfoAssistent;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ViewContext;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.calendar.ViewPaper;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.wallart.ViewPaperResourceProviderPoster;
import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.cewe.resources.ArticlePaper;
import de.brilaro.cewe.xtci.EntityNotFoundException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import std.annotations.NotInMain;

public class PhotoPaper {

    private int mImageId;
    private String mTitle;
    private String mPrice;
    private ArticlePaper mArticlePaper;

    /**
     * Package-private; instances are built in getValidValues.
     */
    PhotoPaper(int imageId, String title, String price, ArticlePaper articlePaper) {
        mImageId = imageId;
        mTitle = title;
        mPrice = price;
        mArticlePaper = articlePaper;
    }


    /**
     * @return the valid papers for the given format.
     * @param viewContext
     * @param photoFormat
     */
    @NotInMain
    public static List<PhotoPaper> getValidValues(ViewContext viewContext, PhotoFormat photoFormat) {
        UIController ui = UIController.getInstance(viewContext.getContext());
        InfoAssistent ia = null;
        ViewPaperResourceProviderPoster rp = new ViewPaperResourceProviderPoster();
        Map<ArticlePaper, Integer> map = null;
        List<AbsUISAssistent.AssistentItem> papers = null;
        // Poster takes the place where the book cover code passes the format's meta group.
        ia = new InfoAssistent(photoFormat.getArticleCategory(), ArticleCategory.Poster);
        try {
            map = rp.getMapPapers(viewContext.getArticleProvider(), ia);
        } catch (EntityNotFoundException | RuntimeException e) {
            Log.e(ViewPaper.class.getSimpleName(), "Could not find papers!", e);
            return new ArrayList<>();
        }
        papers =  ViewPaper.getPapers(map, ui, viewContext.getArticleProvider(), ia, rp);

        List<PhotoPaper> mArticles = new ArrayList<>();
        for (AbsUISAssistent.AssistentItem item : papers) {
            // The item id is converted with ArticlePaper.fromWdyId once each for image, title and
            // stored paper. The price is formatted from the item's money with Asterisks.LEVEL_ONE.
            mArticles.add(new PhotoPaper(rp.getImageResourceForPaper(ArticlePaper.fromWdyId(item.getId())),
                    viewContext.getContext().getString(rp.getStringForPaper(ArticlePaper.fromWdyId(item.getId()))),
                    Formatter.formatMoneyOf(viewContext.getContext(), item.getMoney(), Asterisks.LEVEL_ONE, false),
                    ArticlePaper.fromWdyId(item.getId())));
        }

        return mArticles;
    }

    public ArticlePaper getArticlePaper() {
        return mArticlePaper;
    }

    public int getImageId() {
        return mImageId;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getPrice() {
        return mPrice;
    }

    /**
     * Equality compares title, price and image id and ignores the ArticlePaper, so two papers that
     * differ only there count as equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null) return false;
        if (getClass() != o.getClass()) return false;
        PhotoPaper other = (PhotoPaper) o;
        if (mTitle == null) {
            if (other.mTitle != null)
                return false;
        } else if (!mTitle.equals(other.mTitle))
            return false;
        if (mPrice == null) {
            if (other.mPrice != null)
                return false;
        } else if (!mPrice.equals(other.mPrice))
            return false;
        if (getImageId() != other.getImageId())
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        // Uses the same three fields as equals, so equal objects hash alike. For example, null
        // title, null price and image id 5 give 31 * (31 * 0 + 0) + 5 = 5.
        int result = mTitle == null ? 0 : mTitle.hashCode();
        result = 31 * result + (mPrice == null ? 0 : mPrice.hashCode());
        result = 31 * result + getImageId();
        return result;
    }
}
