/*
 * Shows one calendar format as a selectable tile. Image, title, subtitle and the info action are
 * set in one forked task, and the price in a separate one. Tapping info fills a
 * ViewProductInfoCalendarFormat in a forked task and shows it as a dialog. Advent calendar formats
 * get no info action here.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.calendar;

import android.view.View;

import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ViewContext;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.AbsViewSelStateTile;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.ViewSelStateChoicePage;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.ViewTileArticle;
import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.core.concurrent.Forked;

/**
 * Tile used to show a calendar format
 */
public class ViewTile_CalendarFormat extends AbsViewSelStateTile<SelectionStateCalendar>
{
    public ViewTile_CalendarFormat(ViewContext vc,
                                   SelectionStateCalendar formatSelectionState,
                                   ViewSelStateChoicePage.ListenerSwitchToNextState listenerSwitchToNextState)
    {
        super(vc, formatSelectionState, listenerSwitchToNextState);
    }

    @Override
    public View initContent()
    {
        ViewContext vc = getViewContext();

        final CalendarFormat format = getState().getFormat();
        final ViewTileArticle viewTile = new ViewTileArticle(getContext());

        Forked.fork(() -> {
            viewTile.setImage(format.getImageRes());
            viewTile.setTitle(format.getTitle(vc));
            viewTile.setSubtitle(format.getSubtitle(vc));

            // Formats of the AdventCalendar category get no info action; for those,
            // ViewTile_AdventCalendarType opens ViewProductInfo_AdvCalendarFormat instead.
            if (format.getArticleCategory() != ArticleCategory.AdventCalendar)
            {
                viewTile.setInfoAction(this::showProductInfo);
            }
        });

        // Price lookup runs separately so a slow price does not delay title and image.
        Forked.fork(() -> {
            String price = format.getPrice(vc);
            viewTile.setPrice(price);
        });

        return viewTile;
    }

    public void showProductInfo()
    {
        // The view is created on the calling thread, and only the data loading and dialog display
        // run in the forked task.
        ViewProductInfoCalendarFormat pitView = new ViewProductInfoCalendarFormat(getContext());
        Forked.fork(() -> {
            try
            {
            pitView.setCalendarFormat(getViewContext(), getState().getFormat());
            pitView.showAsDialog(getViewContext());
            } catch (InterruptedException e)
            {
                // cancelled, forget about product info title
            }
        });
    }


}
