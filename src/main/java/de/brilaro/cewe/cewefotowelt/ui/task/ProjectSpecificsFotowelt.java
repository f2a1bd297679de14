/*
 * Picks the per-product screen, artwork drawer, preview engine, issue dialog or dependency
 * download for a project, an editor class or an article id. The product type comes from
 * CWProject.getProjectModelKind() strings such as "cwbook" or "PHOTO_DESK_OMS", from Class
 * identity, or from instanceof checks. Each dispatcher throws UnsupportedOperationException for a
 * type it does not list. Screen changes all go through UIStates.setGoing, with a lambda that
 * builds the target state, so no state object is made until that lambda runs. The article-id entry
 * point creates and initialises a new workspace project, sends an analytics event and then hands
 * the project to the same editor states used elsewhere, and the class keeps no fields of its own.
 */
package de.brilaro.cewe.cewefotowelt.ui.task;

import android.content.Context;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;

import com.brilaro.wdg.IGraphics;

import de.brilaro.android.core.ui.lifecycle.UIStates;
import de.brilaro.cewe.adventcalendar.AdventCalendarEditor;
import de.brilaro.cewe.adventcalendar.CWProjectAdventCalendar;
import de.brilaro.cewe.adventcalendar.ProjectDocumentAdventCalendar;
import de.brilaro.cewe.applib.calendar.ui.task.editor.UIS_EditorAdventCalendar;
import de.brilaro.cewe.applib.calendar.ui.task.editor.UIS_EditorCalendar;
import de.brilaro.cewe.applib.calendar.ui.task.editor.UtilCalenderDependencies;
import de.brilaro.cewe.applib.calendar.ui.task.editor.enginetasks.render.ArtworkDrawerAdventCalendar;
import de.brilaro.cewe.applib.calendar.ui.task.editor.enginetasks.render.PPE_CeweAdventCalendar;
import de.brilaro.cewe.applib.calendar.ui.task.prjcheck.ProjectCheckDialogCalendar;
import de.brilaro.cewe.applib.card.ui.task.editor.UIS_EditorCard;
import de.brilaro.cewe.applib.card.ui.task.editor.engines.ArtworkDrawerCard;
import de.brilaro.cewe.applib.card.ui.task.editor.util.Utils;
import de.brilaro.cewe.applib.card.ui.task.prjcheck.ProjectCheckDialogCard;
import de.brilaro.cewe.applib.core.dlc.UtilDependencies;
import de.brilaro.cewe.applib.core.modules.CWMAnalytics;
import de.brilaro.cewe.applib.core.modules.CWMCustomization;
import de.brilaro.cewe.applib.core.modules.CWMSetup;
import de.brilaro.cewe.applib.core.modules.moduriparse.ModUriAdditionalProjectContent;
import de.brilaro.cewe.applib.core.ui.task.ProjectSpecifics;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.AreaHelper;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.PPE_Cewe;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.PRE_Cewe;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.renderelements.ImageController;
import de.brilaro.cewe.applib.core.ui.task.fulfillment.UIS_Fulfillment;
import de.brilaro.cewe.applib.core.ui.task.my_account.UIS_MyAccount;
import de.brilaro.cewe.applib.core.ui.task.ordersuccess.UIS_OrderSuccess;
import de.brilaro.cewe.applib.core.ui.task.pricelist_new.PriceListCategories;
import de.brilaro.cewe.applib.core.ui.task.prjcheck.ProjectCheckDialogPPM;
import de.brilaro.cewe.applib.core.ui.task.shoppingcart.generic.UIS_ShoppingcartGeneric;
import de.brilaro.cewe.applib.postcard.ui.task.editor.UIS_EditorPostcard;
import de.brilaro.cewe.applib.postcard.ui.task.editor.enginetasks.render.PPE_CewePostcard;
import de.brilaro.cewe.applib.print.ui.task.a_selectprints.UIS_Photoselection;
import de.brilaro.cewe.applib.print.ui.task.b_listprints.AbsUIS_PrintList;
import de.brilaro.cewe.applib.print.ui.task.editor.enginetasks.render.PPE_CewePrint;
import de.brilaro.cewe.applib.print.ui.task.prjcheck.ProjectCheckDialogPrints;
import de.brilaro.cewe.book.BookEditor;
import de.brilaro.cewe.book.CWProjectBook;
import de.brilaro.cewe.book.ProjectDocumentBook;
import de.brilaro.cewe.book.render.ArtworkDrawerPhotobook;
import de.brilaro.cewe.calendar.CWProjectCalendar;
import de.brilaro.cewe.calendar.CalendarEditor;
import de.brilaro.cewe.calendar.CalendariumSettings;
import de.brilaro.cewe.calendar.ProjectDocumentCalendar;
import de.brilaro.cewe.card.CWProjectCard;
import de.brilaro.cewe.card.ProjectDocumentCard;
import de.brilaro.cewe.cart.XTCIFulfillmentProcessor;
import de.brilaro.cewe.cewefotowelt.R;
import de.brilaro.cewe.cewefotowelt.modules.CWMWorkspace;
import de.brilaro.cewe.cewefotowelt.service.ServicePrefetchDLC;
import de.brilaro.cewe.cewefotowelt.service.ServiceStartScreenCategories;
import de.brilaro.cewe.cewefotowelt.ui.UIController;
import de.brilaro.cewe.cewefotowelt.ui.task.editor.UIS_EditorPhotobook;
import de.brilaro.cewe.cewefotowelt.ui.task.editor.UIS_EditorPhotoscreen;
import de.brilaro.cewe.cewefotowelt.ui.task.editor.UIS_EditorPoster;
import de.brilaro.cewe.cewefotowelt.ui.task.editor.UIS_EditorPrintCreative;
import de.brilaro.cewe.cewefotowelt.ui.task.editor.UIS_EditorWallDeco;
import de.brilaro.cewe.cewefotowelt.ui.task.editor.enginetasks.render.ArtworkDrawerWallDeco;
import de.brilaro.cewe.cewefotowelt.ui.task.editor.enginetasks.render.PPE_CeweCalendar;
import de.brilaro.cewe.cewefotowelt.ui.task.editor.enginetasks.render.PPE_CewePhotobook;
import de.brilaro.cewe.cewefotowelt.ui.task.editor.enginetasks.render.PPE_CewePhotoscreen;
import de.brilaro.cewe.cewefotowelt.ui.task.editor.enginetasks.render.PPE_CewePoster;
import de.brilaro.cewe.cewefotowelt.ui.task.editor.enginetasks.render.PPE_CewePrintCreative;
import de.brilaro.cewe.cewefotowelt.ui.task.editor.enginetasks.render.PPE_CeweWallDeco;
import de.brilaro.cewe.cewefotowelt.ui.task.photodesk.UIS_DFMPrintList;
import de.brilaro.cewe.cewefotowelt.ui.task.photodesk.UIS_XTCIPrintList;
import de.brilaro.cewe.cewefotowelt.ui.task.pricelist_new.UIS_PriceList;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.UIS_MainStart;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.debug.UIS_Development;
import de.brilaro.cewe.cewefotowelt.ui.task.util.UtilPhotobook;
import de.brilaro.cewe.photoscreen.CWProjectPhotoscreen;
import de.brilaro.cewe.photoscreen.PhotoscreenEditor;
import de.brilaro.cewe.photoscreen.ProjectDocumentPhotoscreen;
import de.brilaro.cewe.postcard.CWProjectPostcard;
import de.brilaro.cewe.postcard.PostcardEditor;
import de.brilaro.cewe.postcard.ProjectDocumentPostcard;
import de.brilaro.cewe.poster.CWProjectPoster;
import de.brilaro.cewe.poster.CWProjectWallDeco;
import de.brilaro.cewe.poster.PosterEditor;
import de.brilaro.cewe.poster.ProjectDocumentPoster;
import de.brilaro.cewe.poster.ProjectDocumentWallDeco;
import de.brilaro.cewe.poster.WallDecoEditor;
import de.brilaro.cewe.printcreative.CWProjectPrintCreative;
import de.brilaro.cewe.printcreative.PrintCreativeEditor;
import de.brilaro.cewe.printcreative.ProjectDocumentCreativePrint;
import de.brilaro.cewe.prints.CWProjectAbstractPrints;
import de.brilaro.cewe.prints.CWProjectOMSPrints;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.project.CWProjectPPM;
import de.brilaro.cewe.project.DTOrderInformation;
import de.brilaro.cewe.project.check.issues.base.Issue;
import de.brilaro.cewe.render.ArtworkDrawer;
import de.brilaro.cewe.render.IArtworkDrawer;
import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.cewe.resources.designstyle.StyleCalendar;
import de.brilaro.cewe.resources.designstyle.V2.model.DesignStyleV2;
import de.brilaro.cewe.resources.dlp.DLCManager;
import de.brilaro.cewe.resources.module.CWMResources;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.UtilWDYPPM;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.projectmanager.meta.DTProjectStatus;
import de.brilaro.shoppingcart.CartOrderpartsCalculations;
import de.brilaro.wdg.android.AndroidGraphics;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.LoggerFactory;

import std.Procedure;
import std.datasource.DataSourcePool;

/**
 * Stateless implementation of ProjectSpecifics.IProjectSpecifics bound to UIController. The kind
 * strings it compares must match what CWProject.getProjectModelKind() returns exactly, or callers
 * get UnsupportedOperationException.
 */
public class ProjectSpecificsFotowelt implements ProjectSpecifics.IProjectSpecifics<UIController> {


   /**
    * Opens the editor or print list for an existing project, choosing by its model kind string.
    * Postcards, books and calendars go through the sibling switchToUIS* methods so those
    * constructions live in one place. The two print-desk kinds cast the project to their print
    * types and receive neither initPreview nor views. The else-if chain uses String.equals, so an
    * unknown or differently cased kind ends in UnsupportedOperationException.
    */
   @Override
   public void switchToUIS(UIStates.UIDirection dir, UIController ctrl, String source,CWProject project, boolean initPreview, View... views) {
      // A null project is rejected here with a bare NullPointerException, before any branch can
      // request a state change.
      if (project == null) {
         throw new NullPointerException();
      }
      if (project.getProjectModelKind().equals("cwpostcard")) {
         // createNew is passed as false, so the postcard editor receives this existing project.
         switchToUISPostcard(dir, ctrl, source, project, initPreview, false,views);
      } else if (project.getProjectModelKind().equals("cwbook")) {
         // initPreview is handed on as switchToUISPhotobook's isEdit argument.
         switchToUISPhotobook(dir, ctrl, source, project, initPreview, views);
      } else if (project.getProjectModelKind().equals("cwcalendar")) {
         switchToUISCalendar(dir, ctrl, source, project, initPreview,views);
      } else if (project.getProjectModelKind().equals("cwposter")) {
         UIStates.setGoing(dir, ctrl, () -> new UIS_EditorPoster(ctrl, source, project, initPreview, views));
      } else if (project.getProjectModelKind().equals("cwwalldeco")) {
         UIStates.setGoing(dir, ctrl, () -> new UIS_EditorWallDeco(ctrl, source, project, initPreview, views));
      } else if (project.getProjectModelKind().equals("cwprintcreative")) {
         UIStates.setGoing(dir, ctrl, () -> new UIS_EditorPrintCreative(ctrl, source, project, initPreview, views));
      } else if (project.getProjectModelKind().equals("PHOTO_DESK_OMS")) {
         // A PHOTO_DESK_OMS project must be a CWProjectOMSPrints at runtime; any other type makes
         // this cast throw ClassCastException when the lambda runs.
         UIStates.setGoing(dir, ctrl, () -> new UIS_DFMPrintList(ctrl, (CWProjectOMSPrints)project, source));
      } else if(project.getProjectModelKind().equals("PHOTO_DESK_XTCI")){
         // The XTCI list accepts the broader CWProjectAbstractPrints type.
         UIStates.setGoing(dir, ctrl, () -> new UIS_XTCIPrintList(ctrl, (CWProjectAbstractPrints) project, source));
      }else if (project.getProjectModelKind().equals("cwphotoscreen")) {
         UIStates.setGoing(dir, ctrl, () -> new UIS_EditorPhotoscreen(ctrl, source, project, initPreview, views));
      } else if (project.getProjectModelKind().equals("cwcard")) {
         // Besides the project, the card editor gets a supplier that builds a
         // UIS_ShoppingcartGeneric on the same controller; when it is called is left to the
         // editor.
         UIStates.setGoing(dir, ctrl, () -> new UIS_EditorCard<>(ctrl, source, project,initPreview, () -> new UIS_ShoppingcartGeneric(ctrl),views));
      } else if (project.getProjectModelKind().equals("cwadventcalendar")) {
         UIStates.setGoing(dir, ctrl, () -> new UIS_EditorAdventCalendar<>(ctrl, source, project, initPreview,views));
      } else {
         throw new UnsupportedOperationException("Unsupported project type: " + project.getProjectModelKind());
      }
   }

   /**
    * Opens an editor chosen by its class with null as the project. Matching uses reference
    * equality on Class objects, so a subclass of a listed editor is not recognised and falls
    * through to UnsupportedOperationException. A null editor is rejected with
    * IllegalArgumentException before any comparison.
    */
   @Override
   public void switchToUIS(UIStates.UIDirection dir, UIController ctrl, String source, Class editor, boolean initPreview, View... views) {
      if (editor == null) {
         throw new IllegalArgumentException("editor may not be null");
      }
      // Calendars take the same switchToUISCalendar path as existing calendar projects, only with
      // a null project.
      if (editor == UIS_EditorCalendar.class) {
         switchToUISCalendar(dir, ctrl, source, null, initPreview, views);
      } else if (editor == UIS_EditorPoster.class) {
         UIStates.setGoing(dir, ctrl, () -> new UIS_EditorPoster(ctrl, source, null, initPreview, views));
      } else if (editor == UIS_EditorWallDeco.class) {
         UIStates.setGoing(dir, ctrl, () -> new UIS_EditorWallDeco(ctrl, source, null, initPreview, views));
      } else if (editor == UIS_EditorPrintCreative.class) {
         UIStates.setGoing(dir, ctrl, () -> new UIS_EditorPrintCreative(ctrl, source, null, initPreview, views));
      }else if(editor==UIS_XTCIPrintList.class){
         // Both print lists are built with a null print project and without initPreview or views.
         UIStates.setGoing(dir, ctrl, ()->new UIS_XTCIPrintList(ctrl,null,source));
      }else if(editor == UIS_DFMPrintList.class){
         UIStates.setGoing(dir, ctrl, () -> new UIS_DFMPrintList(ctrl,null,source));
      } else if (editor == UIS_EditorPostcard.class) {
         switchToUISPostcard(dir, ctrl, source, null, initPreview, false,new View[0]);
      } else if (editor == UIS_EditorAdventCalendar.class) {
         UIStates.setGoing(dir, ctrl, () -> new UIS_EditorAdventCalendar<>(ctrl, source, null, initPreview, views));
      } else if (editor == UIS_EditorPhotoscreen.class) {
         UIStates.setGoing(dir, ctrl, () -> new UIS_EditorPhotoscreen(ctrl, source, null, initPreview, views));
      } else if (editor == UIS_EditorPhotobook.class) {
         UIStates.setGoing(dir, ctrl, () -> new UIS_EditorPhotobook(ctrl, source, null, initPreview, views));
      } else if (editor == UIS_EditorCard.class) {
         UIStates.setGoing(dir, ctrl, () -> new UIS_EditorCard<>(ctrl, source, null, initPreview, () -> new UIS_ShoppingcartGeneric(ctrl), views));
      } else {
         throw new UnsupportedOperationException("Unsupported editor class: " + editor.getName());
      }
   }

   /**
    * Builds the drawer that renders a project's artwork, picking a helper by model kind. Advent
    * calendar, wall deco, book and card get their own drawer classes, which receive an editor or
    * model wrapping the project document. Calendar, print creative, photoscreen, poster and
    * postcard get a plain ArtworkDrawer built from the graphics context and resource factory
    * alone. The print-desk kinds are not listed and throw UnsupportedOperationException. groupId
    * reaches only the book and card drawers.
    */
   @Override
   public IArtworkDrawer createArtworkDrawer(UIController ctrl, IGraphics gc, CWProject project,GroupId groupId) {
      IArtworkDrawer drawer;
      // A null project, or a null kind string, throws NullPointerException here, since a switch on
      // a String dereferences it.
      switch (project.getProjectModelKind()) {
         case "cwadventcalendar":
            drawer = createAdventCalendarDrawer(ctrl, gc, project);
            break;
         case "cwcalendar":
            drawer = createCalendarDrawer(ctrl, gc, project);
            break;
         case "cwbook":
            drawer = createBookDrawer(ctrl, gc, project,groupId);
            break;
         case "cwprintcreative":
            drawer = createPrintCreativeDrawer(ctrl, gc, project);
            break;
         case "cwphotoscreen":
            drawer = createPhotoscreenDrawer(ctrl, gc, project);
            break;
         case "cwposter":
            drawer = createPosterDrawer(ctrl, gc, project);
            break;
         case "cwcard":
            drawer = createCardDrawer(ctrl, gc, project,groupId);
            break;
         case "cwpostcard":
            drawer = createPostcardDrawer(ctrl, gc, project);
            break;
         case "cwwalldeco":
            drawer = createWallDecoDrawer(ctrl, gc, project);
            break;
         default:
            throw new UnsupportedOperationException("Unsupported project type: " + project.getProjectModelKind());
      }
      // Every returned drawer gets TRANSPARENT clipping, because each switch branch either assigns
      // drawer or throws.
      drawer.setClippingMode(IArtworkDrawer.ClippingMode.TRANSPARENT);
      return drawer;
   }

   /**
    * Opens the project document through AdventCalendarEditor.edit and passes that editor to the
    * drawer. The cast expects the model to hold a ProjectDocumentAdventCalendar and to be present.
    */
   private IArtworkDrawer createAdventCalendarDrawer(UIController ctrl, IGraphics gc, CWProject project) {
      AdventCalendarEditor adventCalendarEditor = AdventCalendarEditor.edit(ctrl.getCEWE().getModule(CWMResources.class).getFactory(),
          (ProjectDocumentAdventCalendar)project.getModel().get());
      // Every drawer helper in this class passes the same 0.4f argument, so a change for one
      // product type means editing only its helper.
      return new ArtworkDrawerAdventCalendar(gc, ctrl.getCEWE().getModule(CWMResources.class).getFactory(), 0.4f,adventCalendarEditor);
   }

   /**
    * The wall deco document is wrapped in a WallDecoEditor taken from the same resource factory
    * that the drawer itself receives.
    */
   private IArtworkDrawer createWallDecoDrawer(UIController ctrl, IGraphics gc, CWProject project) {
      return new ArtworkDrawerWallDeco(gc,
          ctrl.getCEWE().getModule(CWMResources.class).getFactory(),
          0.4f, WallDecoEditor.edit(ctrl.getCEWE().getModule(CWMResources.class).getFactory(), (ProjectDocumentWallDeco)project.getModel().get()));
   }

   /**
    * Postcards share the generic ArtworkDrawer with posters, photoscreens, print creatives and
    * calendars.
    */
   private IArtworkDrawer createPostcardDrawer(UIController ctrl, IGraphics gc, CWProject project) {
      return new ArtworkDrawer(gc, ctrl.getCEWE().getModule(CWMResources.class).getFactory(),
          0.4f);
   }

   /**
    * The card drawer takes the document straight from CWProjectCard's model, with no editor, plus
    * the groupId. The cast requires the project to be a CWProjectCard.
    */
   private IArtworkDrawer createCardDrawer(UIController ctrl, IGraphics gc, CWProject project,GroupId groupId) {
      return new ArtworkDrawerCard(gc, ctrl.getCEWE().getModule(CWMResources.class).getFactory(),
          0.4f, ((CWProjectCard)project).getModel().get(),groupId);
   }

   private IArtworkDrawer createPosterDrawer(UIController ctrl, IGraphics gc, CWProject project) {
      return new ArtworkDrawer(gc, ctrl.getCEWE().getModule(CWMResources.class).getFactory(),
          0.4f);
   }

   private IArtworkDrawer createPhotoscreenDrawer(UIController ctrl, IGraphics gc, CWProject project) {
      return new ArtworkDrawer(gc, ctrl.getCEWE().getModule(CWMResources.class).getFactory(),
          0.4f);
   }

   private IArtworkDrawer createPrintCreativeDrawer(UIController ctrl, IGraphics gc, CWProject project) {
      return new ArtworkDrawer(gc, ctrl.getCEWE().getModule(CWMResources.class).getFactory(),
          0.4f);
   }

   /**
    * Book drawing needs a BookEditor built from both the document and the CWProjectBook itself.
    * The group id is applied after construction through setGroupId instead of through the
    * constructor.
    */
   private IArtworkDrawer createBookDrawer(UIController ctrl, IGraphics gc, CWProject project,GroupId groupId) {
      BookEditor bookEditor = BookEditor.edit(ctrl.getCEWE().getModule(CWMResources.class).getFactory(),
          (ProjectDocumentBook)project.getModel().get(), (CWProjectBook) project);
      ArtworkDrawerPhotobook artworkDrawerPhotobook = new ArtworkDrawerPhotobook(gc, ctrl.getCEWE().getModule(CWMResources.class).getFactory(),
          bookEditor, 0.4f);
      artworkDrawerPhotobook.setGroupId(groupId);
      return artworkDrawerPhotobook;
   }

   private IArtworkDrawer createCalendarDrawer(UIController ctrl, IGraphics gc, CWProject project) {
      return new ArtworkDrawer(gc, ctrl.getCEWE().getModule(CWMResources.class).getFactory(),
          0.4f);
   }

   /**
    * Returns the product preview engine for the current project, wrapped around a PRE_Cewe render
    * engine. When the caller supplies no engine, one is built here. Its ImageController reads from
    * the project's data source pool merged with the controller's global VFS pool, its AreaHelper
    * is derived from the project, and the project is set on it. Each kind then opens its document
    * with the matching editor and builds a PPE subclass around the engine. PHOTO_DESK_XTCI is
    * handled here although createArtworkDrawer rejects it. PHOTO_DESK_OMS and unknown kinds throw
    * UnsupportedOperationException.
    */
   @Override
   public PPE_Cewe createProductPreviewEngine(UIController uiController, PRE_Cewe previewEngine, CWProject currentProject) {

      if (previewEngine == null) {
         previewEngine = new PRE_Cewe(uiController, ImageController.create(AndroidGraphics.getInstance(),
             DataSourcePool.merge(currentProject.getDSPool(), uiController.getGlobalVFSPool())),
             AreaHelper.CreateWithProject(currentProject), null);
         // Only a newly built engine gets setProject. An engine passed in by the caller is used
         // unchanged, without setProject being called on it.
         previewEngine.setProject(currentProject);
      }

      // The null is only an initial value: every case assigns it and the default throws, so this
      // method never returns null.
      PPE_Cewe ppe_cewe = null;

      switch (currentProject.getProjectModelKind()) {

         // Print creative, poster, wall deco, photoscreen, book, calendar and advent calendar all
         // follow one pattern: open an editor on the cast document from the resource factory, then
         // pass controller, engine, project and editor to the PPE.
         case "cwprintcreative":
            PrintCreativeEditor printCreativeEditor = PrintCreativeEditor.edit(uiController.getCEWE().getModule(CWMResources.class).getFactory(),
                (ProjectDocumentCreativePrint) currentProject.getModel().get());
            ppe_cewe = new PPE_CewePrintCreative<>(uiController, previewEngine, currentProject, printCreativeEditor);
            break;

         case "cwposter":
            PosterEditor posterEditor = PosterEditor.edit(uiController.getCEWE().getModule(CWMResources.class).getFactory(),
                (ProjectDocumentPoster) currentProject.getModel().get());
            ppe_cewe = new PPE_CewePoster<>(uiController, previewEngine, currentProject, posterEditor);
            break;

         case "cwwalldeco":
            WallDecoEditor wallDecoEditor = WallDecoEditor.edit(uiController.getCEWE().getModule(CWMResources.class).getFactory(),
                (ProjectDocumentWallDeco) currentProject.getModel().get());
            ppe_cewe = new PPE_CeweWallDeco<>(uiController, previewEngine, currentProject, wallDecoEditor);
            break;

         case "cwphotoscreen":
            PhotoscreenEditor photoscreenEditor = PhotoscreenEditor.edit(uiController.getCEWE().getModule(CWMResources.class).getFactory(),
                (ProjectDocumentPhotoscreen) currentProject.getModel().get());
            ppe_cewe = new PPE_CewePhotoscreen<>(uiController, previewEngine, currentProject, photoscreenEditor);
            break;

         case "cwbook":
            BookEditor bookEditor = BookEditor.edit(uiController.getCEWE().getModule(CWMResources.class).getFactory(),
                (ProjectDocumentBook) currentProject.getModel().get(), (CWProjectBook) currentProject);
            ppe_cewe = new PPE_CewePhotobook<>(uiController, previewEngine, currentProject, bookEditor);
            break;

         case "cwcalendar":
            CalendarEditor calendarEditor = CalendarEditor.edit(uiController.getCEWE().getModule(CWMResources.class).getFactory(),
                (ProjectDocumentCalendar) currentProject.getModel().get());
            ppe_cewe = new PPE_CeweCalendar<>(uiController, previewEngine, currentProject, calendarEditor);
            break;

         case "cwpostcard":
            PostcardEditor.edit(uiController.getCEWE().getModule(CWMResources.class).getFactory(),
                (ProjectDocumentPostcard) currentProject.getModel().get());
            ppe_cewe = new PPE_CewePostcard<>(uiController, previewEngine);
            break;

         case "PHOTO_DESK_XTCI":
            // The XTCI print preview takes the project directly, with no editor step.
            ppe_cewe = new PPE_CewePrint(uiController, previewEngine, currentProject);
            break;

         case "cwadventcalendar":
            AdventCalendarEditor aEditor = AdventCalendarEditor.edit(uiController.getCEWE().getModule(CWMResources.class).getFactory(),
                (ProjectDocumentAdventCalendar) currentProject.getModel().get());
            ppe_cewe = new PPE_CeweAdventCalendar<>(uiController, previewEngine, currentProject, aEditor);
            break;
         default:
            throw new UnsupportedOperationException("Unsupported project type: " + currentProject.getProjectModelKind());
      }
      return ppe_cewe;
   }

   /**
    * Creates a new project for an article id and opens its editor. The optional content can supply
    * a design style or postcard page data. The article's categories are looked up first, and an
    * unknown article shows the start screen instead. Otherwise the categories are tried in list
    * order and the first one with a case below wins: it creates a workspace project, initialises
    * it, sends an analytics create event, requests the editor state and returns.
    */
   @Override
   public void switchToUIS(UIStates.UIDirection dir, UIController ctrl, String source, int articleId, boolean initPreview, ModUriAdditionalProjectContent content, View... views) {
      List<ArticleCategory> cat;
      try {
          // EntityNotFoundException is the only lookup failure handled here. It is turned into
          // null so that the start-screen branch below runs.
          cat = ctrl.getCEWE().getModule(CWMResources.class).getFactory().getArticleProvider().getArticleCategories(articleId);
      } catch (EntityNotFoundException e) {
         e.printStackTrace();
         cat = null;
      }

      // A null list, whether returned by the lookup or set by the catch, leads to UIS_MainStart.
      // That state is built from the categories UIStates.setGoing obtains through
      // ServiceStartScreenCategories.
      if(cat==null){
         UIStates.setGoing(dir, ctrl, ServiceStartScreenCategories.class, (categories) -> new UIS_MainStart(
                 ctrl,
                 "User started app by intent and is going to page",
                 categories));
      }else{
         // A non-null empty list skips the loop, so the method ends without any state change.
         for(ArticleCategory tmp : cat){
            // A category with no case here leaves the switch without returning, and the loop moves
            // on to the next category. If none matches, no project is created and no state change
            // is made.
            switch(tmp){
               case Photobook:
                  DesignStyleV2 theDesignStyle;
                  try{
                     // A style id carried in content takes priority; otherwise a fixed style id is
                     // used. Both paths resolve the style from the DLC manager first and only then
                     // ensure its previews.
                     if (content!=null && content.getStyle()!=null){
                        theDesignStyle = ctrl.getCEWE().getModule(CWMResources.class).getFactory().getDlcManager().getDesignStyle(content.getStyle());
                        try {
                           // A failure to ensure previews is only logged, so the book is still
                           // created with the style already resolved.
                           ctrl.getCEWE().getModule(CWMResources.class).getFactory().getDlcManager().ensureDesignStylePreviews(content.getStyle());
                        } catch (DLCManager.DLCManagerException | InterruptedException e) {
                           LoggerFactory.getLogger(ServicePrefetchDLC.class).error("Could not ensure previews", e);
                        }
                     } else {
                        theDesignStyle = ctrl.getCEWE().getModule(CWMResources.class).getFactory().getDlcManager().getDesignStyle("125105");
                        try {
                           ctrl.getCEWE().getModule(CWMResources.class).getFactory().getDlcManager().ensureDesignStylePreviews("125105");
                        } catch (DLCManager.DLCManagerException | InterruptedException e) {
                           LoggerFactory.getLogger(ServicePrefetchDLC.class).error("Could not ensure previews", e);
                        }
                     }
                  }catch (Exception e){
                     throw new RuntimeException(e);
                  }

//                  Create / init CWProjectBook with article id and design style
                  CWProjectBook project = ctrl.getCEWE().getModule(CWMWorkspace.class).getWorkspace().create(CWProjectBook.class, "", DTProjectStatus.ProjectStatus.Normal).get();

                  try {
                     // initEmpty gets the article id and the resolved design style along with
                     // fixed literal arguments. A failure prints its stack trace and then
                     // propagates as RuntimeException, after the workspace project has already
                     // been created.
                     project.initEmpty(articleId, "testbuch", "Super Urlaub", 26, theDesignStyle);
                  } catch (Exception e) {
                     e.printStackTrace();
                     throw new RuntimeException(e);
                  }

                  // The analytics event is sent only after initialisation has succeeded, and
                  // before the editor state is requested.
                  ctrl.getCEWE().getModule(CWMAnalytics.class).getAnalytics()
                          .eventCreateProject(
                                  ctrl.getCEWE().getModule(CWMResources.class).getFactory(),
                                  project);

                  // The editor is opened through the static ProjectSpecifics.switchToUISPhotobook
                  // rather than this class's own method, with true as the final argument.
                  ProjectSpecifics.switchToUISPhotobook(dir, ctrl, "clicking on bastelmenu", project, true);
                  // Returning here ends the loop, so any later categories of the same article are
                  // ignored.
                  return;

               case Photoprint:
                  // The print project is created as CWProjectOMSPrints and held as
                  // CWProjectAbstractPrints, the type UIS_Photoselection receives.
                  CWProjectAbstractPrints p = (CWProjectAbstractPrints) ctrl.getWorkspace().create(CWProjectOMSPrints.class, "Test", DTProjectStatus.ProjectStatus.Normal).get();
                  // These two customization flags decide which standard print format
                  // getStandardFormat supplies to the photo selection.
                  boolean isS = ctrl.getCEWE().getModule(CWMCustomization.class).isCustKruidvat();
                  boolean isW = ctrl.getCEWE().getModule(CWMCustomization.class).isCustHartlauer();

                  // For prints the state change is requested before the analytics event is sent,
                  // the reverse of the other cases.
                  UIStates.setGoing(dir, ctrl, () -> new UIS_Photoselection<>(ctrl, "coming from intent", AbsUIS_PrintList.class, p,
                          UIS_XTCIPrintList.getStandardFormat(ctrl.getCEWE()
                                  .getModule(de.brilaro.cewe.applib.core.modules.CWMResources.class).getFactory().getArticleProvider(), isS, isW)));

                  ctrl.getCEWE().getModule(CWMAnalytics.class).getAnalytics()
                          .eventCreateProject(
                                  ctrl.getCEWE().getModule(CWMResources.class).getFactory(),
                                  p);

                  return;

               case Postcards:
                  // The postcard project is created unnamed; its name comes from getProjectName
                  // during initialisation below.
                  CWProjectPostcard pp = ctrl.getCEWE().getModule(CWMWorkspace.class).getWorkspace().create(CWProjectPostcard.class, "", DTProjectStatus.ProjectStatus.Normal).get();

                  try{

                     // The page-specific init is used only when content has a page array whose
                     // pages at index 0 and 1 both carry a template. Each of those two pages then
                     // supplies its template, background, texts and images, in index order.
                     // Otherwise the postcard starts empty with the name and fixed numeric
                     // arguments.
                     if ( content != null && content.getPages() != null && content.getPages()[0].getTemplate() != null && content.getPages()[1].getTemplate() != null ){
                     pp.initNew(articleId, getProjectName(ctrl.getContext()), content.getPages()[0].getTemplate(), content.getPages()[1].getTemplate(), content.getPages()[0].getBackground(), content.getPages()[1].getBackground(), content.getPages()[0].getTexts(),
                             content.getPages()[1].getTexts(), content.getPages()[0].getImages(), content.getPages()[1].getImages());
                     } else {
                        pp.initEmpty(articleId, getProjectName(ctrl.getContext()),2 ,1);
                     }

                     ctrl.getCEWE().getModule(CWMAnalytics.class).getAnalytics()
                             .eventCreateProject(
                                     ctrl.getCEWE().getModule(CWMResources.class).getFactory(),
                                     pp);
                  }catch (Throwable e){
                     // Throwable is caught, so errors as well as exceptions from init or analytics
                     // come out wrapped in RuntimeException.
                     throw new RuntimeException(e);
                  }


                  // createNew is passed as false; the project has already been created and
                  // initialised above.
                  ProjectSpecifics.switchToUISPostcard(dir, ctrl, "clicking on bastelmenu",  pp ,true, false);
                  return;

               case Calendar:
                  // Start month, start year and holiday setting are fixed and the locale comes
                  // from the setup configuration; only the design id below depends on the article
                  // and content.
                  CalendariumSettings settings = new CalendariumSettings();
                  settings.setStartMonth(CalendariumSettings.Month.JANUARY);
                  settings.setStartYear(2015);
                  settings.setHolidays(false);
                  settings.setLocale(ctrl.getCEWE().getModule(CWMSetup.class).getConfiguration().getLocale());

                  // Fallback style id, kept when no category maps to a configured calendar style
                  // and content gives none.
                  String defaultStyle = "488-CAL11-SF";

                  // the first category with a configured calendar style wins
                  try {
                     // Example: with cat = [Calendar, Poster] and a configuration whose only style
                     // entry has paper size "Poster", Calendar yields null and is skipped. The
                     // first style id of the Poster entry then replaces defaultStyle and the loop
                     // stops.
                     for (ArticleCategory ac : cat) {
                        if (getStyle(ctrl, ac) == null) {
                           continue;
                        }
                        defaultStyle = getStyle(ctrl, ac);
                        Log.i(getClass().getSimpleName(), "ModUriCat: " + getStyle(ctrl, ac));
                        break;
                     }
                  } catch (Exception e) {
                     // Any exception while reading the configuration keeps defaultStyle at
                     // whatever value it had and is only logged as a warning.
                     LoggerFactory.getLogger(ProjectSpecificsFotowelt.class.getName()).warn("failed to find designStyle", e);
                  }

                  // A style from content overrides both the fixed default and the configured
                  // style.
                  if (content != null && content.getStyle() != null) {
                     settings.setDesignId(content.getStyle());
                  } else {
                     settings.setDesignId(defaultStyle);
                  }

                  CWProjectCalendar pc = ctrl.getCEWE().getModule(CWMWorkspace.class).getWorkspace().create(CWProjectCalendar.class, "", DTProjectStatus.ProjectStatus.Normal).get();

                  try{
                     // initEmpty receives the settings prepared above, so the design id chosen
                     // there takes effect when the calendar is created.
                     pc.initEmpty(articleId, "calendar", "", settings, true);
                     ctrl.getCEWE().getModule(CWMAnalytics.class).getAnalytics()
                             .eventCreateProject(
                                     ctrl.getCEWE().getModule(CWMResources.class).getFactory(),
                                     pc);

                  }catch (Exception e){
                     throw new RuntimeException(e);
                  }

                  // This class's own switchToUISCalendar is used, with no views.
                  switchToUISCalendar(dir, ctrl, "clicking on bastelmenu", pc, true);
                  return;

               case Poster:
                  // Poster, wall deco, photoscreen and advent calendar share one sequence: create
                  // in the workspace, initEmpty with the article id, a name and the default
                  // orientation, send analytics, then open the editor with initPreview true.
                  CWProjectPoster cwp = ctrl.getCEWE().getModule(CWMWorkspace.class).getWorkspace().create(CWProjectPoster.class, "poster", DTProjectStatus.ProjectStatus.Normal).get();


                  try{
                     cwp.initEmpty(articleId,"poster", UtilWDYPPM.Orientation.DEFAULT);
                     ctrl.getCEWE().getModule(CWMAnalytics.class).getAnalytics()
                             .eventCreateProject(
                                     ctrl.getCEWE().getModule(CWMResources.class).getFactory(),
                                     cwp);

                  }catch (Exception e){
                     throw new RuntimeException(e);
                  }

                  UIStates.setGoing(dir, ctrl, () -> new UIS_EditorPoster(ctrl, "clicking on bastelmenu", cwp, true));
                  return;

               case WallDeco:
                  CWProjectWallDeco cwwd = ctrl.getCEWE().getModule(CWMWorkspace.class).getWorkspace().create(CWProjectWallDeco.class, "poster", DTProjectStatus.ProjectStatus.Normal).get();


                  try{
                     cwwd.initEmpty(articleId,"wallDeco", UtilWDYPPM.Orientation.DEFAULT);
                     ctrl.getCEWE().getModule(CWMAnalytics.class).getAnalytics()
                             .eventCreateProject(
                                     ctrl.getCEWE().getModule(CWMResources.class).getFactory(),
                                     cwwd);

                  }catch (Exception e){
                     throw new RuntimeException(e);
                  }

                  UIStates.setGoing(dir, ctrl, () -> new UIS_EditorWallDeco(ctrl, "clicking on bastelmenu", cwwd, true));
                  return;


               case PrintCreative:
                  CWProjectPrintCreative cwprc = ctrl.getCEWE().getModule(CWMWorkspace.class).getWorkspace().create(CWProjectPrintCreative.class, "", DTProjectStatus.ProjectStatus.Normal).get();


                  try{
                     // Print creative initialisation takes only a name, not the article id.
                     cwprc.initEmpty("creative");
                     ctrl.getCEWE().getModule(CWMAnalytics.class).getAnalytics()
                             .eventCreateProject(
                                     ctrl.getCEWE().getModule(CWMResources.class).getFactory(),
                                     cwprc);

                  }catch (Exception e){
                     throw new RuntimeException(e);
                  }

                  UIStates.setGoing(dir, ctrl, () -> new UIS_EditorPrintCreative(ctrl, "clicking on bastelmenu", cwprc, true));
                  return;

               case Photoscreen:
                  CWProjectPhotoscreen cwphotoscreen = ctrl.getCEWE().getModule(CWMWorkspace.class).getWorkspace().create(CWProjectPhotoscreen.class, "", DTProjectStatus.ProjectStatus.Normal).get();


                  try{
                     cwphotoscreen.initEmpty(articleId,"photoscreen", UtilWDYPPM.Orientation.DEFAULT);
                     ctrl.getCEWE().getModule(CWMAnalytics.class).getAnalytics()
                             .eventCreateProject(
                                     ctrl.getCEWE().getModule(CWMResources.class).getFactory(),
                                     cwphotoscreen);

                  }catch (Exception e){
                     throw new RuntimeException(e);
                  }

                  UIStates.setGoing(dir, ctrl, () -> new UIS_EditorPhotoscreen(ctrl, "clicking on bastelmenu", cwphotoscreen, true));
                  return;

               case GreetingCard:
                  CWProjectCard cwc = ctrl.getCEWE().getModule(CWMWorkspace.class).getWorkspace().create(CWProjectCard.class,"",DTProjectStatus.ProjectStatus.Normal).get();
                  try {
                     // Cards are initialised with createEmpty, which also takes the resource
                     // factory, instead of initEmpty.
                     cwc.createEmpty(ctrl.getCEWE().getModule(de.brilaro.cewe.applib.core.modules.CWMResources.class).getFactory(), articleId, "greetingCard");
                     ctrl.getCEWE().getModule(CWMAnalytics.class).getAnalytics()
                             .eventCreateProject(
                                     ctrl.getCEWE().getModule(CWMResources.class).getFactory(),
                                     cwc);
                  } catch (Exception e) {
                     throw new RuntimeException(e);
                  }
                  // As in the existing-project path, the card editor gets a supplier for
                  // UIS_ShoppingcartGeneric.
                  UIStates.setGoing(dir, ctrl, () -> new UIS_EditorCard<>(ctrl, "clicking on bastelmenu", cwc, true, () -> new UIS_ShoppingcartGeneric(ctrl)));
                  return;

               case AdventCalendar:
                  CWProjectAdventCalendar cwac = ctrl.getCEWE().getModule(CWMWorkspace.class).getWorkspace().create(CWProjectAdventCalendar.class, "", DTProjectStatus.ProjectStatus.Normal).get();
                  try{
                     cwac.initEmpty(articleId, "advent calendar", UtilWDYPPM.Orientation.DEFAULT);
                     ctrl.getCEWE().getModule(CWMAnalytics.class).getAnalytics()
                             .eventCreateProject(
                                     ctrl.getCEWE().getModule(CWMResources.class).getFactory(),
                                     cwac);
                  }catch (Exception e){
                     throw new RuntimeException(e);
                  }

                  UIStates.setGoing(dir, ctrl, () -> new UIS_EditorAdventCalendar<>(ctrl, "clicking on bastelmenu", cwac, true));
                  return;


            }


         }
      }
   }

   /**
    * Shared postcard entry. The editor receives a function that maps a project to a new
    * UIS_ShoppingcartGeneric on the same controller, and createNew is forwarded unchanged.
    */
   @Override
   public void switchToUISPostcard(UIStates.UIDirection dir, UIController ctrl, String source, CWProject project, boolean initPreview, boolean createNew, View... views) {
      UIStates.setGoing(dir, ctrl, () -> new UIS_EditorPostcard<>(ctrl, source, project, initPreview, project1 -> new UIS_ShoppingcartGeneric(ctrl), createNew,views));
   }

   /**
    * Calendar counterpart of switchToUISPostcard, used both for existing projects and, with a null
    * project, for a new editor.
    */
   @Override
   public void switchToUISCalendar(UIStates.UIDirection dir, UIController controller, String source, CWProject project, boolean initPreview, View... views) {
      UIStates.setGoing(dir, controller, () -> new UIS_EditorCalendar<>(controller, source, project, initPreview, project1 -> new UIS_ShoppingcartGeneric(controller),views));
   }

   /**
    * Opens the print list for a print-desk project and configures its snackbar on the new state
    * before UIStates receives it. Only PHOTO_DESK_XTCI and PHOTO_DESK_OMS are accepted; a null
    * project or any other kind throws UnsupportedOperationException.
    */
   @Override
   public void switchToUISPrintList(UIStates.UIDirection direction,UIController controller, String source, CWProject project, boolean isEdit, boolean hasToSaveAsToCart, String extraOrderText, View... views) {
      if (project == null){
         throw new UnsupportedOperationException("Project cannot be null here!");
      }

      if (project.getProjectModelKind().equals("PHOTO_DESK_XTCI")){
         UIStates.setGoing(direction, controller, ()-> {
            UIS_XTCIPrintList xtcIPrintList = new UIS_XTCIPrintList(controller, (CWProjectAbstractPrints) project, source);
            // enableSnackBar is called inside the lambda, so it configures the exact instance that
            // is returned to UIStates.
            xtcIPrintList.enableSnackBar(hasToSaveAsToCart, extraOrderText);
            return xtcIPrintList;
         });
      }else if (project.getProjectModelKind().equals("PHOTO_DESK_OMS")){
         UIStates.setGoing(direction, controller, () -> {
            // OMS print lists require a CWProjectOMSPrints; any other runtime type fails this cast
            // when the lambda runs.
            UIS_DFMPrintList dfmPrintList = new UIS_DFMPrintList(controller, (CWProjectOMSPrints) project, source);
            dfmPrintList.enableSnackBar(hasToSaveAsToCart, extraOrderText);
            return dfmPrintList;
         });
      }else{
         throw new UnsupportedOperationException("Unsupported project type: " + project.getProjectModelKind());
      }
   }

   /**
    * Builds a default project name by formatting the current date with the date format
    * android.text.format.DateFormat provides for this context. That date string is then inserted
    * into the sc_created_at string resource.
    */
   protected final String getProjectName(final Context androidContext) {
      return androidContext.getString(R.string.sc_created_at,
              DateFormat.getDateFormat(androidContext).format(new Date()));
   }

   /**
    * Opens the photobook editor, passing isEdit and views straight to UIS_EditorPhotobook.
    */
   @Override
   public void switchToUISPhotobook(UIStates.UIDirection dir, UIController controller, String source, CWProject project, boolean isEdit,View... views){
        UIStates.setGoing(dir, controller, () -> new UIS_EditorPhotobook(controller, source, project, isEdit,views));
   }

   /**
    * Shows the issue dialog that fits the project type, passing the list, the fix action and the
    * yes/no callbacks through unchanged. The instanceof tests run in the order shown, so a project
    * matching more than one type gets the first matching dialog. A null project fails every test
    * and then throws NullPointerException when the error message calls getProjectModelKind().
    */
   @Override
   public void showProjectIssues(UIController ctrl, CWProject project, List<Issue> listIssues, Procedure<List<Issue>> fixAction, Runnable onYes, Runnable onNo){
      if (project instanceof CWProjectCalendar) {
         ProjectCheckDialogCalendar.showIssues(ctrl, project, listIssues, fixAction, onYes, onNo);
      } else if (project instanceof CWProjectCard){
         ProjectCheckDialogCard.showIssues(ctrl, project, listIssues, fixAction, onYes, onNo);
      } else if (project instanceof CWProjectPPM) {
         ProjectCheckDialogPPM.showIssues(ctrl, project, listIssues, fixAction, onYes, onNo);

      } else if (project instanceof CWProjectAbstractPrints) {
         ProjectCheckDialogPrints.showIssues(ctrl, project, listIssues, fixAction, onYes, onNo);
      } else {
         throw new UnsupportedOperationException("Unsupported project type: " + project.getProjectModelKind());
      }
   }

   /**
    * Delegates to the three-argument overload with a fixed source string.
    */
   @Override
   public void switchToUISStart(final UIStates.UIDirection dir, final UIController controller) {
      switchToUISStart(dir, controller, "creating start screen");
   }

    @Override
    public void switchToUISStart(UIStates.UIDirection dir, UIController controller, String source) {
        // The start screen is built from the categories obtained through
        // ServiceStartScreenCategories, the same construction used as the fallback in the
        // article-id entry.
        UIStates.setGoing(dir, controller, ServiceStartScreenCategories.class, (categories) -> new UIS_MainStart(
                controller,
                source,
                categories));
    }

   @Override
   public void switchToUISFulfillment(UIStates.UIDirection dir, de.brilaro.cewe.applib.core.ui.UIController controller, String source, CartOrderpartsCalculations calculations) {
      // The fulfillment state is made by the UIS_Fulfillment.order factory from the controller and
      // the cart calculations.
      UIStates.setGoing(dir, controller, () -> UIS_Fulfillment.order(controller, calculations));
   }

   @Override
   public void switchToUISOrderSuccess(UIStates.UIDirection dir, de.brilaro.cewe.applib.core.ui.UIController controller, String source, XTCIFulfillmentProcessor.PurchaseResult result, Map<DTOrderInformation.CWOrderInfomation, Set<String>> orders, String orderCalc, String extraText) {
      UIStates.setGoing(dir, controller, () -> {
         // The last argument tells the order success state whether it was reached by a backward
         // transition, by comparing dir with UIDirection.Backward.
         return new UIS_OrderSuccess<>(controller, source, result, orders, orderCalc, extraText, dir == UIStates.UIDirection.Backward);
         });
   }

   @Override
   public void switchToUISPriceList(UIStates.UIDirection dir, de.brilaro.cewe.applib.core.ui.UIController controller, String source, List<PriceListCategories> categories, ArticleCategory startArticleCategory, CWProject project) {
      UIStates.setGoing(dir, controller, () -> {
         // Every argument except dir is handed to UIS_PriceList unchanged.
         return new UIS_PriceList(controller, source, categories, startArticleCategory, project);
      });
   }

    @Override
    public void switchToUISDevelopment(UIStates.UIDirection dir, UIController controller) {
        UIStates.setGoing(dir, controller, () -> new UIS_Development(controller));
    }

   @Override
   public void switchToUISMyAccount(UIStates.UIDirection dir, UIController controller) {
      UIStates.setGoing(dir, controller, () -> new UIS_MyAccount<>(controller, "going to my account"));
   }

   /**
    * Finds the calendar design style id for a category. It scans the photo calendar styles from
    * decodeMPSAssistentConfiguration() and compares each entry's paper size with the enum
    * constant's name. The first matching entry returns the id of its first style, and no match
    * returns null. Example: category Calendar matches an entry whose getSizePaper() is "Calendar".
    * An entry with an empty style list makes get(0) throw, which the calendar caller catches and
    * logs.
    */
   protected String getStyle(UIController controller, ArticleCategory shortCut) throws Exception{
      for(StyleCalendar styleCalendar : controller.decodeMPSAssistentConfiguration().getPhotoCalendar().getStyles()){
         if(styleCalendar.getSizePaper().equals(shortCut.name())){
            return styleCalendar.getStyles().get(0).getId();
         }
      }
      return  null;
   }

   /**
    * Downloads what a project needs. The project index dependencies come first, by project id;
    * then, only when the model is present, type-specific requirements follow. Cards download their
    * document's requirements, books their design style requirements when a style is set, and
    * calendars their calendar dependencies. Other project types get only the index dependencies,
    * and any exception propagates to the caller.
    */
   @Override
   public void downloadRequisites(UIController ctrl, CWProject project) throws Exception {

      // Runs even when the model is absent, because it needs only the project id.
      UtilDependencies.downloadProjectIndexDepdendencies(ctrl, project.getId());

      if(project.getModel().isPresent()){
         if(project instanceof CWProjectCard){
            ProjectDocumentCard doc = (ProjectDocumentCard)project.getModel().get();
            Utils.downloadRequirements(ctrl,doc);
         } else if(project instanceof CWProjectBook) {
            ProjectDocumentBook doc = (ProjectDocumentBook) project.getModel().get();
            // A book without a design style skips the style download, leaving only the index
            // dependencies fetched above.
            if(doc.getDesignStyle() != null) {
               UtilPhotobook.downloadRequirements(ctrl, doc.getDesignStyle());
            }
         } else if(project instanceof CWProjectCalendar){
            UtilCalenderDependencies.downloadCalendarDependencies(ctrl, (CWProjectCalendar)project);
         }
      }
   }
}
