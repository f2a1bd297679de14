/*
 * Turns incoming deep-link URIs into screen changes in two steps: dataParametersValid checks a URI
 * and stores its target in fields, then switchUIStateFromIntentUri reads those fields and switches
 * screens. The two calls must come in that order, since the second relies entirely on what the
 * first stored. Three kinds of target exist: a project to download, a start-screen page, and the
 * editor for an article id with optional JSON content. When the switch runs, the project target
 * takes priority over the page, and the page over the article.
 */
package de.brilaro.cewe.cewefotowelt.modules;

import android.net.Uri;

import de.brilaro.android.core.app2.service.ServiceActivityEvents;
import de.brilaro.android.core.ui.lifecycle.UIStates;
import de.brilaro.cewe.applib.core.AbsActivityCewe;
import de.brilaro.cewe.applib.core.analytics.actions.StartAction;
import de.brilaro.cewe.applib.core.modules.CWMAnalytics;
import de.brilaro.cewe.applib.core.modules.CeweUriParser;
import de.brilaro.cewe.applib.core.modules.moduriparse.ModUriAdditionalProjectContent;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.ProjectSpecifics;
import de.brilaro.cewe.applib.core.ui.task.startscreen.model.PageType;
import de.brilaro.cewe.cewefotowelt.service.ServiceStartScreenCategories;
import de.brilaro.cewe.cewefotowelt.ui.task.project_download.UIS_WaitForDownload;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.UIS_MainStart;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jetty.util.log.Log;
import org.eclipse.jetty.util.log.Logger;
import org.json.JSONException;

public class CeweUriParserFotowelt extends CeweUriParser {

	private final Logger mLogger = Log.getLogger(CeweUriParserFotowelt.class.getName());
	private ModUriAdditionalProjectContent additionalProjectContent;
	private String articleId;
	private PageType mGotoPageType;
	/**
	 * Order matters, because the first page whose URI name appears in the path wins.
	 */
	private List<PageType> mValidStartscreenSubpages = new ArrayList<>();
	private URI projectUri;

	public CeweUriParserFotowelt(ServiceActivityEvents<AbsActivityCewe> activityEvents) {
		super(activityEvents);
		// start screen pages reachable by deep links
		mValidStartscreenSubpages.add(PageType.BOOK);
		mValidStartscreenSubpages.add(PageType.CALENDAR);
		mValidStartscreenSubpages.add(PageType.WALL_ART);

		mValidStartscreenSubpages.add(PageType.FOTO);
		mValidStartscreenSubpages.add(PageType.CASES);
		mValidStartscreenSubpages.add(PageType.GIFT);
		mValidStartscreenSubpages.add(PageType.BOOK);
		mValidStartscreenSubpages.add(PageType.INSTANTPRINT);
		mValidStartscreenSubpages.add(PageType.POSTCARD);
	}

	/**
	 * With the cewephotoworld scheme, only host "editor" is accepted. With no path segments, a
	 * project_android query parameter is required; with exactly one segment, a content query
	 * parameter holding JSON is required and the segment becomes the article id. Any other scheme
	 * falls back to the looser text checks below.
	 */
	@Override
	public boolean dataParametersValid(Uri uri) {
		// All targets are cleared per call, so values from earlier URIs are not kept.
		mGotoPageType = null;
		projectUri = null;
		articleId = null;
		additionalProjectContent = null;

		mLogger.info("ModPath: " + uri.toString());
		if ("cewephotoworld".equals(uri.getScheme())) {
			if ("editor".equals(uri.getHost())) {
				List<String> pathSegments = uri.getPathSegments();
				if (pathSegments == null) {
					return false;
				}

				if (pathSegments.size() == 0) {
					// project link given by the "project_android" query parameter
					String project_android = uri.getQueryParameter("project_android");
					if (project_android == null) {
						mLogger.debug("unknown query: " + uri.getQuery());
						return false;
					}

					try {
						// URI.create throws IllegalArgumentException on malformed syntax, which
						// turns into a rejected link rather than a crash.
						projectUri = URI.create(project_android);
					} catch (IllegalArgumentException e) {
						mLogger.debug("invalid uri: " + project_android, e);
						return false;
					}

				} else if (pathSegments.size() == 1) {
					// article id as path segment, additional json content in the "content" query parameter

					String content = uri.getQueryParameter("content");
					if (content == null) {
						mLogger.debug("unknown query: " + uri.getQuery());
						return false;
					}

					try {
						additionalProjectContent = new ModUriAdditionalProjectContent(content);
					} catch (JSONException e) {
						mLogger.debug("malformed json content: " + content, e);
						return false;
					}

					// The id is kept as text here; whether it is numeric is only checked when
					// switching screens.
					articleId = pathSegments.get(0);

				} else {
					// Two or more path segments are rejected.
					mLogger.debug("invalid intent-uri: " + uri.toString());
					return false;
				}

				return true;

			} else {
				return false;
			}

		} else {
			// Here the test is on the whole URI text, so "editor" in the host, the path or the
			// query all count as an editor link.
			if (uri.toString().contains("editor")) {

				if (uri.getPath() == null || uri.getPath().isEmpty()) {
					mLogger.debug("invalid intent-uri: " + uri.toString());
					return false;
				}
				// The first character of the path is dropped, which is the leading slash: path
				// "/123" gives article id "123".
				articleId = uri.getPath().substring(1, uri.getPath().length());

				mLogger.info("ModUriProductId: " + articleId);

				if (uri.toString().contains("?content=")) {
					// Everything after the first '=' in the whole URI text is percent-decoded and
					// parsed as JSON, for example "%7B%7D" decodes to "{}".
					int i = uri.toString().indexOf('=');
					String content = Uri.decode(uri.toString().substring(i + 1));
					try {
						additionalProjectContent = new ModUriAdditionalProjectContent(content);
					} catch (JSONException e) {
						e.printStackTrace();
						return false;
					}
				}

				return true;
			} else {
				// check all valid subpages
				for (PageType pt : mValidStartscreenSubpages) {
					// Matching is a substring test of the path against each page's URI name, in
					// list order.
					if (uri.getPath().contains(pt.getUriName())) {
						mGotoPageType = pt;
						return true;
					}
				}

				return false;
			}
		}

	}

	@Override
	public void switchUIStateFromIntentUri(UIStates.UIDirection direction, UIController controller) {
		// The base class handles the switch first; the targets below are then handled from the
		// fields set during validation.
		super.switchUIStateFromIntentUri(direction, controller);
		mLogger.info("ModUriArticleId: " + articleId);

		if (projectUri != null) {
			CWMAnalytics cwmAnalytics = controller.getCEWE().getModule(CWMAnalytics.class);
			cwmAnalytics.getAnalytics().eventStartAction(StartAction.PROJECT);
			// The supplier creates a download screen for the stored project URI when the
			// controller moves in the given direction.
			UIStates.setGoing(direction, controller, () -> {
				return new UIS_WaitForDownload<>(controller, projectUri);
			});
		} else if (mGotoPageType != null) {
			CWMAnalytics cwmAnalytics = controller.getCEWE().getModule(CWMAnalytics.class);
			cwmAnalytics.getAnalytics().eventStartAction(StartAction.DEEPLINK);

			// if user is already in main start, just switch to corresponding page
			if (controller.getCurrentUIS() != null) {
				if (controller.getCurrentUIS() instanceof UIS_MainStart) {
					((UIS_MainStart) controller.getCurrentUIS()).goToPage(mGotoPageType, true);
					return;
				}
			}


			// if user is somewhere else, open main start
			UIStates.setGoingForward(controller, ServiceStartScreenCategories.class, (categories) ->
				new UIS_MainStart((de.brilaro.cewe.cewefotowelt.ui.UIController) controller,
						"User started app by intent and is going to page" + mGotoPageType, mGotoPageType, categories));
		} else if (articleId != null) {
			CWMAnalytics cwmAnalytics = controller.getCEWE().getModule(CWMAnalytics.class);
			cwmAnalytics.getAnalytics().eventStartAction(StartAction.EDITOR);
			// The article id must be a decimal integer; otherwise the link is logged and ignored.
			try {
				// Integer.valueOf accepts a sign and leading zeros, so "0123" opens article 123
				// and "-5" parses as well.
				ProjectSpecifics.switchToUIS(direction, controller, "Editor started by intent with articleId " + articleId, Integer.valueOf(articleId), false,
						additionalProjectContent);
			} catch (NumberFormatException e) {
				mLogger.debug("invalid articleId: " + articleId, e);
			}

		}
	}
}
