/*
 * Static facade that forwards each call unchanged to one IProjectSpecifics implementation
 * registered through setInstance. Shared code such as AbsUIS_Editor uses it to switch screens,
 * show project check issues and create renderers without naming app-specific classes. setInstance
 * must run before any other method; until then sInstance is null and every forwarding call throws
 * NullPointerException. The facade uses the interface as a raw type, so controller arguments are
 * not checked against its UICtrl type parameter.
 */
package de.brilaro.cewe.applib.core.ui.task;

import android.view.View;

import com.brilaro.wdg.IGraphics;

import de.brilaro.android.core.ui.lifecycle.UIStates.UIDirection;
import de.brilaro.cewe.applib.core.modules.moduriparse.ModUriAdditionalProjectContent;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.PPE_Cewe;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.PRE_Cewe;
import de.brilaro.cewe.applib.core.ui.task.pricelist_new.PriceListCategories;
import de.brilaro.cewe.cart.XTCIFulfillmentProcessor;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.project.DTOrderInformation;
import de.brilaro.cewe.project.check.issues.base.Issue;
import de.brilaro.cewe.render.IArtworkDrawer;
import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.shoppingcart.CartOrderpartsCalculations;

import java.util.List;
import java.util.Map;
import java.util.Set;

import std.Procedure;

public class ProjectSpecifics {
	/**
	 * One shared implementation, static and not synchronized; each setInstance call replaces it,
	 * so the last call wins.
	 */
	private static IProjectSpecifics sInstance;

	/**
	 * Passing null makes every later forwarding call throw NullPointerException.
	 */
	public static void setInstance(final IProjectSpecifics instance) {
		sInstance = instance;
	}

	/**
	 * Opens the screen for an existing project; step is passed as the interface's withAsk
	 * argument.
	 */
	public static void switchToUIS(final UIDirection direction,
			final UIController controller,
			final String viewTitle,
			final CWProject project,
			final boolean step,
			final View... views) {
		sInstance.switchToUIS(direction, controller, viewTitle, project, step, views);
	}

	/**
	 * Opens a screen for a product id, passing the additional project content as is.
	 */
	public static void switchToUIS(final UIDirection direction,
			final UIController controller,
			final String viewTitle,
			final int productId,
			final boolean step,
			final ModUriAdditionalProjectContent additionalContent,
			final View... views) {
		sInstance
				.switchToUIS(direction, controller, viewTitle, productId, step, additionalContent, views);
	}

	/**
	 * Opens the screen chosen by a class type instead of a project.
	 */
	public static void switchToUIS(final UIDirection direction,
			final UIController controller,
			final String viewTitle,
			final Class type,
			final boolean step,
			final View... views) {
		sInstance.switchToUIS(direction, controller, viewTitle, type, step, views);
	}

	/**
	 * Postcard flags withAsk and createNew are forwarded unchanged.
	 */
	public static void switchToUISPostcard(final UIDirection direction, final UIController controller,
			final String localizedName, final CWProject project, final boolean withAsk, final boolean createNew,
			final View... views) {
		sInstance.switchToUISPostcard(direction, controller, localizedName, project, withAsk, createNew, views);
	}

	public static void switchToUISPhotobook(final UIDirection direction, final UIController controller,
			final String localizedName, final CWProject project, final boolean withAsk, final View... views) {
		sInstance.switchToUISPhotobook(direction, controller, localizedName, project, withAsk, views);
	}

	/**
	 * reuseArea arrives in the interface as currentPath.
	 */
	public static void switchToUISPrintList(final UIDirection direction, final UIController controller,
			final String localizedName, final CWProject project, final boolean withAsk, final boolean forceNew,
			final String reuseArea, final View... views) {
		sInstance.switchToUISPrintList(direction, controller, localizedName, project, withAsk, forceNew, reuseArea, views);
	}

	/**
	 * AbsUIS_Editor.order passes an issue handler, an order-confirmed runnable that goes on to the
	 * cart, and a runnable that cancels the check; the implementation decides which one runs.
	 */
	public static void showProjectIssues(final UIController uiController, final CWProject project,
			final List<Issue> issues, final Procedure<List<Issue>> action, final Runnable runnableOrderConfirmed,
			final Runnable okEditDoublesRunnable) {
		sInstance.showProjectIssues(uiController,
				project,
				issues,
				action,
				runnableOrderConfirmed,
				okEditDoublesRunnable);
	}

	/**
	 * The caller supplies the graphics factory, project and group id for the drawer.
	 */
	public static IArtworkDrawer createArtworkDrawer(final UIController uiCtrl,
			final IGraphics gfxFactory,
			final CWProject currentProject,
			final GroupId groupId) {
		return sInstance.createArtworkDrawer(uiCtrl, gfxFactory, currentProject, groupId);
	}

	/**
	 * Wraps a painter engine into a product preview engine for the given project.
	 */
	public static PPE_Cewe createProductPreviewEngine(final UIController gateway,
			final PRE_Cewe painterEngine,
			final CWProject project) {
		return sInstance.createProductPreviewEngine(gateway, painterEngine, project);
	}

	public static void switchToUISStart(final UIDirection direction, final UIController controller) {
		sInstance.switchToUISStart(direction, controller);
	}

	/**
	 * Same as the two-argument form, plus a message passed through.
	 */
	public static void switchToUISStart(final UIDirection direction, final UIController controller, final String msg) {
		sInstance.switchToUISStart(direction, controller, msg);
	}

	/**
	 * Takes plain UIController, matching the interface method, which is not tied to UICtrl.
	 */
	public static void switchToUISFulfillment(final UIDirection direction, final UIController controller,
			final String msg,
			final CartOrderpartsCalculations orderCalculations) {
		sInstance.switchToUISFulfillment(direction, controller, msg, orderCalculations);
	}

	/**
	 * All purchase details, including the order info map, fulfillment id and title, are handed
	 * over unchanged.
	 */
	public static void switchToUISOrderSuccess(final UIDirection direction, final UIController controller,
			final String msg, final XTCIFulfillmentProcessor.PurchaseResult purchaseResult,
			final Map<DTOrderInformation.CWOrderInfomation, Set<String>> cwOrderInfomationSetMap,
			final String fulfillmentId,
			final String orderTitle) {
		sInstance
				.switchToUISOrderSuccess(direction,
						controller,
						msg,
						purchaseResult,
						cwOrderInfomationSetMap,
						fulfillmentId,
						orderTitle);
	}

	/**
	 * Categories, article category and current project go straight to the price list screen.
	 */
	public static void switchToUISPriceList(final UIDirection direction, final UIController controller,
			final String msg, final List<PriceListCategories> categories, final ArticleCategory articleCategory,
			final CWProject currentProject) {
		sInstance.switchToUISPriceList(direction, controller, msg, categories, articleCategory, currentProject);
	}

	public static void switchToUISDevelopment(final UIDirection direction, final UIController controller) {
		sInstance.switchToUISDevelopment(direction, controller);
	}

	/**
	 * Forwards to downloadRequisites; any exception from the implementation propagates to the
	 * caller.
	 */
	public static void downloadRequirements(final UIController uiController, final CWProject currentProject)
			throws Exception {
		sInstance.downloadRequisites(uiController, currentProject);
	}

	public static void switchToUISMyAccount(final UIDirection direction, final UIController controller) {
		sInstance.switchToUISMyAccount(direction, controller);
	}

	/**
	 * Implemented once per app and registered through setInstance; UICtrl fixes the controller
	 * type that most methods take.
	 */
	public interface IProjectSpecifics<UICtrl extends UIController> {

		/**
		 * The parameter named stepBack is the switch direction, as in the facade.
		 */
		void switchToUIS(UIDirection stepBack, final UICtrl controller, final String pLocalizedName, CWProject project,
				final boolean withAsk, final View... views);

		/**
		 * Has no static forwarder, so callers need the implementation itself.
		 */
		void switchToUISCalendar(UIDirection stepBack, final UICtrl controller, final String pLocalizedName, CWProject project,
				final boolean withAsk, final View... views);

		void switchToUIS(UIDirection stepBack, final UICtrl controller, final String viewTitle, int productId,
				final boolean withAsk, final ModUriAdditionalProjectContent additionalContent, final View... views);

		void switchToUIS(final UIDirection direction,
				final UICtrl controller,
				final String viewTitle,
				final Class type,
				final boolean withAsk,
				final View... views);

		void switchToUISPostcard(UIDirection direction, final UICtrl controller, final String pLocalizedName, CWProject project,
				final boolean withAsk, final boolean createNew, final View... views);

		void switchToUISPhotobook(final UIDirection direction, UICtrl uiCtrl, String pLocalizedName, CWProject project,
				boolean withAsk, View... views);

		void switchToUISPrintList(UIDirection stepBack, final UICtrl controller, final String pLocalizedName, CWProject project,
				final boolean withAsk, final boolean forceNew, final String currentPath, final View... views);

		/**
		 * action gets the issues to handle; the two runnables carry the confirm and cancel
		 * outcomes.
		 */
		void showProjectIssues(UICtrl controller, CWProject project, List<Issue> issues,
				Procedure<List<Issue>> action, Runnable runnableOrderConfirmed, Runnable okEditDoubleRunnable);

		IArtworkDrawer createArtworkDrawer(final UICtrl uiCtrl,
				final IGraphics gfxFactory,
				final CWProject currentProject,
				GroupId groupId);

		PPE_Cewe createProductPreviewEngine(final UICtrl gateway,
				final PRE_Cewe painterEngine, final CWProject project);

		void switchToUISStart(final UIDirection direction, final UICtrl controller);

		void switchToUISStart(final UIDirection direction, final UICtrl controller, final String msg);

		void switchToUISFulfillment(final UIDirection direction, final UIController controller,
				final String msg,
				final CartOrderpartsCalculations orderCalculations);

		void switchToUISOrderSuccess(final UIDirection direction, final UIController controller,
				final String msg, final XTCIFulfillmentProcessor.PurchaseResult purchaseResult,
				final Map<DTOrderInformation.CWOrderInfomation, Set<String>> cwOrderInfomationSetMap,
				final String fulfillmentId,
				final String orderTitle);

		void switchToUISPriceList(final UIDirection direction, final UIController controller, final String msg,
				final List<PriceListCategories> categories, final ArticleCategory articleCategory,
				final CWProject currentProject);

		void switchToUISDevelopment(final UIDirection direction, final UICtrl controller);

		void switchToUISMyAccount(final UIDirection direction, final UICtrl controller);

		/**
		 * Declared to throw Exception, which downloadRequirements passes straight to its callers.
		 */
		void downloadRequisites(final UICtrl uiController, final CWProject currentProject) throws Exception;
	}
}
