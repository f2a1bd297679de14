package de.brilaro.cewe.cewefotowelt.ui.task.pricelist_new;

import de.brilaro.android.core.ui.lifecycle.SwitchingException;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.pricelist_new.AbsUIS_PriceList;
import de.brilaro.cewe.applib.core.ui.task.pricelist_new.IPriceListSpecifics;
import de.brilaro.cewe.applib.core.ui.task.pricelist_new.IViewCreator;
import de.brilaro.cewe.applib.core.ui.task.pricelist_new.PriceListCategories;
import de.brilaro.cewe.applib.core.ui.task.pricelist_new.ViewCreatorPricelist;
import de.brilaro.cewe.applib.print.ui.task.pricelist_new.view_creator.ViewCreatorPhotos;
import de.brilaro.cewe.cewefotowelt.ui.task.pricelist_new.view_creator.ViewCreatorCalendar;
import de.brilaro.cewe.cewefotowelt.ui.task.pricelist_new.view_creator.ViewCreatorPhotobook;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.cewe.resources.ArticleProvider;

import java.util.List;

/**
 * The app's price list: photo books, calendars and photos have their own steps.
 */
public class UIS_PriceList extends AbsUIS_PriceList {

    private static final IPriceListSpecifics SPECIFICS = new IPriceListSpecifics() {
        @Override
        public boolean isViewCreatorAvailable(PriceListCategories category) {
            return category == PriceListCategories.PHOTOBOOK || category == PriceListCategories.CALENDAR || category == PriceListCategories.PHOTOS;
        }

        @Override
        public IViewCreator getViewCreatorForCategory(PriceListCategories category, UIController controller, IStringProviderPriceList stringProvider,
                                                      ArticleProvider articleProvider, ViewCreatorPricelist genericCreator) {
            switch (category) {
                case PHOTOBOOK:
                    return new ViewCreatorPhotobook(controller, stringProvider, articleProvider, genericCreator);
                case CALENDAR:
                    return new ViewCreatorCalendar(controller, stringProvider, articleProvider, genericCreator);
                case PHOTOS:
                    return new ViewCreatorPhotos(controller, stringProvider, articleProvider, genericCreator);
                default:
                    throw new IllegalArgumentException("no price list steps for " + category);
            }
        }
    };

    public UIS_PriceList(UIController controller, String source, List<PriceListCategories> categories, ArticleCategory startArticleCategory, CWProject project)
            throws SwitchingException {
        super(controller, source, categories, startArticleCategory, project);
    }

    @Override
    protected IPriceListSpecifics getPriceListSpecifics() {
        return SPECIFICS;
    }
}
