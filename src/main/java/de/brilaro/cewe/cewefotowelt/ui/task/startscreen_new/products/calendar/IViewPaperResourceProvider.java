package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.calendar;

import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.assistent.model.InfoAssistent;
import de.brilaro.cewe.resources.ArticlePaper;
import de.brilaro.cewe.resources.ArticleProvider;
import de.brilaro.cewe.resources.Item;
import de.brilaro.cewe.xtci.EntityNotFoundException;

import java.util.List;
import java.util.Map;

/**
 * The papers of a product kind: which papers its articles offer (each with its cheapest article),
 * their order from the assistant configuration, and their names and images.
 */
public interface IViewPaperResourceProvider {
    Map<ArticlePaper, Integer> getMapPapers(ArticleProvider articleProvider, InfoAssistent assistent) throws EntityNotFoundException;

    List<Item> getItems(UIController ui) throws Exception;

    int getStringForPaper(ArticlePaper paper);

    int getImageResourceForPaper(ArticlePaper paper);
}
