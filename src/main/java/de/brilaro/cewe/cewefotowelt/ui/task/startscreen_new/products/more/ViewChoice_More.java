package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.more;

import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ViewContext;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.ViewSelStateChoicePage;

/**
 * The "more" page: the tiles of the entries that are configured and offered by the server.
 */
public class ViewChoice_More extends ViewSelStateChoicePage {
    public ViewChoice_More(ViewContext viewContext, SelectionStateMore state) {
        super(viewContext, state);
    }
}
