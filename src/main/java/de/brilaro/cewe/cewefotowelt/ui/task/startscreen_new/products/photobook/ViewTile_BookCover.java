/*
 * Builds the start-screen tile for the chosen photobook cover and leads from it to the next step.
 * initContent creates a ViewTileArticle and fills it in two forked jobs: one sets image and title,
 * the other looks up the article's page range for the subtitle and sets the price.
 * switchToNextChoice moves on to the next selection step. When the selection state has no further
 * choice, it opens the photobook title assistant, which receives an InfoAssistent built from the
 * state's format, paper and cover.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.photobook;

import android.view.View;

import de.brilaro.cewe.applib.core.ui.task.assistent.model.InfoAssistent;
import de.brilaro.cewe.cewefotowelt.R;
import de.brilaro.cewe.cewefotowelt.ui.UIController;
import de.brilaro.cewe.cewefotowelt.ui.task.assistent.photobook.UIS_AssistentTitlePB;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ViewContext;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.AbsViewSelStateTile;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.ViewSelStateChoicePage;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.ViewTileArticle;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.cewe.xtci.model.Article;
import de.brilaro.core.concurrent.Forked;

import std.annotations.NotInMain;

public class ViewTile_BookCover extends AbsViewSelStateTile<SelectionStatePhotobook> {

    public ViewTile_BookCover(ViewContext viewContext, SelectionStatePhotobook selectionState, ViewSelStateChoicePage.ListenerSwitchToNextState listener) {
        super(viewContext, selectionState, listener);
    }

    @Override
    public View initContent() {
        BookCover cover = getState().getCover();

        final ViewTileArticle v = new ViewTileArticle(getContext());

        // getSubtitlePages is marked @NotInMain, so the article lookup happens inside a forked job
        // rather than directly in initContent; the view itself is returned at the end without its
        // text being set here.
        Forked.fork(() -> {
            v.setImage(cover.getImageRes());
            v.setTitle(cover.getTitle());
        });

        // Subtitle and price are set together in this second job; when the article cannot be found
        // the subtitle passed on is null.
        Forked.fork(() -> {
            String subtitle = getSubtitlePages(cover);
            String price = cover.getPrice();

            v.setSubtitle(subtitle);
            v.setPrice(price);
        });

        return v;
    }

    @NotInMain
    private String getSubtitlePages(BookCover cover) {
        try {
            Article article = getViewContext().getArticleProvider().getArticleById(cover.getArticleId());
            int minPages = article.getMinPages();
            int maxPages = article.getMaxPages();
            // The range is inserted as an HTML dash entity, e.g. min 26 and max 150 give
            // "26&ndash;150".
            return getContext().getResources().getString(R.string.as_tooltip_number_page, String.format("%d&ndash;%d", minPages, maxPages));
        } catch (EntityNotFoundException e) {
            // A missing article gives a null subtitle instead of letting EntityNotFoundException
            // leave the method.
            return null;
        }
    }


    @Override
    public void switchToNextChoice() {
        // A null nextChoice() marks the last step, so the flow leaves the tile chain and goes to
        // the assistant.
        if (getState().nextChoice() == null) {
            goToAssistant();
        } else {
            super.switchToNextChoice();
        }
    }

    /**
     * Switches to the photobook title assistant.
     */
    public void goToAssistant() {
        final UIController ui = (UIController) UIController.getInstance(getViewContext().getContext());
        // getSettings is called inside the supplier, so the state is read when the UI controller
        // runs the supplier, not when goToAssistant is called.
        ui.setGoingForward(() -> {
            return new UIS_AssistentTitlePB(ui, getSettings());
        });
    }

    /**
     * Assumes format, paper and cover have all been chosen; a null one throws a
     * NullPointerException here.
     */
    private InfoAssistent getSettings() {
        SelectionStatePhotobook state = getState();
        InfoAssistent infoAssistent = new InfoAssistent(state.getFormat().getArticleCategory(), state.getFormat().getMetaGroup());
        infoAssistent.setPaper(state.getPaper().getArticlePaper());
        infoAssistent.setCover(state.getCover().getArticleCover());
        infoAssistent.setIdArticle(state.getCover().getArticleId());
        return infoAssistent;
    }
}
