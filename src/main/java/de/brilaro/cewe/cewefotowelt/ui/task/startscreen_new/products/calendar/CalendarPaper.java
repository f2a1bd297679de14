/*
 * Holds one paper option for a chosen calendar format: its tile image, display title, formatted
 * price and the paper itself. getValidValues builds the list in three steps. It asks
 * ViewPaperResourceProviderCalendar for the cheapest price per paper in the format's category,
 * hands that map to ViewPaper.getPapers, and then maps each resulting item's id back to an
 * ArticlePaper to get its image, title and price. Equality and hashing use only title, price and
 * image, so two options that differ only in paper compare equal.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.calendar;

import android.util.Log;

import de.brilaro.cewe.applib.core.ui.Asterisks;
import de.brilaro.cewe.applib.core.ui.Formatter;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.assistent.AbsUISAssistent;
import de.brilaro.cewe.applib.core.ui.task.assistent.model.InfoAssistent;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ViewContext;
import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.cewe.resources.ArticlePaper;
import de.brilaro.cewe.xtci.EntityNotFoundException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import std.annotations.NotInMain;

public class CalendarPaper {
    private int mImageId;
    private String mTitle;
    private String mPrice;
    private ArticlePaper mPaper;

    CalendarPaper(int imageId, String title, String price, ArticlePaper paper) {
        mImageId = imageId;
        mTitle = title;
        mPrice = price;
        mPaper = paper;
    }

    @NotInMain
    public static List<CalendarPaper> getValidValues(ViewContext ctx, CalendarFormat format) {
        UIController ui = UIController.getInstance(ctx.getContext());
        ViewPaperResourceProviderCalendar vpr = new ViewPaperResourceProviderCalendar();

        //Map of paper -> price per item for the chosen category
        Map<ArticlePaper, Integer> mapPaper;
        // The assistant info pairs the format's own category with the general calendar category;
        // the resource provider reads the paper map from the format category.
        InfoAssistent infoAssistent = new InfoAssistent(format.getArticleCategory(), ArticleCategory.Calendar);
        try {
            mapPaper = vpr.getMapPapers(ctx.getArticleProvider(), infoAssistent);
        } catch (EntityNotFoundException | RuntimeException e) {
            Log.e(ViewPaper.class.getSimpleName(), "Could not find papers!", e);
            return new ArrayList<>();
        }

        List<AbsUISAssistent.AssistentItem> papers = ViewPaper.getPapers(mapPaper, ui, ctx.getArticleProvider(), infoAssistent, vpr);
        List<CalendarPaper> values = new ArrayList<>();
        for (AbsUISAssistent.AssistentItem paper : papers) {
            // Each item's id is turned back into an ArticlePaper. The try above does not cover
            // this loop, so an exception from the image or string lookup reaches the caller.
            values.add(new CalendarPaper(vpr.getImageResourceForPaper(ArticlePaper.fromWdyId(paper.getId())),
                    ctx.getContext().getString(vpr.getStringForPaper(ArticlePaper.fromWdyId(paper.getId()))),
                    Formatter.formatMoneyOf(ctx.getContext(), paper.getMoney(), Asterisks.LEVEL_ONE, false), ArticlePaper.fromWdyId(paper.getId())));
        }
        return values;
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

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        CalendarPaper other = (CalendarPaper) obj;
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
        // A standard 31-multiplier hash over the same three fields that equals compares, so equal
        // objects get equal hashes; a null string counts as 0.
        int result = mTitle == null ? 0 : mTitle.hashCode();
        result = 31 * result + (mPrice == null ? 0 : mPrice.hashCode());
        result = 31 * result + getImageId();
        return result;
    }

    public ArticlePaper getPaper() {
        return mPaper;
    }
}
