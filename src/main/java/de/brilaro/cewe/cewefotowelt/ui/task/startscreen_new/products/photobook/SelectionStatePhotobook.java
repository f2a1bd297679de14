package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.photobook;

import android.view.View;

import de.brilaro.cewe.applib.core.ui.model.PriceDisclaimer;
import de.brilaro.cewe.applib.core.ui.task.pricelist_new.PriceListCategories;
import de.brilaro.cewe.cewefotowelt.R;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.DisclaimerConfig;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ISelectionState;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ViewContext;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.Product;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.ViewFull_Products;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.AbsViewSelStateTile;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.IParentScrollController;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.ViewSelStateChoicePage;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.ViewSelStateFullChoicePage;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.ViewTileArticle;
import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.core.concurrent.Forked;
import de.brilaro.core.lang.Objects;

import java.util.ArrayList;
import java.util.List;

/**
 * The photo book choice: format, then paper, then cover; the cover's tile opens the photo book
 * assistant (ViewTile_BookCover).
 */
public class SelectionStatePhotobook implements ISelectionState {

    enum ChoiceLevel {
        CHOOSE_FORMAT,
        CHOOSE_PAPER,
        CHOOSE_COVER
    }

    private ChoiceLevel mChoiceLevel = ChoiceLevel.CHOOSE_FORMAT;
    private BookFormat mFormat;
    private BookPaper mPaper;
    private BookCover mCover;

    public SelectionStatePhotobook() {
    }

    private SelectionStatePhotobook(ChoiceLevel level, BookFormat format, BookPaper paper, BookCover cover) {
        mChoiceLevel = level;
        mFormat = format;
        mPaper = paper;
        mCover = cover;
    }

    public BookFormat getFormat() {
        return mFormat;
    }

    public BookPaper getPaper() {
        return mPaper;
    }

    public BookCover getCover() {
        return mCover;
    }

    @Override
    public Product getProduct() {
        return Product.PHOTOBOOK;
    }

    @Override
    public String getActionBarTitle(ViewContext viewContext) {
        switch (mChoiceLevel) {
            case CHOOSE_PAPER:
                return viewContext.getContext().getString(R.string.as_timeline_paper);
            case CHOOSE_COVER:
                return viewContext.getContext().getString(R.string.as_timeline_cover);
            default:
                return viewContext.getContext().getString(R.string.nav_formats);
        }
    }

    @Override
    public String getPageTitle(ViewContext viewContext) {
        switch (mChoiceLevel) {
            case CHOOSE_PAPER:
                return mFormat.getTitle(viewContext.getContext());
            case CHOOSE_COVER:
                return mPaper.getTitle();
            default:
                return getProduct().getTitle(viewContext);
        }
    }

    @Override
    public View createTileView(ViewContext viewContext, ViewSelStateChoicePage.ListenerSwitchToNextState listener) {
        switch (mChoiceLevel) {
            case CHOOSE_PAPER:
                return new ViewTile_BookPaper(viewContext, this, listener);
            case CHOOSE_COVER:
                return new ViewTile_BookCover(viewContext, this, listener);
            default:
                return new ViewTile_BookFormat(viewContext, this, listener);
        }
    }

    @Override
    public View createChoiceView(ViewContext viewContext) {
        return new ViewSelStateChoicePage(viewContext, this);
    }

    @Override
    public View createTeaser(ViewContext viewContext, IParentScrollController scroller) {
        return null;
    }

    @Override
    public View createFullView(ViewContext viewContext) {
        if (mChoiceLevel == ChoiceLevel.CHOOSE_FORMAT) {
            return new ViewFull_Products(viewContext, this);
        }
        return new ViewSelStateFullChoicePage(viewContext, this);
    }

    @Override
    public View createFooter(ViewContext viewContext) {
        return null;
    }

    @Override
    public ISelectionState prevChoice() {
        switch (mChoiceLevel) {
            case CHOOSE_COVER:
                return new SelectionStatePhotobook(ChoiceLevel.CHOOSE_PAPER, mFormat, mPaper, null);
            case CHOOSE_PAPER:
                return new SelectionStatePhotobook(ChoiceLevel.CHOOSE_FORMAT, mFormat, null, null);
            default:
                return null;
        }
    }

    @Override
    public ISelectionState nextChoice() {
        switch (mChoiceLevel) {
            case CHOOSE_FORMAT:
                return new SelectionStatePhotobook(ChoiceLevel.CHOOSE_PAPER, mFormat, null, null);
            case CHOOSE_PAPER:
                return new SelectionStatePhotobook(ChoiceLevel.CHOOSE_COVER, mFormat, mPaper, null);
            default:
                return null;
        }
    }

    @Override
    public DisclaimerConfig getDisclaimerConfig(ViewContext viewContext) {
        return new DisclaimerConfig(PriceDisclaimer.DisclaimerType.NORMAL,
                mFormat == null ? ArticleCategory.Photobook : mFormat.getArticleCategory(), PriceListCategories.allCategories());
    }

    @Override
    public SelectionStatePhotobook clone() {
        return new SelectionStatePhotobook(mChoiceLevel, mFormat, mPaper, mCover);
    }

    @Override
    public List<ISelectionState> getChoices(ViewContext viewContext) {
        List<ISelectionState> choices = new ArrayList<>();
        switch (mChoiceLevel) {
            case CHOOSE_FORMAT:
                for (BookFormat format : BookFormat.getValidValues(viewContext)) {
                    choices.add(new SelectionStatePhotobook(mChoiceLevel, format, null, null));
                }
                break;
            case CHOOSE_PAPER:
                for (BookPaper paper : BookPaper.getValidValues(viewContext, mFormat)) {
                    choices.add(new SelectionStatePhotobook(mChoiceLevel, mFormat, paper, null));
                }
                break;
            case CHOOSE_COVER:
                for (BookCover cover : BookCover.getValidValues(viewContext, mFormat, mPaper)) {
                    choices.add(new SelectionStatePhotobook(mChoiceLevel, mFormat, mPaper, cover));
                }
                break;
        }
        return choices;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof SelectionStatePhotobook)) {
            return false;
        }
        SelectionStatePhotobook other = (SelectionStatePhotobook) o;
        return mChoiceLevel == other.mChoiceLevel && Objects.equals(mFormat, other.mFormat)
                && Objects.equals(mPaper, other.mPaper) && Objects.equals(mCover, other.mCover);
    }

    /**
     * The tile of a book format with its lowest price.
     */
    static class ViewTile_BookFormat extends AbsViewSelStateTile<SelectionStatePhotobook> {
        ViewTile_BookFormat(ViewContext viewContext, SelectionStatePhotobook state, ViewSelStateChoicePage.ListenerSwitchToNextState listener) {
            super(viewContext, state, listener);
        }

        @Override
        protected View initContent() {
            BookFormat format = getState().getFormat();
            ViewTileArticle tile = new ViewTileArticle(getContext());
            tile.setImage(format.getImageRes());
            tile.setTitle(format.getTitle(getContext()));
            Forked.fork(() -> tile.setPrice(format.getPrice(getViewContext())));
            return tile;
        }
    }

    /**
     * The tile of a paper with the price of its cheapest book.
     */
    static class ViewTile_BookPaper extends AbsViewSelStateTile<SelectionStatePhotobook> {
        ViewTile_BookPaper(ViewContext viewContext, SelectionStatePhotobook state, ViewSelStateChoicePage.ListenerSwitchToNextState listener) {
            super(viewContext, state, listener);
        }

        @Override
        protected View initContent() {
            BookPaper paper = getState().getPaper();
            ViewTileArticle tile = new ViewTileArticle(getContext());
            tile.setImage(paper.getImageId());
            tile.setTitle(paper.getTitle());
            tile.setPrice(paper.getPrice());
            return tile;
        }
    }
}
