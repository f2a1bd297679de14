package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.photobook;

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
 * The papers of photo books.
 */
public class ViewPaperResourceProviderPhotobook implements IViewPaperResourceProvider {

    /**
     * The papers of the book format (the info's category), each with its cheapest article; with
     * a cover set on the info, only the papers of that cover.
     */
    @Override
    public Map<ArticlePaper, Integer> getMapPapers(ArticleProvider articleProvider, InfoAssistent assistent) throws EntityNotFoundException {
        if (assistent.getCover() != null) {
            return articleProvider.getPapers(assistent.getCategory(), assistent.getCover());
        }
        return articleProvider.getCheapestPapers(assistent.getCategory());
    }

    /**
     * The assistant configuration orders no photo book papers; they are shown cheapest first.
     */
    @Override
    public List<Item> getItems(UIController ui) {
        return Collections.emptyList();
    }

    @Override
    public int getStringForPaper(ArticlePaper paper) {
        switch (paper) {
            case BookPrintMatt:
                return R.string.as_paper_print;
            case BookPrintGlossy:
                return R.string.as_paper_print_glossy;
            case BookPhotopaperMatt:
                return R.string.as_paper_photopaper;
            case BookPhotopaperGlossy:
                return R.string.as_paper_photopaper_glossy;
            case BookPrintPremiumMatt:
                return R.string.as_paper_print_premium;
            default:
                return R.string.as_paper_default;
        }
    }

    @Override
    public int getImageResourceForPaper(ArticlePaper paper) {
        switch (paper) {
            case BookPrintMatt:
                return R.drawable.prod_kal_paper_digi_matt_01;
            case BookPrintGlossy:
            case BookPrintPremiumMatt:
                return R.drawable.prod_kal_paper_digi_glanz_01;
            default:
                return R.drawable.prod_kal_paper_fp_glanz_01;
        }
    }
}
