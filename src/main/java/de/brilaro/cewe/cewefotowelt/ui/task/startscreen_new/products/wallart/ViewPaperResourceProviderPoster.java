package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.wallart;

import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.assistent.model.InfoAssistent;
import de.brilaro.cewe.cewefotowelt.R;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.calendar.IViewPaperResourceProvider;
import de.brilaro.cewe.resources.ArticlePaper;
import de.brilaro.cewe.resources.ArticleProvider;
import de.brilaro.cewe.resources.Item;
import de.brilaro.cewe.xtci.EntityNotFoundException;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The papers of posters (premium glossy, matt, pearl, silk, fine art).
 */
public class ViewPaperResourceProviderPoster implements IViewPaperResourceProvider {

    @Override
    public Map<ArticlePaper, Integer> getMapPapers(ArticleProvider articleProvider, InfoAssistent assistent) throws EntityNotFoundException {
        Map<ArticlePaper, Integer> mapPaper = articleProvider.getCheapestPapers(assistent.getCategory());
        if (mapPaper.isEmpty()) {
            throw new RuntimeException("There are no Papers for " + assistent.getCategory());
        }
        return mapPaper;
    }

    /**
     * The assistant configuration orders no poster papers; they are shown cheapest first.
     */
    @Override
    public List<Item> getItems(UIController ui) {
        return Collections.emptyList();
    }

    @Override
    public int getStringForPaper(ArticlePaper paper) {
        switch (paper) {
            case PPremiumGlossy:
                return R.string.paper_premium_glossy;
            case PPremiumMatt:
                return R.string.paper_premium_matt;
            case PPremiumPerlmut:
                return R.string.paper_premium_perlmut;
            case PSilkRaster:
                return R.string.paper_silk_raster;
            case PFineArtMatt:
                return R.string.paper_fine_art_matt;
            default:
                return R.string.as_paper_default;
        }
    }

    @Override
    public int getImageResourceForPaper(ArticlePaper paper) {
        return paper == ArticlePaper.PPremiumMatt || paper == ArticlePaper.PFineArtMatt
                ? R.drawable.prod_kal_paper_digi_matt_01 : R.drawable.prod_kal_paper_fp_glanz_01;
    }
}
