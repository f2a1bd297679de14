/*
 * Supplies calendar-specific paper data to the paper selection: the cheapest price per paper for a
 * category, the paper items from the decoded assistant configuration, and the string and image
 * resource for each paper. CalendarPaper.getValidValues calls getMapPapers first and then runs the
 * two resource lookups for each resulting paper.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.calendar;

import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.assistent.model.InfoAssistent;
import de.brilaro.cewe.cewefotowelt.R;
import de.brilaro.cewe.resources.ArticlePaper;
import de.brilaro.cewe.resources.ArticleProvider;
import de.brilaro.cewe.resources.Item;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.core.lang.NotYetImplementedException;

import java.util.List;
import java.util.Map;

public class ViewPaperResourceProviderCalendar implements IViewPaperResourceProvider {

    @Override
    public Map<ArticlePaper, Integer> getMapPapers(ArticleProvider articleProvider, InfoAssistent assistent) throws EntityNotFoundException {
        // Map values are the cheapest price for each paper in the assistant's category.
        Map<ArticlePaper, Integer> mapPaper = articleProvider.getCheapestPapers(assistent.getCategory());
        // An empty map becomes a RuntimeException, which CalendarPaper catches and turns into an
        // empty list.
        if (mapPaper.size() == 0) {
            throw new RuntimeException("There are no Papers for " + assistent.getCategory());
        }
        return mapPaper;
    }

    @Override
    public List<Item> getItems(UIController ui) throws Exception {
        // Reads the paper items from the photo calendar section of the decoded assistant
        // configuration; any failure passes on as the declared Exception.
        return ui.decodeMPSAssistentConfiguration().getPhotoCalendar().getPaper().getItems();
    }

    @Override
    public int getStringForPaper(ArticlePaper paper) {
        if (paper == ArticlePaper.BookPrintMatt) {
            return R.string.as_paper_print;
        } else if (paper == ArticlePaper.BookPrintGlossy) {
            return R.string.as_paper_print_glossy;
        } else if (paper == ArticlePaper.BookPhotopaperMatt) {
            return R.string.as_paper_photopaper;
        } else if (paper == ArticlePaper.BookPhotopaperGlossy || paper == ArticlePaper.CalendarPhotopaperGlossy) {
            return R.string.as_paper_photopaper_glossy;
        } else if (paper == ArticlePaper.BookPrintPremiumMatt) {
            return R.string.as_paper_print_premium;
        } else {
            return R.string.as_paper_default;
        }
    }

    @Override
    public int getImageResourceForPaper(ArticlePaper paper) {
        // Only BookPrintMatt, BookPrintGlossy and CalendarPhotopaperGlossy have images here; every
        // other paper throws NotYetImplementedException.
        if (paper == ArticlePaper.BookPrintMatt) {
            return R.drawable.prod_kal_paper_digi_matt_01;
        } else if (paper == ArticlePaper.BookPrintGlossy) {
            return R.drawable.prod_kal_paper_digi_glanz_01;
        } else if (paper == ArticlePaper.CalendarPhotopaperGlossy) {
            return R.drawable.prod_kal_paper_fp_glanz_01;
        } else {
            throw new NotYetImplementedException();
        }
    }

}
