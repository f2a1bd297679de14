package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.calendar;

import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.assistent.AbsUISAssistent;
import de.brilaro.cewe.applib.core.ui.task.assistent.model.InfoAssistent;
import de.brilaro.cewe.resources.ArticlePaper;
import de.brilaro.cewe.resources.ArticleProvider;
import de.brilaro.cewe.resources.Item;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.core.i18n.Money;
import de.brilaro.core.log.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The paper choice of a product: one assistant item per paper, priced with its cheapest article.
 */
public class ViewPaper {

    /**
     * The papers of the map (paper to its cheapest article) as assistant items with the article's
     * price, in the view order of the assistant configuration; papers it does not order follow,
     * the cheapest first. Papers whose article has no price are left out.
     */
    public static List<AbsUISAssistent.AssistentItem> getPapers(Map<ArticlePaper, Integer> mapPaper, UIController ui,
                                                                ArticleProvider articleProvider, InfoAssistent infoAssistent,
                                                                IViewPaperResourceProvider resourceProvider) {
        Map<String, Integer> viewOrder = new HashMap<>();
        try {
            List<Item> items = resourceProvider.getItems(ui);
            if (items != null) {
                for (Item item : items) {
                    if (item.getViewOrder() != null) {
                        viewOrder.put(item.getId(), item.getViewOrder());
                    }
                }
            }
        } catch (Exception e) {
            Log.d(ViewPaper.class, "no paper order configured for " + infoAssistent.getCategory());
        }

        List<AbsUISAssistent.AssistentItem> papers = new ArrayList<>();
        for (Map.Entry<ArticlePaper, Integer> entry : mapPaper.entrySet()) {
            try {
                Money price = articleProvider.getArticleBasePrice(entry.getValue());
                papers.add(new AbsUISAssistent.AssistentItem(entry.getKey().getWdyId(), price));
            } catch (EntityNotFoundException e) {
                Log.d(ViewPaper.class, "no price for paper " + entry.getKey() + " (article " + entry.getValue() + ")");
            }
        }
        papers.sort((a, b) -> {
            Integer oa = viewOrder.get(a.getId());
            Integer ob = viewOrder.get(b.getId());
            if (oa != null && ob != null) {
                return oa - ob;
            }
            if (oa != null || ob != null) {
                return oa != null ? -1 : 1;
            }
            return Long.compare(a.getMoney().longValue(), b.getMoney().longValue());
        });
        return papers;
    }
}
