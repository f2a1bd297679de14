package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.more;

import android.view.View;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ViewContext;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.AbsViewSelStateTile;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.ViewSelStateChoicePage;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.ViewTileArticle;
import de.brilaro.core.concurrent.Forked;

/**
 * The tile of one "more" entry: image, title, subtitle and its action text. A tap runs its
 * action (store or web page), which is looked up in the background.
 */
public class ViewTile_More extends AbsViewSelStateTile<SelectionStateMore> {

    public ViewTile_More(ViewContext viewContext, SelectionStateMore state, ViewSelStateChoicePage.ListenerSwitchToNextState listener) {
        super(viewContext, state, listener);
    }

    @Override
    protected View initContent() {
        More more = getState().getMore();
        ViewTileArticle tile = new ViewTileArticle(getContext());
        if (more != null) {
            tile.setImage(more.getImageRes());
            tile.setTitle(more.getTitle());
            tile.setSubtitle(more.getSubtitle());
            tile.setPrice(more.getActionText());
        }
        return tile;
    }

    @Override
    public void switchToNextChoice() {
        super.switchToNextChoice();
        More more = getState().getMore();
        if (more == null) {
            return;
        }
        Forked.fork(() -> {
            try {
                Runnable action = more.getAction();
                if (action != null) {
                    main.run(action);
                }
            } catch (InterruptedException ignored) {
                // the tile left the screen
            }
        });
    }
}
