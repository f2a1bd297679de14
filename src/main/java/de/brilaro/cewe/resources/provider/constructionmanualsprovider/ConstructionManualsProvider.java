package de.brilaro.cewe.resources.provider.constructionmanualsprovider;

import com.brilaro.wdg.Scalar;
import de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition.adventcalendar.ConstructionManualAdventCalendar;
import de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition.book.ConstructionManualPhotobook;
import de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition.calendar.ConstructionManualCalendar;
import de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition.card.ConstructionManualCard;
import de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition.directpostcard.ConstructionManualDirectPostcard;
import de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition.mobilecase.ConstructionManualMobileCase;
import de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition.photoscreen.ConstructionManualPhotoscreen;
import de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition.poster.ConstructionManualPoster;
import de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition.print.ConstructionManualPrint;
import de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition.printcreative.ConstructionManualPrintCreative;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.core.graphics.Density;

/**
 * The construction manual (production definition) of an article, per product kind, read from the
 * resource set; and the densities an article is printed and checked with.
 */
public interface ConstructionManualsProvider {

    ConstructionManualDirectPostcard getConstructionManualDirectPostcard(final int articleId) throws EntityNotFoundException;

    ConstructionManualPrint getConstructionManualPrint(final int articleId) throws EntityNotFoundException;

    Density getProductionResolution(final int articleId) throws EntityNotFoundException;

    Scalar<Scalar.UnitDensity> getProductionDensity(final int articleId) throws EntityNotFoundException;

    Scalar<Scalar.UnitDensity> getYellowDensity(final int articleId) throws EntityNotFoundException;

    Scalar<Scalar.UnitDensity> getGreenDensity(final int articleId) throws EntityNotFoundException;

    ConstructionManualCalendar getConstructionManualCalendar(final int articleId) throws EntityNotFoundException;

    ConstructionManualPhotobook getConstructionManualPhotobook(final int articleId) throws EntityNotFoundException;

    ConstructionManualMobileCase getConstructionManualMobileCase(final int articleId) throws EntityNotFoundException;

    ConstructionManualPoster getConstructionManualPoster(final int articleId) throws EntityNotFoundException;

    ConstructionManualAdventCalendar getConstructionManualAdventCalendar(int articleId) throws EntityNotFoundException;

    ConstructionManualPrintCreative getConstructionManualsPrintCreative(int articleId) throws EntityNotFoundException;

    ConstructionManualPhotoscreen getConstructionManualsPhotoscreen(int articleId) throws EntityNotFoundException;

    ConstructionManualCard getConstructionManualCard(int articleId) throws EntityNotFoundException;

}
