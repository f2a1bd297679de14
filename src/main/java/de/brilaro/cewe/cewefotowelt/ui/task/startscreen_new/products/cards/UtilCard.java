package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.cards;

import android.content.Context;

import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.cewefotowelt.ui.task.util.DesignCategory;
import de.brilaro.cewe.cewefotowelt.ui.task.util.UtilDesignCategories;
import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.cewe.resources.module.CWMResources;
import de.brilaro.core.concurrent.Forked;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import std.Result;
import std.annotations.NotInMain;
import std.datasource.DSErr;

/**
 * The greeting cards' design categories (the designs the card editor offers).
 */
public class UtilCard {
    private static final Logger LOG = LoggerFactory.getLogger(UtilCard.class);

    /**
     * Loads the design categories of every card article in the background, so they are cached
     * (for 7 days, UtilDesignCategories) when the user opens a card.
     */
    public static void prefetchDesignCategories(Context context) {
        UIController controller = UIController.getInstance(context);
        Forked.fork(() -> {
            try {
                loadDesignCategories(controller);
            } catch (InterruptedException e) {
                LOG.info("prefetching the card design categories interrupted");
            }
        });
    }

    /**
     * The number of card articles whose design categories were loaded.
     */
    @NotInMain
    static int loadDesignCategories(UIController controller) throws InterruptedException {
        List<Integer> cards = controller.getCEWE().getModule(CWMResources.class).getFactory().getArticleProvider()
                .getArticles(ArticleCategory.GreetingCard);
        int loaded = 0;
        for (Integer id : cards) {
            Result<List<DesignCategory>, DSErr> result = UtilDesignCategories.getDesignCategories(controller, id);
            if (result.isOk()) {
                loaded++;
                LOG.debug("card {}: {} design categories", id, result.get().size());
            } else {
                LOG.warn("card {}: design categories not available: {}", id, result.getErr());
            }
        }
        return loaded;
    }
}
