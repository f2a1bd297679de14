/*
 * Describes the tiles of the "more" area of the start screen and resolves where each one leads.
 * Each Config constant bundles image and string resources, an analytics action and an optional
 * boolean resource flag, and supplies its own getURL. Five of the six fetch their URL from the
 * XTCI service through TimedCache. A More wraps one Config with a ViewContext to turn resource ids
 * into text, decide visibility and build the click action. getValidValues orders the constants
 * with a shared ProductSorter and keeps those enabled by config, while isValidOnService and
 * getAction do the blocking lookups and are marked @NotInMain.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.more;

import com.j256.ormlite.logger.Logger;
import com.j256.ormlite.logger.LoggerFactory;

import de.brilaro.cewe.applib.core.analytics.actions.ExternalAction;
import de.brilaro.cewe.applib.core.utils.TimedCache;
import de.brilaro.cewe.cewefotowelt.R;
import de.brilaro.cewe.cewefotowelt.ui.UIController;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ViewContext;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.ProductSorter;
import de.brilaro.cewe.xtci.CWMXTCIService;
import de.brilaro.cewe.xtci.XTCIService;
import de.brilaro.core.lang.Objects;
import de.brilaro.core.text.UtilText;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import std.annotations.NotInMain;

public class More {


    /**
     * Per-tile data. A configBoolean of 0 means the tile has no flag and is always enabled; any
     * other value names a boolean resource that isEnabledByConfig reads.
     */
    public enum Config {
        HPS("HPS", R.drawable.prod_more_hps_01, R.string.startscreen_more_page_hps_title, R.string.startscreen_more_page_hps_subtitle, R.string.startscreen_more_page_hps_infoText, R.string.st_tile_more_open_browser, ExternalAction.HPS, R.bool.startscreen_show_more_hps_tile) {
            @Override
            public String getURL(ViewContext viewContext) throws ExecutionException, InterruptedException {
                UIController uiController = (UIController) de.brilaro.cewe.applib.core.ui.UIController.getInstance(viewContext.getContext());
                XTCIService xtciService = uiController.getCEWE().getModule(CWMXTCIService.class).getXTCI();
                int keyaccountId = xtciService.getClientData().getKeyaccountId();
                // The cache token joins "persistent:more/" with the type and adds the key account
                // id as text, so HPS for account 42 uses "persistent:more/HPS" and "42". The
                // lifetime 7 * 24 * 60 * 60 * 1000 is 604800000, which is seven days if counted in
                // milliseconds and still fits in an int.
                String url = TimedCache.loadOrFetch(uiController, new TimedCache.Token("persistent:more/" + type, "" + keyaccountId, 7 * 24 * 60 * 60 * 1000),
                        () -> xtciService.getURLHPSAsync().get());
                // A null URL stays null, so callers treat the tile as having no target.
                if (url == null) {
                    return null;
                }

                // The suffix is added after loadOrFetch returns, so the fetch lambda yields the
                // bare URL and each call appends it anew; for example, "u" becomes "u?clos=win".
                url += "?clos=win";
                return url;
            }
        },
        /**
         * The action text passed here is only the stored default; the override below picks the
         * text by Play Store support.
         */
        APPS("APPS", R.drawable.prod_more_apps_01, R.string.startscreen_more_page_more_apps_title, R.string.startscreen_more_page_more_apps_subtitle, R.string.empty, R.string.st_tile_postcardapp_info_app_redirect_subtext, ExternalAction.STORE, R.bool.startscreen_show_more_apps_tile) {
            @Override
            public int getActionTextRes(ViewContext viewContext) {
                if (UtilMore.isPlayStoreSupported(viewContext.getContext())) {
                    return R.string.st_tile_postcardapp_info_app_redirect_subtext;
                } else {
                    return R.string.st_tile_more_open_browser;
                }
            }

            @Override
            public String getURL(ViewContext viewContext) throws ExecutionException, InterruptedException {
                UIController uiController = (UIController) de.brilaro.cewe.applib.core.ui.UIController.getInstance(viewContext.getContext());
                XTCIService xtciService = uiController.getCEWE().getModule(CWMXTCIService.class).getXTCI();
                int keyaccountId = xtciService.getClientData().getKeyaccountId();
                String url = TimedCache.loadOrFetch(uiController, new TimedCache.Token("persistent:more/" + type, "" + keyaccountId, 7 * 24 * 60 * 60 * 1000),
                        () -> {
                            // The newer apps URL is tried first. When isBlank reports it blank,
                            // the older endpoint is asked instead, and its answer is returned even
                            // if that one is blank too.
                            String newUrl = xtciService.getNewURLAppsAsync().get();
                            if(UtilText.isBlank(newUrl)) {
                                newUrl = xtciService.getURLAppsAsync().get();
                            }
                            return newUrl;
                        });
                return url;
            }
        },
        /**
         * Passes 0 as the flag, so isEnabledByConfig always reports this tile as enabled.
         */
        EXAMPLES("EXAMPLES", R.drawable.prod_more_kundenbeispiele_01, R.string.startscreen_more_page_cfb_title, R.string.startscreen_more_page_cfb_subtitle, R.string.empty, R.string.st_tile_more_open_browser, ExternalAction.EXAMPLES, 0) {
            @Override
            public String getURL(ViewContext viewContext) throws ExecutionException, InterruptedException {
                UIController uiController = (UIController) de.brilaro.cewe.applib.core.ui.UIController.getInstance(viewContext.getContext());
                XTCIService xtciService = uiController.getCEWE().getModule(CWMXTCIService.class).getXTCI();
                int keyaccountId = xtciService.getClientData().getKeyaccountId();
                String url = TimedCache.loadOrFetch(uiController, new TimedCache.Token("persistent:more/" + type, "" + keyaccountId, 7 * 24 * 60 * 60 * 1000),
                        () -> xtciService.getURLCustomerExamplesAsync().get());
                return url;
            }
        },
        MYPHOTOS("MYPHOTOS", R.drawable.prod_more_cmp_01, R.string.startscreen_more_page_cmp_title, R.string.startscreen_more_page_cmp_infoText, R.string.empty, R.string.pb_cifs_dialog_more_informations, ExternalAction.MYPHOTOS_TILE, R.bool.startscreen_show_more_myphotos_tile) {

            @Override
            public String getURL(ViewContext viewContext) throws ExecutionException, InterruptedException {
                UIController uiController = (UIController) de.brilaro.cewe.applib.core.ui.UIController.getInstance(viewContext.getContext());
                XTCIService xtciService = uiController.getCEWE().getModule(CWMXTCIService.class).getXTCI();
                // Built directly from the key account id, with no cache and no URL fetch, so this
                // getURL never returns null.
                return "https://www.gallery.example/index.html?keyacc=" + xtciService.getClientData().getKeyaccountId();

            }

        },
        /**
         * GIFTS and SMARTPHONECASES share one flag resource, so they are shown or hidden together.
         */
        GIFTS("GIFTS", R.drawable.prod_more_products_01, R.string.startscreen_more_title, R.string.startscreen_more_subtitle, R.string.empty, R.string.st_tile_more_open_browser, null, R.bool.startscreen_show_gifts_and_cases_in_more_area) {
            @Override
            public String getURL(ViewContext viewContext) throws ExecutionException, InterruptedException {
                UIController uiController = (UIController) de.brilaro.cewe.applib.core.ui.UIController.getInstance(viewContext.getContext());
                XTCIService xtciService = uiController.getCEWE().getModule(CWMXTCIService.class).getXTCI();
                int keyaccountId = xtciService.getClientData().getKeyaccountId();
                String url = TimedCache.loadOrFetch(uiController, new TimedCache.Token("persistent:more/" + type, "" + keyaccountId, 7 * 24 * 60 * 60 * 1000),
                        () -> xtciService.getURLMoreAsync().get());
                return url;
            }
        },
        SMARTPHONECASES("SMARTPHONECASES", R.drawable.prod_more_handy_01, R.string.st_subtop_mobilecase, R.string.startscreen_cases_subtitle, R.string.empty, R.string.st_tile_more_open_browser, null, R.bool.startscreen_show_gifts_and_cases_in_more_area) {
            @Override
            public String getURL(ViewContext viewContext) throws ExecutionException, InterruptedException {
                UIController uiController = (UIController) de.brilaro.cewe.applib.core.ui.UIController.getInstance(viewContext.getContext());
                XTCIService xtciService = uiController.getCEWE().getModule(CWMXTCIService.class).getXTCI();
                int keyaccountId = xtciService.getClientData().getKeyaccountId();
                String url = TimedCache.loadOrFetch(uiController, new TimedCache.Token("persistent:more/" + type, "" + keyaccountId, 7 * 24 * 60 * 60 * 1000),
                        () -> xtciService.getURLSmartphoneCasesAsync().get());
                return url;

            }
        };


        /**
         * Type string used in the cache tokens and in the warning logged by getAction.
         */
        public final String type;
        public final int imageId;
        public final int titleRes;
        public final int subtitleRes;
        public final int infoTextRes;
        public final int actionTextRes;
        public final ExternalAction externalAction;
        public final int configBoolean;


        Config(String type, int imageId, int titleRes, int subtitleRes, int infoTextRes, int actionTextRes, ExternalAction externalAction, int configBoolean) {
            this.type = type;
            this.imageId = imageId;
            this.titleRes = titleRes;
            this.subtitleRes = subtitleRes;
            this.infoTextRes = infoTextRes;
            this.actionTextRes = actionTextRes;
            this.externalAction = externalAction;
            this.configBoolean = configBoolean;
        }

        /**
         * Returns the constructor value by default; APPS overrides this to choose by Play Store
         * support.
         */
        public int getActionTextRes(ViewContext viewContext) {
            return actionTextRes;
        }

        public boolean isEnabledByConfig(ViewContext viewContext) {
            if (configBoolean == 0) {
                return true;
            }
            return viewContext.getContext().getResources().getBoolean(configBoolean);
        }

        /**
         * Implementations may wait on service futures; their ExecutionException and
         * InterruptedException pass up to the caller.
         */
        public abstract String getURL(ViewContext viewContext) throws ExecutionException, InterruptedException;


    }

    private final ViewContext mViewContext;
    private final Config mConfig;

    /**
     * Static, so one sorter serves every call of getValidValues.
     */
    private static ProductSorter<Config> sProductSorter = new ProductSorter<>();

    public More(ViewContext viewContext, Config config) {
        mViewContext = viewContext;
        mConfig = config;
    }

    public Config getConfig() {
        return mConfig;
    }

    public String getType() {
        return mConfig.type;
    }

    public int getImageRes() {
        return mConfig.imageId;
    }

    public String getTitle() {
        return mViewContext.getContext().getString(mConfig.titleRes);
    }

    public String getSubtitle() {
        return mViewContext.getContext().getString(mConfig.subtitleRes);
    }

    public String getInfoText() {
        return mViewContext.getContext().getString(mConfig.infoTextRes);
    }

    public String getActionText() {
        return mViewContext.getContext().getString(mConfig.getActionTextRes(mViewContext));
    }

    @NotInMain
    private String getUrl() throws ExecutionException, InterruptedException {
        return mConfig.getURL(mViewContext);
    }

    /**
     * For APPS with Play Store support, returns a runnable that opens the store without loading
     * any URL. Otherwise it loads the URL and returns a runnable that opens it in the browser. A
     * null URL or an ExecutionException, which is logged, yields null, while InterruptedException
     * propagates.
     */
    @NotInMain
    public Runnable getAction() throws InterruptedException {
        if (mConfig == Config.APPS) {
            // we have a special handling
            if (!UtilMore.isPlayStoreSupported(mViewContext.getContext())) {
                // no play store available, fall through to the browser
            } else {
                // open playstore
                return () -> UtilMore.openPlayStoreAdjust(mViewContext.getContext(), mConfig.externalAction);
            }
        }

        try {
            // The lambda captures s, so the runnable opens the URL loaded now, not one read when
            // it runs.
            String s = getUrl();
            if (s != null) {
                return () -> UtilMore.openBrowser(mViewContext.getContext(), s, mConfig.externalAction);
            }
        } catch (ExecutionException e) {
            Logger log = LoggerFactory.getLogger(More.class);
            log.warn("failed to load action from tile " + getType(), e);
        }
        return null;
    }

    /**
     * APPS is the only tile accepted without a service check; getChoices in SelectionStateMore
     * branches on this.
     */
    public boolean needsOnServiceValidation() {
        return mConfig != Config.APPS;
    }

    /**
     * MYPHOTOS skips its URL, which is never null, and instead asks whether the key account's
     * trading partner supports it; a failed check counts as unsupported.
     */
    @NotInMain
    public boolean isValidOnService() throws InterruptedException {
        if (mConfig == Config.MYPHOTOS) {
            UIController uiController = (UIController) UIController.getInstance(mViewContext.getContext());
            int keyaccountId = uiController.getCEWE().getModule(CWMXTCIService.class).getXTCI().getClientData().getKeyaccountId();
            try {
                return UtilMore.isCMPSupportedByTradingPartner(uiController, keyaccountId);
            } catch (ExecutionException e) {
                Logger log = LoggerFactory.getLogger(More.class);
                log.warn("failed to check cmp support");
                return false;
            }
        }
        // Any other tile is valid when its URL resolves to non-null, and a failed lookup counts as
        // invalid.
        try {
            String s = getUrl();

            return s != null;
        } catch (ExecutionException e) {
            return false;


        }
    }


    /**
     * Checks only the resource flag and makes no service call; the service check is the separate
     * isValidOnService.
     */
    public boolean isValid() {
        return mConfig.isEnabledByConfig(mViewContext);
    }

    public static List<More> getValidValues(ViewContext viewContext) {

        List<More> res = new ArrayList<>();
        // The sorter gets both order arrays and all constants and decides inside which order
        // applies. Only flag-enabled tiles are kept, and the service check is left to the caller.
        for (Config config : sProductSorter.getSortedProducts(viewContext, R.array.startscreen_more_order_summer, R.array.startscreen_more_order_winter, Config.values())) {
            More more = new More(viewContext, config);
            if (more.isValid()) {
                res.add(more);
            }
        }
        return res;
    }

    /**
     * Equality and hash look only at mConfig, so two More objects with different ViewContexts but
     * the same Config are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        More more = (More) o;
        return Objects.equals(mConfig, more.mConfig);
    }

    @Override
    public int hashCode() {
        return mConfig != null ? mConfig.hashCode() : 0;
    }
}
