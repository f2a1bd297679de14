package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products;

import android.view.View;

import de.brilaro.android.core.ui.lifecycle.UIStates;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.model.PriceDisclaimer;
import de.brilaro.cewe.applib.core.ui.model.UtilProductInfo;
import de.brilaro.cewe.applib.core.ui.task.ProjectSpecifics;
import de.brilaro.cewe.applib.core.ui.task.pricelist_new.PriceListCategories;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.DisclaimerConfig;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ISelectionState;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ViewContext;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.AbsViewSelStateTile;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.IParentScrollController;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.ViewSelStateChoicePage;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.ViewTileArticle;
import de.brilaro.cewe.applib.core.modules.moduriparse.ModUriAdditionalProjectContent;
import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.core.concurrent.Forked;

import java.util.ArrayList;
import java.util.List;

/**
 * A product chosen by its article: the product's page lists the articles of its categories, and
 * an article's tile starts a new project of it (ProjectSpecifics.switchToUIS by article id).
 */
public abstract class AbsSelectionStateArticles implements ISelectionState {
    private final Integer mArticleId;

    protected AbsSelectionStateArticles(Integer articleId) {
        mArticleId = articleId;
    }

    /**
     * The article of a choice; null for the product itself.
     */
    public Integer getArticleId() {
        return mArticleId;
    }

    protected abstract List<ArticleCategory> getCategories();

    protected abstract AbsSelectionStateArticles withArticle(Integer articleId);

    @Override
    public String getActionBarTitle(ViewContext viewContext) {
        return getProduct().getTitle(viewContext);
    }

    @Override
    public String getPageTitle(ViewContext viewContext) {
        return getProduct().getTitle(viewContext);
    }

    @Override
    public View createTileView(ViewContext viewContext, ViewSelStateChoicePage.ListenerSwitchToNextState listener) {
        if (mArticleId == null) {
            return new ViewTile_Product(viewContext, this, listener);
        }
        return new ViewTile_Article(viewContext, this, listener);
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
        return new ViewFull_Products(viewContext, this);
    }

    @Override
    public View createFooter(ViewContext viewContext) {
        return null;
    }

    @Override
    public ISelectionState prevChoice() {
        return null;
    }

    @Override
    public ISelectionState nextChoice() {
        return null;
    }

    @Override
    public DisclaimerConfig getDisclaimerConfig(ViewContext viewContext) {
        return new DisclaimerConfig(PriceDisclaimer.DisclaimerType.NORMAL, getCategories().get(0), PriceListCategories.allCategories());
    }

    @Override
    public AbsSelectionStateArticles clone() {
        return withArticle(mArticleId);
    }

    @Override
    public List<ISelectionState> getChoices(ViewContext viewContext) {
        List<Integer> ids = new ArrayList<>();
        for (ArticleCategory category : getCategories()) {
            for (Integer id : viewContext.getArticleProvider().getArticles(category)) {
                if (!ids.contains(id)) {
                    ids.add(id);
                }
            }
        }
        List<ISelectionState> choices = new ArrayList<>();
        for (Integer id : ids) {
            choices.add(withArticle(id));
        }
        return choices;
    }

    @Override
    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && java.util.Objects.equals(((AbsSelectionStateArticles) o).mArticleId, mArticleId);
    }

    @Override
    public int hashCode() {
        return getClass().hashCode() * 31 + (mArticleId == null ? 0 : mArticleId);
    }

    /**
     * The tile of an article: its name and price; a tap starts a project of it.
     */
    static class ViewTile_Article extends AbsViewSelStateTile<AbsSelectionStateArticles> {
        ViewTile_Article(ViewContext viewContext, AbsSelectionStateArticles state, ViewSelStateChoicePage.ListenerSwitchToNextState listener) {
            super(viewContext, state, listener);
        }

        @Override
        protected View initContent() {
            int id = getState().getArticleId();
            ViewTileArticle tile = new ViewTileArticle(getContext());
            tile.setImage(getState().getProduct().getImageRes());
            Forked.fork(() -> {
                try {
                    tile.setTitle(getViewContext().getArticleProvider().getArticleById(id).getEditorName());
                } catch (EntityNotFoundException e) {
                    tile.setTitle(getState().getProduct().getTileTitle(getViewContext()));
                }
                tile.setPrice(UtilProductInfo.getPrice(id, false, getContext(), getViewContext().getArticleProvider(), true));
            });
            return tile;
        }

        @Override
        public void switchToNextChoice() {
            super.switchToNextChoice();
            UIController controller = UIController.getInstance(getContext());
            ProjectSpecifics.switchToUIS(UIStates.UIDirection.Forward, controller, "start screen: article " + getState().getArticleId(),
                    getState().getArticleId(), false, (ModUriAdditionalProjectContent) null);
        }
    }
}
