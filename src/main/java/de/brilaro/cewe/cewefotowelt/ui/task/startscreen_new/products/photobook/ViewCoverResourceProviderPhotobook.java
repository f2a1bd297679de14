package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.photobook;

import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.assistent.AbsUISAssistent;
import de.brilaro.cewe.applib.core.ui.task.assistent.model.InfoAssistent;
import de.brilaro.cewe.cewefotowelt.R;
import de.brilaro.cewe.resources.ArticleCover;
import de.brilaro.cewe.resources.ArticleProvider;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.core.log.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The covers of photo books.
 */
public class ViewCoverResourceProviderPhotobook {

    /**
     * The covers of the info's format and paper as assistant items (id: the cover's constant
     * name, ArticleCover.fromString), each priced with its article, cheapest first.
     */
    public List<AbsUISAssistent.AssistentItem> getCovers(UIController ui, ArticleProvider articleProvider, InfoAssistent info) {
        List<AbsUISAssistent.AssistentItem> covers = new ArrayList<>();
        try {
            Map<ArticleCover, Integer> map = info.getPaper() == null
                    ? articleProvider.getCovers(info.getCategory())
                    : articleProvider.getCovers(info.getCategory(), info.getPaper());
            for (Map.Entry<ArticleCover, Integer> entry : map.entrySet()) {
                try {
                    covers.add(new AbsUISAssistent.AssistentItem(entry.getKey().name(), articleProvider.getArticleBasePrice(entry.getValue())));
                } catch (EntityNotFoundException e) {
                    Log.d(getClass(), "no price for cover " + entry.getKey());
                }
            }
        } catch (EntityNotFoundException e) {
            Log.e(getClass(), "no covers for " + info.getCategory(), e);
        }
        covers.sort((a, b) -> Long.compare(a.getMoney().longValue(), b.getMoney().longValue()));
        return covers;
    }

    /**
     * The name of the cover (a string resource).
     */
    public int getStringForCover(ArticleCover cover) {
        switch (cover) {
            case Hard:
                return R.string.photobook_cover_hard;
            case Soft:
                return R.string.photobook_cover_soft;
            default:
                return R.string.photobook_cover_booklet;
        }
    }

    /**
     * The article of the info's format, paper and cover.
     */
    public int findArticleId(ArticleProvider articleProvider, InfoAssistent info) {
        try {
            return articleProvider.getArticle(info.getCategory(), info.getCover(), info.getPaper()).getId();
        } catch (EntityNotFoundException e) {
            throw new IllegalStateException("no article for " + info.getCategory() + "/" + info.getCover() + "/" + info.getPaper(), e);
        }
    }
}
