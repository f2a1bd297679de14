/*
 * Brings the local article data in line with the XTCI service when an instance is built. The
 * constructor calls init, which uses mustRebuild to compare the keyaccount, the locale and the
 * blocked articles of the article provider with the service. If any differ, processUpdate runs at
 * once with a forced rebuild, and a failure ends construction. If none differ, the same update
 * runs as a background task without forcing, and the configuration is committed afterwards.
 * processUpdate chooses between storing fresh ordering details and a full rebuild. It then
 * reconnects the service with session arguments taken from the billing address layout.
 */
package de.brilaro.cewe.resources.service;

import de.brilaro.cewe.app.modules.CWMConfiguration;
import de.brilaro.cewe.resources.internal.ImplArticleProvider;
import de.brilaro.cewe.resources.module.CWMResources;
import de.brilaro.cewe.resources.module.CWMResourcesUpdateXTCIData;
import de.brilaro.cewe.resources.provider.addresslayoutprovider.AddressLayoutProvider;
import de.brilaro.cewe.xtci.CWMXTCIService;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.cewe.xtci.XTCIService;
import de.brilaro.cewe.xtci.enums.SessionEndMode;
import de.brilaro.cewe.xtci.model.Country;
import de.brilaro.cewe.xtci.model.Language;
import de.brilaro.cewe.xtci.model.OrderingDetailsResponse;
import de.brilaro.core.concurrent.Forked;
import de.brilaro.core.concurrent.GCD;
import de.brilaro.core.lang.HashCalculator;
import de.brilaro.core.lang.Objects;
import de.brilaro.core.log.Log;

import java.sql.Connection;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import org.slf4j.LoggerFactory;

import std.datasource.DataSource;

public class ServiceResourcesUpdateXTCIData {

    private String blockedArticlesHash;

    public final static String ID = "de.brilaro.cewe.resources.service.ServiceResourcesUpdateXTCIData";

    public ServiceResourcesUpdateXTCIData(final CWMConfiguration env, CWMResources res, CWMXTCIService xtci) {
        init(env, res, xtci);
    }

    /**
     * Check if a rebuild is needed
     * 
     * @param provider
     * @param service
     * @return true = rebuild needed
     * @throws EntityNotFoundException
     */
    public static boolean mustRebuild(final ImplArticleProvider provider, final XTCIService service) throws EntityNotFoundException {
        // All three checks run even after one fails, so each mismatch is logged before the single
        // result is returned.
        boolean rebuild = false;

        final int keyaccount = provider.getKeyaccount();
        final String locale = provider.getLocale().toString();

        // check localization and keyaccount
        if (service.getClientData().getKeyaccountId() != keyaccount) {
            LoggerFactory.getLogger(ServiceResourcesUpdateXTCIData.class).info("the current XTCIService keyaccount '{}' does not match the ArticleProvider's one '{}'", service.getClientData().getKeyaccountId(), keyaccount);
            rebuild = true;
        }
        if (!service.getClientData().getLocale().toString().equals(locale)) {
            LoggerFactory.getLogger(ServiceResourcesUpdateXTCIData.class).info("the current XTCIService locale '{}' does not match the ArticleProvider's one '{}'", service.getClientData().getLocale(), locale);
            rebuild = true;
        }

        // check blocked articles

        final String b = calcHashFromList(provider.getBlockedArticles());
        // The stored blocked list is compared with a freshly fetched list of deactivated articles
        // through their hashes; each list is hashed in its given order.
        final String fetched = calcHashFromList(ImplArticleProvider.fetchDeactivatedArticles(provider.getConfiguration()));

        if (!b.equals(fetched)) {
            LoggerFactory.getLogger(ServiceResourcesUpdateXTCIData.class).info("the current blocked Articles Hash '{}' does not match the ArticleProvider's one '{}'", fetched, b);
            rebuild = true;
        }

        return rebuild;
    }

    protected void init(final CWMConfiguration env, final CWMResources res, final CWMXTCIService xtci) {

        boolean rebuild;

        try {
            rebuild = mustRebuild((ImplArticleProvider) res.getFactory().getArticleProvider(), xtci.getXTCI());
        } catch (EntityNotFoundException e) {
            // A missing entity during the check ends construction with an unchecked exception.
            throw new RuntimeException(e);
        }
        
        if (rebuild) {
            // blocking
            try {

                ImplArticleProvider provider = (ImplArticleProvider) res.getFactory().getArticleProvider();
                AddressLayoutProvider addressLayoutProvider = res.getFactory().getAddressLayoutProvider();
                // The pooled connection is closed in the finally block, so it is returned even
                // when the update throws.
                Connection conn = res.getFactory().getConnectionPool().getConnection();
                
                try {
                    // Passing true makes processUpdate skip the ordering-details comparison and
                    // always rebuild.
                    processUpdate(res.getFactory().getResources(), conn, provider ,addressLayoutProvider,  xtci.getXTCI(),true); // the db is initial and therefore must be forced to build
                }
                finally {
                    conn.close();
                }
            } catch (Exception e) {
                throw new RuntimeException("an update of the initial db was not possible", e);
            }
        } else {

            // non blocking
            GCD.submit("optional resource update", new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    // Runs on the GCD task, so the constructor returns at once, and exceptions
                    // from here never reach it.
                    ImplArticleProvider provider = (ImplArticleProvider) res.getFactory().getArticleProvider();
                    AddressLayoutProvider addressLayoutProvider = res.getFactory().getAddressLayoutProvider();                                        
                    Connection conn = res.getFactory().getConnectionPool().getConnection();
                    try {
                        processUpdate(res.getFactory().getResources(), conn, provider, addressLayoutProvider, xtci.getXTCI(), false);
                    } finally {
                        conn.close();
                    }
                    // The commit is reached only when processUpdate returns normally, because any
                    // exception above skips it.
                    env.commit();
                    return null;
                }
            });

        }
    }

    public static void processUpdate(DataSource source, Connection connection, ImplArticleProvider provider, AddressLayoutProvider addressLayoutProvider, XTCIService service, boolean forceRebuild) throws Exception {

        if (!service.isConnected()) {
            service.connect();
        }

        OrderingDetailsResponse service_repsonse = provider.getOrderingDetailsResponse();
        OrderingDetailsResponse fetched_response = service.getOrderingDetails();

        // The locale is checked on its own, because the ordering details can match while the
        // locale differs.
        boolean localeChanged = !(service.getClientData().getLocale().equals(provider.getLocale()));
        // Only the combination of no forcing, an unchanged locale and content equal in important
        // aspects takes the cheap path that stores the fetched details. Any other combination, for
        // example forceRebuild true, rebuilds from the service.
        if (!forceRebuild && !localeChanged && service_repsonse.getContent().equalsInImportantAspects(fetched_response.getContent())) {
            LoggerFactory.getLogger(ServiceResourcesUpdateXTCIData.class).info("orderingdetails has not changed since last check, no rebuild needed");
            // important to store the orderingdetails
            provider.update(connection, fetched_response);
        } else {
            // the ordering details have changed
            LoggerFactory.getLogger(ServiceResourcesUpdateXTCIData.class).info("orderingdetails has changed, rebuilding");
            provider.update(connection, service);
        }
        
        // re set parameters
        setXTCIAddressParameters(addressLayoutProvider, service);
    }
    
    /**
     * The work runs in a forked task, so processUpdate can return before the service reconnects,
     * and errors are only logged.
     */
    private static void setXTCIAddressParameters(AddressLayoutProvider addressLayoutProvider, final XTCIService service) throws Exception{
        /**
         * Set XTCI Address Parameters for further use:
         */
        Forked.fork(() -> {
            try {
                Country country;
                Language language;
                OrderingDetailsResponse orderingDetails;
                final int keyaccount;
    
                orderingDetails = service.getOrderingDetails();
                // Only the first country and the first language are used; an empty list throws,
                // and the exception is logged.
                country = orderingDetails.getContent().getCountries().getCountries().get(0);
                language = orderingDetails.getContent().getLanguages().getLanguages().get(0);
                Locale locale = new Locale(language.getId(), country.getId());
                keyaccount = service.getClientData().getKeyaccountId();
    
                // The session arguments are the XTCI flags of the private billing layout for that
                // country and keyaccount. The disconnect and connect that follow open a new
                // session that uses them.
                service.setSessionCreationArgs(Arrays.asList(addressLayoutProvider.getAddressLayout(AddressLayoutProvider.LayoutType.BILLING_PRIVATE, locale.getCountry(), keyaccount).gatherXTCIFlags()));
                service.disconnect(null, SessionEndMode.NORMAL, null);
                service.connect();
            } catch (Exception e) {
                Log.e(CWMResourcesUpdateXTCIData.class, e);
            }
        });
    }

    /**
     * Hash over all strings
     * @param list strings
     * @return Hash
     */
    private static String calcHashFromList(List<String> list) {
        // Each string is fed into one hash calculator in list order, and one hash is returned for
        // the whole list.
        final HashCalculator hc = Objects.getHashCalculator();

        for (String s : list) {
            hc.update(s);
        }

        return hc.getHash();
    }

}
