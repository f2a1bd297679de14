package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.photos;

import android.view.View;

import de.brilaro.cewe.applib.core.ui.model.PriceDisclaimer;
import de.brilaro.cewe.applib.core.ui.task.assistent.model.InfoAssistent;
import de.brilaro.cewe.applib.core.ui.task.pricelist_new.PriceListCategories;
import de.brilaro.cewe.cewefotowelt.R;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.DisclaimerConfig;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ISelectionState;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ViewContext;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.Product;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.ViewFull_Products;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.instantprint.ViewFull_FindFilial;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.wallart.ViewPaperResourceProviderPoster;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.wallart.WallDecoSelection;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.AbsViewSelStateTile;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.IParentScrollController;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.ViewSelStateChoicePage;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.ViewSelStateFullChoicePage;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.ViewTileArticle;
import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.cewe.resources.ArticlePaper;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.core.concurrent.Forked;
import de.brilaro.core.lang.Objects;
import de.brilaro.core.log.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Photos: the formats (prints, creative prints, panoramas, instant prints). Prints and creative
 * prints go on to their photo selection or editor, panoramas to their paper choice, instant
 * prints to the store finder.
 */
public class SelectionStatePhotos implements ISelectionState {

    enum ChoiceLevel {
        CHOOSE_FORMAT,
        CHOOSE_PAPER,
        FIND_FILIAL
    }

    private ChoiceLevel mChoiceLevel = ChoiceLevel.CHOOSE_FORMAT;
    private PhotoFormat mFormat;
    private PhotoPaper mPaper;
    private boolean mIsProductOnFirstStartscreenPage;

    /**
     * listFragmentKey names the product shown on the start page itself; going back from its
     * second level then leads to the start page.
     */
    public SelectionStatePhotos(String listFragmentKey) {
        Product product = Product.fromName(listFragmentKey);
        mIsProductOnFirstStartscreenPage = product != null && product.equals(getProduct());
    }

    private SelectionStatePhotos(ChoiceLevel level, PhotoFormat format, PhotoPaper paper, boolean onFirstPage) {
        mChoiceLevel = level;
        mFormat = format;
        mPaper = paper;
        mIsProductOnFirstStartscreenPage = onFirstPage;
    }

    public PhotoFormat getFormat() {
        return mFormat;
    }

    public PhotoPaper getPaper() {
        return mPaper;
    }

    @Override
    public Product getProduct() {
        return Product.PHOTO;
    }

    @Override
    public String getActionBarTitle(ViewContext viewContext) {
        switch (mChoiceLevel) {
            case CHOOSE_PAPER:
                return viewContext.getContext().getString(R.string.as_timeline_paper);
            case FIND_FILIAL:
                return viewContext.getContext().getString(R.string.st_tile_photos_instant_btn_search);
            default:
                return viewContext.getContext().getString(R.string.nav_formats);
        }
    }

    @Override
    public String getPageTitle(ViewContext viewContext) {
        return mChoiceLevel == ChoiceLevel.CHOOSE_FORMAT ? getProduct().getTitle(viewContext) : mFormat.getTitle();
    }

    @Override
    public View createTileView(ViewContext viewContext, ViewSelStateChoicePage.ListenerSwitchToNextState listener) {
        if (mChoiceLevel == ChoiceLevel.CHOOSE_PAPER) {
            return new ViewTile_PhotoPaper(viewContext, this, listener);
        }
        return new ViewTile_PhotoFormat(viewContext, this, listener);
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
        switch (mChoiceLevel) {
            case CHOOSE_PAPER:
                return new ViewSelStateFullChoicePage(viewContext, this);
            case FIND_FILIAL:
                return new ViewFull_FindFilial(viewContext, this);
            default:
                return new ViewFull_Products(viewContext, this);
        }
    }

    @Override
    public View createFooter(ViewContext viewContext) {
        return null;
    }

    @Override
    public ISelectionState prevChoice() {
        if (mChoiceLevel == ChoiceLevel.CHOOSE_FORMAT || mIsProductOnFirstStartscreenPage) {
            return null;
        }
        return new SelectionStatePhotos(ChoiceLevel.CHOOSE_FORMAT, mFormat, null, mIsProductOnFirstStartscreenPage);
    }

    @Override
    public ISelectionState nextChoice() {
        if (mChoiceLevel != ChoiceLevel.CHOOSE_FORMAT || mFormat == null) {
            return null;
        }
        switch (mFormat.getConfig()) {
            case PANORAMAS:
                return new SelectionStatePhotos(ChoiceLevel.CHOOSE_PAPER, mFormat, null, mIsProductOnFirstStartscreenPage);
            case INSTANT_PRINT:
                return new SelectionStatePhotos(ChoiceLevel.FIND_FILIAL, mFormat, null, mIsProductOnFirstStartscreenPage);
            default:
                return null;
        }
    }

    @Override
    public DisclaimerConfig getDisclaimerConfig(ViewContext viewContext) {
        return new DisclaimerConfig(PriceDisclaimer.DisclaimerType.NORMAL,
                mFormat == null || mFormat.getArticleCategory() == null ? ArticleCategory.Photoprint : mFormat.getArticleCategory(),
                PriceListCategories.allCategories());
    }

    @Override
    public SelectionStatePhotos clone() {
        return new SelectionStatePhotos(mChoiceLevel, mFormat, mPaper, mIsProductOnFirstStartscreenPage);
    }

    @Override
    public List<ISelectionState> getChoices(ViewContext viewContext) {
        List<ISelectionState> choices = new ArrayList<>();
        if (mChoiceLevel == ChoiceLevel.CHOOSE_FORMAT) {
            for (PhotoFormat format : PhotoFormat.getValidValues(viewContext)) {
                choices.add(new SelectionStatePhotos(mChoiceLevel, format, null, mIsProductOnFirstStartscreenPage));
            }
        } else if (mChoiceLevel == ChoiceLevel.CHOOSE_PAPER) {
            for (PhotoPaper paper : PhotoPaper.getValidValues(viewContext, mFormat)) {
                choices.add(new SelectionStatePhotos(mChoiceLevel, mFormat, paper, mIsProductOnFirstStartscreenPage));
            }
        }
        return choices;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof SelectionStatePhotos)) {
            return false;
        }
        SelectionStatePhotos other = (SelectionStatePhotos) o;
        return mChoiceLevel == other.mChoiceLevel && Objects.equals(mFormat, other.mFormat) && Objects.equals(mPaper, other.mPaper)
                && mIsProductOnFirstStartscreenPage == other.mIsProductOnFirstStartscreenPage;
    }

    /**
     * The tile of a photo format. Prints and creative prints open their photo selection or
     * editor; instant prints have an info button.
     */
    static class ViewTile_PhotoFormat extends AbsViewSelStateTile<SelectionStatePhotos> {
        ViewTile_PhotoFormat(ViewContext viewContext, SelectionStatePhotos state, ViewSelStateChoicePage.ListenerSwitchToNextState listener) {
            super(viewContext, state, listener);
        }

        @Override
        protected View initContent() {
            PhotoFormat format = getState().getFormat();
            ViewTileArticle tile = new ViewTileArticle(getContext());
            tile.setImage(format.getImageRes());
            tile.setTitle(format.getTitle());
            tile.setSubtitle(format.getSubtitle());
            if (format.getConfig() == PhotoFormat.Config.INSTANT_PRINT) {
                tile.setInfoAction(this::showProductInfo);
            }
            Forked.fork(() -> tile.setPrice(format.getPrice()));
            return tile;
        }

        private void showProductInfo() {
            ViewProductInfo_InstantPrint info = new ViewProductInfo_InstantPrint(getContext());
            Forked.fork(() -> {
                try {
                    info.setState(getViewContext(), getState());
                    info.showAsDialog(getViewContext());
                } catch (InterruptedException ignored) {
                    // the screen went away
                }
            });
        }

        @Override
        public void switchToNextChoice() {
            super.switchToNextChoice();
            if (getState().nextChoice() == null) {
                UtilPhoto.goToEditor(getContext(), getState().getFormat().getArticleCategory(), null);
            }
        }
    }

    /**
     * The tile of a panorama paper; a tap opens the poster editor with the paper's article.
     */
    static class ViewTile_PhotoPaper extends AbsViewSelStateTile<SelectionStatePhotos> {
        ViewTile_PhotoPaper(ViewContext viewContext, SelectionStatePhotos state, ViewSelStateChoicePage.ListenerSwitchToNextState listener) {
            super(viewContext, state, listener);
        }

        @Override
        protected View initContent() {
            PhotoPaper paper = getState().getPaper();
            ViewTileArticle tile = new ViewTileArticle(getContext());
            tile.setImage(paper.getImageId());
            tile.setTitle(paper.getTitle());
            tile.setPrice(paper.getPrice());
            return tile;
        }

        @Override
        public void switchToNextChoice() {
            super.switchToNextChoice();
            PhotoFormat format = getState().getFormat();
            ArticlePaper paper = getState().getPaper().getArticlePaper();
            Forked.fork(() -> {
                try {
                    Map<ArticlePaper, Integer> articles = new ViewPaperResourceProviderPoster().getMapPapers(getViewContext().getArticleProvider(),
                            new InfoAssistent(format.getArticleCategory(), ArticleCategory.Poster));
                    Integer articleId = articles.get(paper);
                    if (articleId != null) {
                        UtilPhoto.goToEditor(getContext(), format.getArticleCategory(), new WallDecoSelection(articleId));
                    }
                } catch (EntityNotFoundException | RuntimeException e) {
                    Log.e(ViewTile_PhotoPaper.class, "no article for paper " + paper, e);
                }
            });
        }
    }
}
