package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.photobook;

import de.brilaro.cewe.applib.core.ui.Asterisks;
import de.brilaro.cewe.applib.core.ui.Formatter;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.assistent.AbsUISAssistent;
import de.brilaro.cewe.applib.core.ui.task.assistent.model.InfoAssistent;
import de.brilaro.cewe.cewefotowelt.R;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ViewContext;
import de.brilaro.cewe.resources.ArticleCover;
import de.brilaro.core.log.Log;

import java.util.ArrayList;
import java.util.List;

import std.annotations.NotInMain;

/**
 * A cover of a photo book format and paper: the article that the three make, with its price.
 */
public class BookCover {
    private final ArticleCover mCover;
    private final int mArticleId;
    private final String mTitle;
    private final String mPrice;

    BookCover(ArticleCover cover, int articleId, String title, String price) {
        mCover = cover;
        mArticleId = articleId;
        mTitle = title;
        mPrice = price;
    }

    @NotInMain
    public static List<BookCover> getValidValues(ViewContext viewContext, BookFormat format, BookPaper paper) {
        InfoAssistent info = new InfoAssistent(format.getArticleCategory(), format.getMetaGroup());
        info.setPaper(paper.getArticlePaper());
        ViewCoverResourceProviderPhotobook provider = new ViewCoverResourceProviderPhotobook();
        List<BookCover> covers = new ArrayList<>();
        for (AbsUISAssistent.AssistentItem item : provider.getCovers(UIController.getInstance(viewContext.getContext()), viewContext.getArticleProvider(), info)) {
            ArticleCover cover = ArticleCover.fromString(item.getId());
            info.setCover(cover);
            try {
                covers.add(new BookCover(cover, provider.findArticleId(viewContext.getArticleProvider(), info),
                        viewContext.getContext().getString(provider.getStringForCover(cover)),
                        Formatter.formatMoneyOf(viewContext.getContext(), item.getMoney(), Asterisks.LEVEL_ONE, false)));
            } catch (IllegalStateException e) {
                Log.d(BookCover.class, e.getMessage());
            }
        }
        return covers;
    }

    public int getImageRes() {
        switch (mCover) {
            case Hard:
                return R.drawable.prod_fb_cover_hard;
            case Soft:
                return R.drawable.prod_fb_cover_soft;
            default:
                return R.drawable.prod_fb_cover_booklet;
        }
    }

    public String getTitle() {
        return mTitle;
    }

    public String getPrice() {
        return mPrice;
    }

    public int getArticleId() {
        return mArticleId;
    }

    public ArticleCover getArticleCover() {
        return mCover;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BookCover && ((BookCover) o).mArticleId == mArticleId;
    }

    @Override
    public int hashCode() {
        return mArticleId;
    }
}
