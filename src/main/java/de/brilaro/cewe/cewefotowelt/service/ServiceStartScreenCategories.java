/*
 * Builds the ordered list of start screen pages from what the article catalogue, the customization
 * and the XTCI service offer. The constructor takes the resources, configuration, customization
 * and XTCI modules from the UI controller and hands them to init. init computes a default page
 * list, stores it as the default of the CFGStartScreen configuration, then loads the
 * configuration, so committed values take the place of the computed defaults.
 * getStartScreenCategories returns the loaded list. Computing the defaults can block on two XTCI
 * URL lookups.
 */
package de.brilaro.cewe.cewefotowelt.service;

import de.brilaro.cewe.applib.core.modules.CWMConfiguration;
import de.brilaro.cewe.applib.core.modules.CWMCustomization;
import de.brilaro.cewe.applib.core.ui.task.appsetup.SetupProgress;
import de.brilaro.cewe.applib.core.ui.task.startscreen.model.PageType;
import de.brilaro.cewe.cewefotowelt.ui.UIController;
import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.cewe.resources.ArticleProvider;
import de.brilaro.cewe.resources.module.CWMResources;
import de.brilaro.cewe.xtci.CWMXTCIService;
import de.brilaro.core.app.AbsModuleManager;
import de.brilaro.core.collections.TypedMap;
import de.brilaro.core.lang.Objects;
import de.brilaro.property.DefineCollection;
import de.brilaro.property.Documentation;
import de.brilaro.property.PropertyWrite;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

public class ServiceStartScreenCategories {

	/**
	 * Set only by init; while it is null, getStartScreenCategories throws.
	 */
	private List<PageType> mStartScreenPages;

	public static final String ID = ServiceStartScreenCategories.class.getName();

	public interface CFGStartScreen {
		@DefineCollection
		@Documentation("The categories which the startscreen should display. The default values are set at runtime. Defaults are ignored when different values are committed.")
		PropertyWrite<List<PageType>> categories();
	}

	public ServiceStartScreenCategories(UIController ui) {
		init(ui.getCEWE().getModule(CWMResources.class),
				ui.getCEWE().getModule(CWMConfiguration.class),
				ui.getCEWE().getModule(CWMCustomization.class),
				ui.getCEWE().getModule(CWMXTCIService.class)
		);
	}

	/**
	 * Defaults are set on the entry before load, so that load can fall back to the computed list
	 * when no different values were committed.
	 */
	protected void init(CWMResources rsc, CWMConfiguration cfg, CWMCustomization custModule, CWMXTCIService xtciService) {
		// STARTED is set only at the end, so if any step throws, the reported state stays UNKOWN.
		SetupProgress.setFakeModuleState("ServiceStartScreenCategories", AbsModuleManager.ModuleState.UNKOWN);
		TypedMap.PropertiesEntry<CFGStartScreen> c = cfg.getConfiguration().getProperties(CFGStartScreen.class);
		CFGStartScreen def = c.getDefaults();
		List<PageType> defaultCategories = getDefaultCategories(custModule, xtciService, rsc);
		def.categories().set(defaultCategories);
		// setting default
		c.setDefaults(def);
		//update our Model
		CFGStartScreen loaded = c.load();
		mStartScreenPages = loaded.categories().get();
		SetupProgress.setFakeModuleState("ServiceStartScreenCategories", AbsModuleManager.ModuleState.STARTED);
	}

	/**
	 * WELCOME and BOOK are always added and the rest are appended in a fixed order. Example: a
	 * catalogue with only Photoprint and Calendar, no instant photos, a customization matching
	 * none of the tested flags, a null cases URL and a non-null more URL gives WELCOME, BOOK,
	 * FOTO, CALENDAR, GIFT.
	 */
	private List<PageType> getDefaultCategories(CWMCustomization custModule, CWMXTCIService xtciService, CWMResources rsc) {
		ArticleProvider ap = rsc.getFactory().getArticleProvider();
		List<PageType> categories = new ArrayList<>();

		categories.add(PageType.WELCOME);

		categories.add(PageType.BOOK);

		if (hasPhotos(ap) || hasCreativePhotos(ap)) {
			categories.add(PageType.FOTO);
		}

		if (hasPhotoScreens(ap) || hasPoster(ap)) {
			categories.add(PageType.WALL_ART);
		}

		if (hasGreetingCards(ap)) {
			categories.add(PageType.GREETING_CARDS);
		}

		if (hasPostcards(ap)) {
			categories.add(PageType.POSTCARD);
		}

		if (hasCalendar(ap)) {
			categories.add(PageType.CALENDAR);
		}

		// Blocks until the XTCI cases lookup completes.
		if (hasURLCase(custModule, xtciService)) {
			categories.add(PageType.CASES);
		}

		if (hasInstantPhotos(ap)) {
			boolean propVisibility = true;
			// Instant print stays hidden for the three customizations tested here, even when the
			// catalogue offers it.
			if (custModule.isCustDm() || custModule.isCustFnac() || custModule.isCustLeclerc()) {
				propVisibility = false;
			}
			if (propVisibility) {
				categories.add(PageType.INSTANTPRINT);
			}
		}

		if (hasURLMore(custModule, xtciService)) {
			boolean propVisibility = true;
			// GIFT is withheld for the two customizations tested here, even when a more URL
			// exists.
			if (custModule.isCustPixum() || custModule.isCustSystemeU()) {
				propVisibility = false;
			}
			if (propVisibility) {
				categories.add(PageType.GIFT);
			}
		}
		return categories;
	}

	private boolean hasPhotos(ArticleProvider ap) {
		return ap.hasCategory(ArticleCategory.Photoprint);
	}

	private boolean hasCreativePhotos(ArticleProvider ap) {
		return ap.hasCategory(ArticleCategory.PrintCreative);
	}

	private boolean hasPhotoScreens(ArticleProvider ap) {
		return ap.hasCategory(ArticleCategory.Photoscreen);
	}

	private boolean hasPoster(ArticleProvider ap) {
		return ap.hasCategory(ArticleCategory.Poster);
	}

	private boolean hasGreetingCards(ArticleProvider ap) {
		return ap.hasCategory(ArticleCategory.GreetingCard);
	}

	private boolean hasPostcards(ArticleProvider ap) {
		// Either that specific article number or any article in the Card category is enough.
		return ap.hasArticle(7026) || ap.hasCategory(ArticleCategory.Card);
	}

	private boolean hasCalendar(ArticleProvider ap) {
		return ap.hasCategory(ArticleCategory.Calendar);
	}

	private boolean hasInstantPhotos(ArticleProvider ap) {
		return ap.hasPhotosSofort();
	}

	/**
	 * Returns the field itself, so callers share the list loaded from configuration.
	 */
	public List<PageType> getStartScreenCategories() {
		if (mStartScreenPages == null) {
			throw new InternalError("module not yet created");
		}
		return mStartScreenPages;
	}

	/**
	 * True only when the cases URL future yields a non-null value; two customizations are excluded
	 * before any lookup. get() waits without a timeout, so init blocks until the lookup ends.
	 * Interruption or failure logs a warning and gives false, with a separate message when
	 * Objects.traceContains finds UnknownHostException in the exception.
	 */
	private boolean hasURLCase(CWMCustomization custModule, CWMXTCIService xtciModule) {
		if (custModule.isCustPixum()) {
			return false;
		}
		if (custModule.isCustSystemeU()) {
			// has no case
			return false;
		}
		try {
			Future<String> urlCase = xtciModule.getXTCI().getURLSmartphoneCasesAsync();
			String result = urlCase.get();
			if (result != null) {
				return true;
			}
		} catch (InterruptedException e) {
			org.slf4j.LoggerFactory.getLogger(ServiceStartScreenCategories.class).warn("failed to retrieve urlCase from persistent Storage", e);
		} catch (ExecutionException e) {
			if (Objects.traceContains(e, UnknownHostException.class)) {
				org.slf4j.LoggerFactory.getLogger(ServiceStartScreenCategories.class).warn("Can't retrieve urlCase, coz doesn't have inet connection");
			} else {
				org.slf4j.LoggerFactory.getLogger(ServiceStartScreenCategories.class).warn("failed to retrieve urlCase from persistent Storage", e);
			}
		}
		return false;
	}

	/**
	 * Same contract as hasURLCase but for the more URL, and only one customization is excluded
	 * before the lookup.
	 */
	private boolean hasURLMore(CWMCustomization custModule, CWMXTCIService xtciModule) {
		if (custModule.isCustPixum()) {
			return false;
		}
		try {
			Future<String> urlMore = xtciModule.getXTCI().getURLMoreAsync();
			String result = urlMore.get();
			if (result != null) {
				return true;
			}
		} catch (InterruptedException e) {
			org.slf4j.LoggerFactory.getLogger(ServiceStartScreenCategories.class).warn("failed to retrieve urlMore from persistent Storage", e);
		} catch (ExecutionException e) {
			if (Objects.traceContains(e, UnknownHostException.class)) {
				org.slf4j.LoggerFactory.getLogger(ServiceStartScreenCategories.class).warn("Can't retrieve more URL, coz doesn't have inet connection");
			} else {
				org.slf4j.LoggerFactory.getLogger(ServiceStartScreenCategories.class).warn("failed to retrieve urlMore from persistent Storage", e);
			}
		}
		return false;
	}
}
