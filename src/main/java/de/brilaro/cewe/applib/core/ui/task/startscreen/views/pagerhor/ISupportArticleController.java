package de.brilaro.cewe.applib.core.ui.task.startscreen.views.pagerhor;

import de.brilaro.cewe.applib.core.ui.task.startscreen.model.PageType;
import de.brilaro.cewe.applib.core.ui.task.startscreen.views.ICeweScreen;
import de.brilaro.cewe.applib.core.ui.task.startscreen.views.pagerver.AdapterScreen;

/**
 * Builds the vertical pages of one start-screen page type.
 */
public interface ISupportArticleController {
    AdapterScreen createScreen(PageType pageType, ICeweScreen screen);
}
