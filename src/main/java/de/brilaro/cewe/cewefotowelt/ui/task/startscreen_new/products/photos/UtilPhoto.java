/*
 * Static helpers that start photo product flows from the start screen. goToEditor dispatches by
 * article category. Photo prints get a new print project opened in photo selection, while creative
 * prints and panoramas get empty projects through UtilProject.goToEditor.
 * goToInstantPrintPhotoselection creates a print project, saves the chosen store with it and opens
 * photo selection. getStoreLocation reads that store back from a project, and getPrices loads the
 * store printer's price list in the background.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.photos;

import android.content.Context;
import android.support.annotation.Nullable;

import de.brilaro.cewe.applib.core.modules.CWMAnalytics;
import de.brilaro.cewe.applib.core.modules.CWMCustomization;
import de.brilaro.cewe.applib.print.ui.task.a_selectprints.UIS_Photoselection;
import de.brilaro.cewe.applib.print.ui.task.b_listprints.AbsUIS_PrintList;
import de.brilaro.cewe.cewefotowelt.ui.UIController;
import de.brilaro.cewe.cewefotowelt.ui.task.photodesk.UIS_DFMPrintList;
import de.brilaro.cewe.cewefotowelt.ui.task.photodesk.UIS_XTCIPrintList;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.wallart.WallDecoSelection;
import de.brilaro.cewe.cewefotowelt.ui.task.util.UtilProject;
import de.brilaro.cewe.poster.CWProjectPoster;
import de.brilaro.cewe.printcreative.CWProjectPrintCreative;
import de.brilaro.cewe.prints.CWProjectAbstractPrints;
import de.brilaro.cewe.prints.CWProjectOMSPrints;
import de.brilaro.cewe.prints.CWProjectXTCIPrints;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.project.CWProjectIndex;
import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.resources.module.CWMResources;
import de.brilaro.cewe.wdyppm.v1.UtilWDYPPM;
import de.brilaro.cewe.xtci.XTCIException;
import de.brilaro.cewe.xtci.XTCIService;
import de.brilaro.cewe.xtci.model.PricelistResponse;
import de.brilaro.cewe.xtci.model.PrinterCondition;
import de.brilaro.cewe.xtci.model.StoreLocation;
import de.brilaro.projectmanager.meta.DTProjectStatus;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.LoggerFactory;

import std.None;
import std.Result;
import std.concurrent.Exec;
import std.concurrent.Task;
import std.datasource.DSErr;
import std.datasource.DataSource;

public class UtilPhoto {

    /**
     * Opens the editor for the given article category.
     */
    public static void goToEditor(Context context, ArticleCategory articleCategory, @Nullable WallDecoSelection decoSelection) {
        // Any category other than the three cases below passes through without action.
        switch (articleCategory) {
            case Photoprint:
                goToPhotodesk(context);
                break;
            case PrintCreative:
                UtilProject.goToEditor(CWProjectPrintCreative.class, context, "clicking on CREATIVE",
                        (prj, title) -> {
                            prj.initEmpty(title);
                        });
                break;
            case PosterPanorama:
                UtilProject.goToEditor(CWProjectPoster.class, context, "clicking on PANORAMA",
                        (prj, title) -> {
                            // Only this case reads decoSelection, so callers must pass a non-null
                            // one for PosterPanorama; the read happens when the lambda runs.
                            prj.initEmpty(decoSelection.getArticleId(), title, UtilWDYPPM.Orientation.DEFAULT);
                        });
                break;
        }
    }

    private static void goToPhotodesk(Context context) {
        final UIController ui = (UIController) UIController.getInstance(context);
        // Project creation runs inside the supplier given to setGoingForward, so it happens when
        // the UI controller invokes it. The create result is unwrapped with get().
        ui.setGoingForward(() -> {
            CWProjectAbstractPrints p = (CWProjectAbstractPrints) ui.getWorkspace().create(CWProjectXTCIPrints.class, "Test", DTProjectStatus.ProjectStatus.Normal).get();
            CWResources resources = ui.getCEWE().getModule(CWMResources.class).getFactory();
            CWMAnalytics analytics = ui.getCEWE().getModule(CWMAnalytics.class);
            // An analytics event is recorded for the new project before the selection screen is
            // built.
            analytics.getAnalytics().eventCreateProject(resources, p);

            Class goingForward = AbsUIS_PrintList.class;

            CWMCustomization customization = ui.getCEWE().getModule(CWMCustomization.class);
            // The two customization flags are passed to getStandardFormat to pick the default
            // print format for the selection screen.
            boolean kruidvat = customization.isCustKruidvat();
            boolean hartlauer = customization.isCustHartlauer();

            return new UIS_Photoselection<>(ui, "coming from ScreenPhotos", goingForward, p, UIS_XTCIPrintList.getStandardFormat(resources.getArticleProvider(), kruidvat, hartlauer));
        });
    }

    /**
     * Goes directly into the instant print photo selection.
     */
    public static void goToInstantPrintPhotoselection(Context context, StoreLocation pickupDetailsForAsission) {
        final UIController ui = (UIController) UIController.getInstance(context);
        ui.setGoingForward(() -> {
            // Unlike goToPhotodesk, this creates an OMS prints project and initializes it before
            // saving.
            CWProjectAbstractPrints p = (CWProjectAbstractPrints) ui.getWorkspace().create(CWProjectOMSPrints.class, "Test", DTProjectStatus.ProjectStatus.Normal).get();
            CWMAnalytics analytics = ui.getCEWE().getModule(CWMAnalytics.class);
            CWResources resources = ui.getCEWE().getModule(CWMResources.class).getFactory();
            analytics.getAnalytics().eventCreateProject(resources, p);

            try {
                p.initEmpty("Test", new ArrayList<>(), null);

                // persist the chosen store together with the project
                Result<None, DSErr> result = p.save(CWProject.SafeKind.Auto, t -> CWProjectIndex.writeStoreLocation(t, pickupDetailsForAsission));
                // A save error is turned into an exception. Like any failure from initEmpty or
                // save, it is rethrown from the supplier as a RuntimeException.
                if (result.hasErr()) {
                    throw result.getErr().asException();
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }

            Class goingForward = AbsUIS_PrintList.class;

            return new UIS_Photoselection<>(ui, "coming from ScreenPhotos", goingForward, p, UIS_DFMPrintList.getStandardFormat());
        });
    }


    @Nullable
    public static StoreLocation getStoreLocation(CWProject prj) {
        // Reads with the Best isolation level. On error it logs a warning and returns null, so
        // callers cannot tell a failed read from an absent location.
        Result<StoreLocation, DSErr> result = prj.getData().execute(DataSource.IsolationLevel.Best, CWProjectIndex::readStoreLocation);
        if (result.isOk()){
            return result.get();
        }
        LoggerFactory.getLogger(UtilPhoto.class).warn("failed to read store location: ", result.getErr().asException());
        return null;
    }

    /**
     * Loads the price list for the on-site printer of the given store in background.
     * @param loc the store location
     * @param service the service to query
     * @return a task delivering the price list, empty if the store has no printer conditions
     */
    public static Task<PricelistResponse> getPrices(StoreLocation loc, XTCIService service) {
        // The lookup runs on a background executor. An XTCI failure comes back as Result.err
        // instead of being thrown.
        return Task.create(Exec.inBackground(), ()-> {
            // A missing customer id, printer or condition list gives an empty PricelistResponse,
            // not an error.
            if (loc.getCustomerId() == null || loc.getOnSitePrinter() == null || loc.getOnSitePrinter().getConditions() == null){
                return Result.ok(new PricelistResponse());
            }

            List<Integer> ids = new ArrayList<>();

            // One article id is collected per printer condition, in condition order, with
            // duplicates kept.
            for(PrinterCondition c : loc.getOnSitePrinter().getConditions()){
                ids.add(c.getArtId());
            }
            try {
                // A missing key account id is sent as -1.
                return Result.ok(service.getPricelistForStore(ids, loc.getCustomerId().getValue(), loc.getKeyaccId() == null ? -1 : loc.getKeyaccId().getValue()));
            } catch (XTCIException e) {
                return Result.err(DSErr.auto(e));
            }
        });
    }
}
