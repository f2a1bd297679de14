/*
 * Runs as a module that, on creation, compares stored article data with the connected XTCI service
 * and refreshes it either at once or in the background. cwModuleCreate asks mustRebuild whether
 * the keyaccount, the locale or the blocked-article set differ. A yes runs processUpdate on the
 * calling thread as an initial build; a no schedules it as a background task followed by a
 * configuration commit. processUpdate chooses between a full rebuild and a lighter update,
 * refreshes address layouts on a worker thread it waits for, then forks the session argument setup
 * and reconnect.
 */
package de.brilaro.cewe.resources.module;

import de.brilaro.cewe.app.CWModule;
import de.brilaro.cewe.app.CWModuleManager;
import de.brilaro.cewe.app.CriticalModuleException;
import de.brilaro.cewe.app.modules.CWMConfiguration;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.resources.CWResourcesFactory;
import de.brilaro.cewe.resources.internal.ImplArticleProvider;
import de.brilaro.cewe.resources.provider.addresslayoutprovider.AddressLayoutProvider;
import de.brilaro.cewe.xtci.CWMXTCIService;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.cewe.xtci.XTCIService;
import de.brilaro.cewe.xtci.enums.SessionEndMode;
import de.brilaro.cewe.xtci.model.Country;
import de.brilaro.cewe.xtci.model.Language;
import de.brilaro.cewe.xtci.model.OrderingDetailsResponse;
import de.brilaro.core.app.ModuleDependency;
import de.brilaro.core.concurrent.Forked;
import de.brilaro.core.concurrent.SimpleCondition;
import de.brilaro.core.concurrent.ThreadUtils;
import de.brilaro.core.lang.HashCalculator;
import de.brilaro.core.lang.Objects;
import de.brilaro.core.log.Log;

import java.io.IOException;
import java.sql.Connection;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import org.slf4j.LoggerFactory;

/**
 * Updates XTCI/XTCIService dependent values and compares present configuration to the XTCIService's one.
 */
public class CWMResourcesUpdateXTCIData extends CWModule {

    private String blockedArticlesHash;
    public static final String ID = CWMResourcesUpdateXTCIData.class.getName();
    private CWResourcesFactory factory;
    /**
     * Worker threads forked by updateAddressLayouts are placed in this group, under the uppermost
     * thread group.
     */
    private ThreadGroup mThreads = new ThreadGroup(ThreadUtils.getUppermostThreadGroup(), "xtci-update");


    /**
     * Adds CWMResources, CWMConfiguration and CWMXTCIService to any dependencies passed in;
     * cwModuleCreate fetches all three.
     */
    public CWMResourcesUpdateXTCIData(ModuleDependency... dependencys) {
        super(ID, ModuleDependency.mergeVar(dependencys, new ModuleDependency(CWMResources.ID),
                new ModuleDependency(CWMConfiguration.ID),
                new ModuleDependency(CWMXTCIService.ID)

        ));
    }

    @Override
    protected void cwModuleCreate(final CWModuleManager moduleManager) throws CriticalModuleException {
        final CWMConfiguration env = moduleManager.getModule(CWMConfiguration.class);
        final CWMResources res = moduleManager.getModule(CWMResources.class);
        final CWMXTCIService xtci = moduleManager.getModule(CWMXTCIService.class);

        boolean rebuild;

        try {
            // mustRebuild can throw EntityNotFoundException from getLocale, which aborts creation
            // here.
            rebuild = mustRebuild((ImplArticleProvider) res.getFactory().getArticleProvider(), xtci.getXTCI());

        } catch (EntityNotFoundException e) {
            throw new CriticalModuleException(e);
        }

        if (rebuild) {
            try {
                final ImplArticleProvider articleProvider = (ImplArticleProvider) res.getFactory().getArticleProvider();
                final AddressLayoutProvider addressLayoutProvider = res.getFactory().getAddressLayoutProvider();
                // The pooled connection is closed in finally, even when processUpdate throws.
                final Connection connection = res.getFactory().getConnectionPool().getConnection();
                try {
                    processUpdate(moduleManager, connection, articleProvider, addressLayoutProvider, xtci, true);
                } finally {
                    connection.close();
                }
            } catch (Exception e) {
                throw new CriticalModuleException("an update of the initial db was not possible", e);
            }
        } else {
            moduleManager.executeBackground("optional resource update", new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    final ImplArticleProvider articleProvider = (ImplArticleProvider) res.getFactory().getArticleProvider();
                    final AddressLayoutProvider addressLayoutProvider = res.getFactory().getAddressLayoutProvider();
                    final Connection connection = res.getFactory().getConnectionPool().getConnection();
                    try {
                        processUpdate(moduleManager, connection, articleProvider, addressLayoutProvider, xtci, false);
                    } finally {
                        connection.close();
                    }
                    env.commit();
                    return null;
                }
            });
        }
    }


    /**
     * Returns true at once when no keyaccount is stored. Otherwise all three checks run, rather
     * than stopping at the first hit, so each mismatch is logged. For example, equal keyaccounts
     * but locales de_DE versus en_GB give true. An EntityNotFoundException from getLocale reaches
     * the caller.
     */
    public boolean mustRebuild(ImplArticleProvider articleProvider, XTCIService xtci) throws EntityNotFoundException {
        final boolean difference = true;
        int ka;
        // no stored keyaccount means a rebuild is needed
        try {
            ka = articleProvider.getKeyaccount();
        } catch (EntityNotFoundException e) {
            return difference;
        }
        boolean doRebuild = false;

        String locale = articleProvider.getLocale().toString();
        if (xtci.getClientData().getKeyaccountId() != ka) {
            LoggerFactory.getLogger(CWMResourcesUpdateXTCIData.class).info("the current XTCIService keyaccount '{}' does not match the ArticleProvider's one '{}'", xtci.getClientData().getKeyaccountId(), ka);
            doRebuild = true;
        }

        if (!xtci.getClientData().getLocale().toString().equals(locale)) {
            LoggerFactory.getLogger(CWMResourcesUpdateXTCIData.class).info("the current XTCIService locale '{}' does not match the ArticleProvider's one '{}'", xtci.getClientData().getLocale(), locale);
            doRebuild = true;
        }

        // Hashes the blocked list stored in the provider and the deactivated list fetched from its
        // configuration; any hash difference counts as a change.
        String articlesHash = calcHashFromList(articleProvider.getBlockedArticles());
        String currentArticlesHash = calcHashFromList(ImplArticleProvider.fetchDeactivatedArticles(articleProvider.getConfiguration()));
        if (!articlesHash.equals(currentArticlesHash)) {
            LoggerFactory.getLogger(CWMResourcesUpdateXTCIData.class).info("the current blocked Articles Hash '{}' does not match the ArticleProvider's one '{}'", currentArticlesHash, articlesHash);
            doRebuild = true;
        }

        return doRebuild;
    }

    /**
     * Connects if needed, then loads the saved ordering details and saved locale, logging rather
     * than failing when either is absent. A full rebuild resets and commits the reloadable
     * resource cache and updates the provider from the service. The lighter path only feeds the
     * freshly fetched ordering details to the provider.
     */
    public void processUpdate(CWModuleManager moduleManager, Connection connection, ImplArticleProvider articleProvider, AddressLayoutProvider addressLayoutProvider, CWMXTCIService xtci, boolean init) throws Exception {
        // process update
        if (!xtci.getXTCI().isConnected()) {
            xtci.getXTCI().connect();
        }

        //retrieve saved ordering details from the article provider
        OrderingDetailsResponse savedOrderingResponse = null;
        try {
            savedOrderingResponse = articleProvider.getOrderingDetailsResponse();
        } catch (EntityNotFoundException e) {
            LoggerFactory.getLogger(getClass()).error("No saved response found!");
        }
        //retrieve current ordering details from the XTCIService
        OrderingDetailsResponse currentOrderingResponse = xtci.getXTCI().getOrderingDetails();

        Locale savedLocale;
        // Starts true so that a missing saved locale forces the full rebuild path.
        boolean localeChanged = true;
        try {
            savedLocale = articleProvider.getLocale();
            localeChanged = !xtci.getXTCI().getClientData().getLocale().equals(savedLocale);
        } catch (EntityNotFoundException e) {
            LoggerFactory.getLogger(getClass()).error("No saved locale found!");
        }

        // Short-circuits, so equalsInImportantAspects runs only when init is false, the locale is
        // unchanged and a saved response exists.
        if (init || localeChanged || savedOrderingResponse == null || !savedOrderingResponse.getContent().equalsInImportantAspects(currentOrderingResponse.getContent())) {
            //need rebuild xtci dependent data from xtciservice
            xtci.getReloadableResourceCache().resetCache();

            try {
                xtci.getReloadableResourceCache().commit();
            } catch (IOException e) {
                LoggerFactory.getLogger(getClass()).error("Could not commit reloadable resource cache!", e);
            }

            LoggerFactory.getLogger(CWMResourcesUpdateXTCIData.class).info("orderingdetails has changed, rebuilding");
            articleProvider.update(connection, xtci.getXTCI());
        } else {
            LoggerFactory.getLogger(CWMResourcesUpdateXTCIData.class).info("orderingdetails has not changed since last check, no rebuild needed");
            articleProvider.update(connection, currentOrderingResponse);
        }
        // updateAddressLayouts blocks until its worker finishes, so the layouts are refreshed
        // before the session arguments read them. setXTCIAddressParameters forks and returns, so
        // processUpdate can return before the reconnect happens.
        updateAddressLayouts(moduleManager);
        setXTCIAddressParameters(addressLayoutProvider, xtci.getXTCI());
    }


    private static void setXTCIAddressParameters(final AddressLayoutProvider addressLayoutProvider, final XTCIService xtci) throws Exception {
        // Fetches ordering details again and builds a locale from the first language and the first
        // country. It sets the session arguments from the private billing layout's flags for that
        // country and keyaccount, then disconnects and reconnects. Every exception, including an
        // empty country or language list, is logged inside the fork and not passed back.
        Forked.fork(() -> {
            try {
                OrderingDetailsResponse subResponse;
                subResponse = xtci.getOrderingDetails();

                Country country = subResponse.getContent().getCountries().getCountries().get(0);
                Language language = subResponse.getContent().getLanguages().getLanguages().get(0);
                Locale locale = new Locale(language.getId(), country.getId());

                int keyaccount = xtci.getClientData().getKeyaccountId();
                xtci.setSessionCreationArgs(
                        Arrays.asList(
                                addressLayoutProvider.getAddressLayout(AddressLayoutProvider.LayoutType.BILLING_PRIVATE, locale.getCountry(), keyaccount).gatherXTCIFlags()
                        )
                );
                //reconnect to apply the new session creation args
                xtci.disconnect(null, SessionEndMode.NORMAL, null);
                xtci.connect();
            } catch (Exception e) {
                Log.e(CWMResourcesUpdateXTCIData.class, e);
            }
        });
    }

    /**
     * Takes the provider's monitor before forking, so the worker blocks on its own synchronized
     * block until the caller enters wait() and releases the monitor. That ordering means notifyAll
     * cannot fire before anyone is waiting.
     */
    private void updateAddressLayouts(final CWModuleManager moduleManager) {
        final SimpleCondition condition = new SimpleCondition();
        final AddressLayoutProvider addressLayoutProvider = moduleManager.getModule(CWMResources.class).getFactory().getAddressLayoutProvider();
        synchronized (addressLayoutProvider) {
            // The cast selects the Runnable overload of forkInto.
            Forked.forkInto(mThreads, (Runnable) () -> {
                synchronized (addressLayoutProvider) {
                    try {
                        CWMXTCIService module = moduleManager.getModule(CWMXTCIService.class);
                        XTCIService xtci = module.getXTCI();
                        try {
                            // An interrupt during the update is swallowed and an IOException is
                            // logged. Unchecked exceptions leave the worker, but only after the
                            // finally block has released the waiter.
                            addressLayoutProvider.updateFromXTCI(xtci);
                        } catch (InterruptedException e) {
                            /*swallow exception*/
                        } catch (IOException e) {
                            Log.e(getClass(), "updateAddressLayouts failed", e);
                        }
                    } finally {
                        // Signals in finally so the caller's loop ends whatever the outcome. The
                        // condition flag, not the wakeup alone, ends the wait, which guards
                        // against spurious wakeups.
                        condition.signal();
                        addressLayoutProvider.notifyAll();
                    }
                }
            });
            // wait until the forked thread has finished its synchronized block
            try {
                // If the caller is interrupted, the method returns without waiting for the worker.
                while (!condition.isSignaled()) {
                    addressLayoutProvider.wait();
                }
            } catch (InterruptedException e) {
                /*swallow exception*/
            }
        }
    }

    @Override
    protected void cwModuleDestroy(CWModuleManager moduleManager) {
        // Calls destroy only when a factory has been set.
        if (factory != null) {
            factory.destroy();
        }
    }

    public CWResources getFactory() {
        return factory;
    }


    private static String calcHashFromList(List<String> strings) {
        // Feeds each string into a fresh calculator in list order and returns the resulting hash;
        // an empty list yields the hash of no input.
        HashCalculator calc = Objects.getHashCalculator();
        for (String string : strings) {
            calc.update(string);
        }
        return calc.getHash();
    }

}
