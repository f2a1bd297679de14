package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.photobook;

import de.brilaro.cewe.applib.core.ui.Asterisks;
import de.brilaro.cewe.applib.core.ui.Formatter;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.assistent.AbsUISAssistent;
import de.brilaro.cewe.applib.core.ui.task.assistent.model.InfoAssistent;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ViewContext;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.calendar.ViewPaper;
import de.brilaro.cewe.resources.ArticlePaper;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.core.log.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import std.annotations.NotInMain;

/**
 * A paper of a photo book format with the price of its cheapest article.
 */
public class BookPaper {
    private final int mImageId;
    private final String mTitle;
    private final String mPrice;
    private final ArticlePaper mArticlePaper;

    BookPaper(int imageId, String title, String price, ArticlePaper articlePaper) {
        mImageId = imageId;
        mTitle = title;
        mPrice = price;
        mArticlePaper = articlePaper;
    }

    @NotInMain
    public static List<BookPaper> getValidValues(ViewContext viewContext, BookFormat format) {
        ViewPaperResourceProviderPhotobook provider = new ViewPaperResourceProviderPhotobook();
        InfoAssistent info = new InfoAssistent(format.getArticleCategory(), format.getMetaGroup());
        Map<ArticlePaper, Integer> map;
        try {
            map = provider.getMapPapers(viewContext.getArticleProvider(), info);
        } catch (EntityNotFoundException | RuntimeException e) {
            Log.e(ViewPaper.class.getSimpleName(), "Could not find papers!", e);
            return new ArrayList<>();
        }
        List<BookPaper> papers = new ArrayList<>();
        for (AbsUISAssistent.AssistentItem item : ViewPaper.getPapers(map, UIController.getInstance(viewContext.getContext()),
                viewContext.getArticleProvider(), info, provider)) {
            ArticlePaper paper = ArticlePaper.fromWdyId(item.getId());
            papers.add(new BookPaper(provider.getImageResourceForPaper(paper), viewContext.getContext().getString(provider.getStringForPaper(paper)),
                    Formatter.formatMoneyOf(viewContext.getContext(), item.getMoney(), Asterisks.LEVEL_ONE, false), paper));
        }
        return papers;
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

    public ArticlePaper getArticlePaper() {
        return mArticlePaper;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BookPaper && ((BookPaper) o).mArticlePaper == mArticlePaper;
    }

    @Override
    public int hashCode() {
        return mArticlePaper.hashCode();
    }
}
