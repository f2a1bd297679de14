/*
 * Wraps an XTCI backend client with a session lifecycle, login state, short-lived caches and a
 * futures-based facade. Most blocking methods first call needSession and, where a user is
 * required, needLogin; they then delegate to mXTCI with the current server data and session and
 * return the backend response. Every ...Async method submits the matching blocking call to a
 * one-thread executor, so queued calls run one at a time in submission order. Session expiry and
 * the 12-hour caches are judged against a server clock, which is estimated from the timestamp
 * received at connect plus the elapsed realtime since then. When the backend does not keep user
 * data, user and address changes are recorded in a static map keyed by client and login, and are
 * replayed after each later password login.
 */
package de.brilaro.cewe.xtci;

import com.brilaro.wdg.Chrono;

import de.brilaro.cewe.xtci.enums.AddressEnums;
import de.brilaro.cewe.xtci.enums.Bool;
import de.brilaro.cewe.xtci.enums.DOI;
import de.brilaro.cewe.xtci.enums.DeliveryType;
import de.brilaro.cewe.xtci.enums.DiscountType;
import de.brilaro.cewe.xtci.enums.KeyaccountsVisibility;
import de.brilaro.cewe.xtci.enums.SessionEndMode;
import de.brilaro.cewe.xtci.enums.SessionEndReason;
import de.brilaro.cewe.xtci.enums.ShippingGroup;
import de.brilaro.cewe.xtci.enums.TransferModel;
import de.brilaro.cewe.xtci.internal.ReloadableResourcesCache;
import de.brilaro.cewe.xtci.model.Address;
import de.brilaro.cewe.xtci.model.AddressCheckResponse;
import de.brilaro.cewe.xtci.model.AddressError;
import de.brilaro.cewe.xtci.model.AddressLayoutFile;
import de.brilaro.cewe.xtci.model.Addresses;
import de.brilaro.cewe.xtci.model.ClientStrategyException;
import de.brilaro.cewe.xtci.model.ClientStrategyExceptions;
import de.brilaro.cewe.xtci.model.Coupon;
import de.brilaro.cewe.xtci.model.CouponCampaign;
import de.brilaro.cewe.xtci.model.CouponCheckResponse;
import de.brilaro.cewe.xtci.model.CouponData;
import de.brilaro.cewe.xtci.model.Currency;
import de.brilaro.cewe.xtci.model.Doi;
import de.brilaro.cewe.xtci.model.GenericKeyaccountsResponse;
import de.brilaro.cewe.xtci.model.Group;
import de.brilaro.cewe.xtci.model.InnerElementBoolean;
import de.brilaro.cewe.xtci.model.InnerElementInt;
import de.brilaro.cewe.xtci.model.InnerElementString;
import de.brilaro.cewe.xtci.model.LocationListResponse;
import de.brilaro.cewe.xtci.model.LoyaltyPartnerData;
import de.brilaro.cewe.xtci.model.OrderCalculationRequest;
import de.brilaro.cewe.xtci.model.OrderCalculationResponse;
import de.brilaro.cewe.xtci.model.OrderCalculationStatelessRequest;
import de.brilaro.cewe.xtci.model.OrderDeclarationRequest;
import de.brilaro.cewe.xtci.model.OrderDeclarationResponse;
import de.brilaro.cewe.xtci.model.OrderFinishResponse;
import de.brilaro.cewe.xtci.model.OrderSource;
import de.brilaro.cewe.xtci.model.OrderingDetailsResponse;
import de.brilaro.cewe.xtci.model.PickupPointListResponse;
import de.brilaro.cewe.xtci.model.PricelistResponse;
import de.brilaro.cewe.xtci.model.ReloadableResource;
import de.brilaro.cewe.xtci.model.ReloadableResourceResponse;
import de.brilaro.cewe.xtci.model.SessionInfo;
import de.brilaro.cewe.xtci.model.SessionResponse;
import de.brilaro.cewe.xtci.model.SitemapResponse;
import de.brilaro.cewe.xtci.model.SitemapResponseCat;
import de.brilaro.cewe.xtci.model.SitemapResponsePage;
import de.brilaro.cewe.xtci.model.StoreLocation;
import de.brilaro.cewe.xtci.model.TermsResponse;
import de.brilaro.cewe.xtci.model.Upload;
import de.brilaro.cewe.xtci.model.UploadCtrlResponse;
import de.brilaro.cewe.xtci.model.UserInsertRequest;
import de.brilaro.cewe.xtci.model.UserResponse;
import de.brilaro.cewe.xtci.model.UserResponseContent;
import de.brilaro.cewe.xtci.model.UserUpdateRequest;
import de.brilaro.cewe.xtci.model.UserUpdateResponse;
import de.brilaro.core.concurrent.CalledHereCallback;
import de.brilaro.core.concurrent.ListenableFuture;
import de.brilaro.core.concurrent.ListeningExecutorService;
import de.brilaro.core.concurrent.MoreExecutors;
import de.brilaro.core.concurrent.NamedThreadFactory;
import de.brilaro.core.i18n.CurrencyCode;
import de.brilaro.core.lang.Objects;
import de.brilaro.core.lang.ProgressByteStream;
import de.brilaro.core.lang.ProgressCallback;
import de.brilaro.core.log.Log;
import de.brilaro.core.net.MimeTypeMap;
import de.brilaro.core.text.Obfuscator;

import java.io.File;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds one session at a time for the server and client given at construction. Connection and
 * login state can be rebuilt from a SessionInfo. destroy() shuts down the worker executor and the
 * backing client.
 */
public class XTCIService {


    /**
     * Used with String.matches, so the whole string must fit the pattern. The character classes
     * list only lower-case letters and no case-insensitive flag is given, so createUser rejects an
     * address that contains upper-case letters.
     */
    private static final String EMAILPATTERN = "[a-z0-9!#$%&'*+/=?^_`{|}~-]+(?:\\.[a-z0-9!#$%&'*+/=?^_`{|}~-]+)*@(?:[a-z0-9](?:[a-z0-9-]*[a-z0-9])?\\.)+[a-z0-9](?:[a-z0-9-]*[a-z0-9])?";

    /**
     * When the client's keyaccount id equals this value, determineSSOProperties sets
     * mXTCIPersistsUserData to false whatever the ordering details say. User changes for that
     * client are then recorded for replay.
     */
    private static final int KA_DE_PIXUM = 1291;
    /**
     * key ist mandant und login
     */
    private static Map<MissingBackChannelCacheKey, List<ModOperation>> mUpdatedUserCache = new ConcurrentHashMap<>();
    private static Logger logger;
    /**
     * Monitor for the session, clock and cache fields. isConnected keeps it held while it connects
     * or reconnects, so a full network round trip can run under it and other threads wait to enter
     * it meanwhile.
     */
    private Object mConfigLock = new Object();
    /**
     * When true, exec attaches a CalledHereCallback to every submitted future.
     */
    private boolean mDebug;
    private int mSecondsToInvalidateUserCache = 60;
    /**
     * When true, internalIsConnected replaces an expired session with a new one and repeats the
     * last login. When false, an expired session makes isConnected return false and needSession
     * throw.
     */
    private boolean mAutoReconnectAfterSessionLifeEnd = true;
    /**
     * When true, isConnected opens a session on demand if none exists. The first needSession call
     * therefore connects implicitly.
     */
    private boolean mAutoConnect = true;
    private XTCI mXTCI;
    private XTCIServerData mServer;
    private XTCIClientData mClient;
    private ReloadableResourcesCache mReloadableResourcesCache;
    /**
     * Session id. Null means not connected. It is set by the SessionInfo constructor and by
     * internalConnect, and cleared by internalDisconnect and by the expiry path in
     * internalIsConnected.
     */
    private String mSession;
    /**
     * Expiry time of the session in estimated server time, compared against getCurrentServerTime
     * rather than the device clock.
     */
    private Date mSessionValidUntil;
    /**
     * Kept in memory so that an expired session can be logged in again. updateUser also copies
     * mLoginPwd into every update request.
     */
    private String mLoginName;
    private String mLoginPwd;
    /**
     * Token of the last token login. connect() passes it on as the balancing key.
     * internalLoginWithOAuth clears the password, so the name and token alone then identify the
     * login.
     */
    private String mOAuthToken;
    /**
     * Tri-state. Null means not determined yet. determineSSOProperties fills it lazily, and
     * internalDisconnect resets it to null.
     */
    private Boolean mHasSingleSignOn;
    /**
     * Tri-state like mHasSingleSignOn. false makes user and address updates record replayable
     * operations in the static cache.
     */
    private Boolean mXTCIPersistsUserData;
    /**
     * Handed to every session creation, including the one-off session of requestNewPassword. It is
     * kept across disconnects.
     */
    private List<String> mSessionCreationArgs;
    /**
     * Keyed by store id. Entries never expire by time and are cleared only on disconnect.
     */
    private Map<Long, StoreLocation> mCachedStoreLocations;
    /**
     * Keyed by pickup point id alone. Like the store cache, it is cleared only on disconnect.
     */
    private Map<String, StoreLocation> mCachedPickupPointLocations;
    /**
     * Cached resource list together with its end-of-life time in server time, valid for 12 hours
     * after a fetch.
     */
    private ReloadableResourceResponse mCachedReloadableResources;
    private Date mCachedReloadableResourcesEOL;
    /**
     * Cached ordering details together with their end-of-life time. Several feature checks read
     * from it (double opt-in, SSO, currency, delivery types).
     */
    private OrderingDetailsResponse mCachedOrderingDetails;
    private Date mCachedOrderingDetailsEOL;
    /**
     * Elapsed-realtime reading taken when the server timestamp below was stored.
     * getCurrentServerTime adds the time passed since this reading.
     */
    private long mElapsedTimeWhenConnected;
    /**
     * Server timestamp from the last session creation. On the resume path it is the device time
     * instead.
     */
    private Date mServerTimeWhenConnected;
    /**
     * Single worker thread, so async operations never overlap each other. They can still overlap
     * direct blocking calls made from other threads.
     */
    private ListeningExecutorService mExecutor;

    static {
        logger = LoggerFactory.getLogger(XTCIService.class);
    }

    /**
     * No session is resumed and no resource cache is given. Because mAutoConnect starts true, the
     * first call that needs a session connects.
     */
    public XTCIService(XTCI xtci, XTCIServerData server, XTCIClientData client) {
        this(xtci, server, client, null, null);
    }

    public XTCIService(XTCI xtci, XTCIServerData server, XTCIClientData client, ReloadableResourcesCache rrCache) {
        this(xtci, server, client, null, rrCache);
    }

    /**
     * Restores the session, credentials, flags and creation args from a SessionInfo such as one
     * built by getSessionInfo. Nothing is sent to the server here. The restored session is only
     * checked for expiry once isConnected runs.
     */
    public XTCIService(XTCI xtci, XTCIServerData server, XTCIClientData client, SessionInfo sessionData) {
        this(xtci, server, client, sessionData, null);
    }

    /**
     * xtci, server and client are required and a null one raises IllegalArgumentException.
     * sessionData and rrCache may be null. A null rrCache is passed on as null to sitemap and
     * address layout downloads.
     */
    public XTCIService(XTCI xtci, XTCIServerData server, XTCIClientData client, SessionInfo sessionData,
                       ReloadableResourcesCache rrCache) {
        if (xtci == null || server == null || client == null) {
            throw new IllegalArgumentException();
        }
        mXTCI = xtci;
        mServer = server;
        mClient = client;
        mReloadableResourcesCache = rrCache;
        if (sessionData != null) {
            mSession = sessionData.getSession();
            mSessionValidUntil = sessionData.getSessionValidUntil();
            mLoginName = sessionData.getLoginName();
            mLoginPwd = sessionData.getLoginPwd();
            mOAuthToken = sessionData.getOAuthToken();
            mHasSingleSignOn = sessionData.getHasSingleSignOn();
            mXTCIPersistsUserData = sessionData.getXTCIPersistsUserData();
            mSessionCreationArgs = sessionData.getSessionCreationArgs();
        }
        // Initial capacity 100, load factor 0.9 and concurrency level 1.
        mCachedStoreLocations = new ConcurrentHashMap<>(100, 0.9f, 1);
        mCachedPickupPointLocations = new ConcurrentHashMap<>(100, 0.9f, 1);
        // Exactly one worker thread, wrapped in a decorator so that submit returns
        // ListenableFutures.
        mExecutor = MoreExecutors.listeningDecorator(Executors.newFixedThreadPool(1,
                new NamedThreadFactory("xtciservice", 5)));
    }

    /**
     * An exception thrown by op does not reach the caller here. It completes the returned future
     * exceptionally instead.
     */
    private <T> ListenableFuture<T> exec(Callable<T> op) {
        ListenableFuture<T> future = mExecutor.submit(op);
        if (mDebug) {
            future.addCallback(new CalledHereCallback<T>("xtciservice", false, true));
        }

        return future;
    }

    /**
     * Captures every field that the SessionInfo constructor reads back, so passing the result to
     * that constructor restores the session, credentials, SSO flags and creation args.
     */
    public SessionInfo getSessionInfo() {
        return new SessionInfo(mSessionValidUntil, mSession, mLoginName, mLoginPwd, mOAuthToken, mHasSingleSignOn, mXTCIPersistsUserData, mSessionCreationArgs);
    }

    public XTCI getBackingXTCI() {
        return mXTCI;
    }

    /**
     * Passes the stored token, so an implicit connect reuses the token of the last token login.
     */
    private void needSession() throws XTCIServiceException, XTCIException {
        needSession(mOAuthToken);
    }

    /**
     * Throws only after isConnected has had its chance to auto-connect or to reconnect an expired
     * session.
     */
    private void needSession(String oAuthToken) throws XTCIServiceException, XTCIException {
        if (!isConnected(oAuthToken)) {
            throw new XTCIServiceException("session is invalid. Did you connect? " + mSession, 10000001);
        }
    }

    /**
     * Checks local state only, through isLoggedIn. No request is sent.
     */
    private void needLogin() throws XTCIServiceException, XTCIException {
        if (!isLoggedIn()) {
            throw new XTCIServiceException("login required");
        }
    }

    public boolean isConnected() throws XTCIServiceException, XTCIException {
        return isConnected(mOAuthToken);
    }

    /**
     * With auto-connect on and no session, this connects and returns true without an expiry check,
     * because the session is new. connect throws on failure, so true here means a session was
     * obtained. In every other case internalIsConnected decides.
     */
    public boolean isConnected(String oAuthToken) throws XTCIServiceException, XTCIException {
        synchronized (mConfigLock) {
            if (mAutoConnect && mServer != null && mClient != null && mSession == null) {
                connect(oAuthToken);
                return true;
            }
            return internalIsConnected(oAuthToken);
        }
    }

    /**
     * Checks the session expiry against the estimated server time. Example: valid until 10:00:00
     * while getCurrentServerTime reports 10:05:00 means expired. With auto-reconnect on, a new
     * session is created and the stored credentials are replayed. A password login is used when
     * both the name and the password are known, otherwise a token login if a token is held.
     * Without any credentials, only the new anonymous session remains.
     */
    private boolean internalIsConnected(String oAuthToken) throws XTCIServiceException, XTCIException {
        synchronized (mConfigLock) {
            if (mSession == null) {
                return false;
            }

            if (mSessionValidUntil.before(getCurrentServerTime())) {
                if (mAutoReconnectAfterSessionLifeEnd) {
                    // Clearing the id first means internalConnect hands null instead of the
                    // expired id to createSessionOnBalancedServer.
                    mSession = null;
                    connect(oAuthToken);
                    // Both login paths disconnect and open yet another session themselves, so
                    // after this block the service holds a newer session than the one connect just
                    // created.
                    if (mLoginName != null && mLoginPwd != null) {
                        internalLogin(mLoginName, mLoginPwd);
                    } else if (mOAuthToken != null) {
                        internalLoginWithOAuth(mLoginName, oAuthToken);
                    }
                    return true;
                }
                return false;
            }
            return true;
        }
    }

    public XTCIClientData getClientData() {
        return mClient;
    }

    public XTCIServerData getServerData() {
        return mServer;
    }

    /**
     * Always creates a new session, because the session and expiry are passed as null. The stored
     * token travels in internalConnect's balancingKey slot.
     */
    public void connect() throws XTCIException, XTCIServiceException {
        internalConnect(mServer, mClient, null, null, mOAuthToken);
    }

    /**
     * Same as connect() but with an explicit token as balancing key. A null token creates a
     * session without one.
     */
    public void connect(String oAuthToken) throws XTCIException, XTCIServiceException {
        internalConnect(mServer, mClient, null, null, oAuthToken);
    }

    /**
     * Runs connect() on the worker thread. A connect failure completes the future exceptionally.
     */
    public ListenableFuture<Void> connectAsync() {
        return exec(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                connect();
                return null;
            }
        });
    }

    /**
     * Connects to the given server and client without replacing mServer and mClient. Later calls
     * still use the constructor's pair together with the session obtained here.
     */
    public ListenableFuture<Void> connectAsync(final XTCIServerData server, final XTCIClientData client) {
        return exec(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                internalConnect(server, client, null, null);
                return null;
            }
        });
    }


    public void connect(XTCIServerData server, XTCIClientData client) throws XTCIException, XTCIServiceException {

        internalConnect(server, client, null, null);
    }

    /**
     * The session and expiry are both non-null only on the resume path of internalConnect. If
     * either is null, a fresh session is requested instead.
     */
    public ListenableFuture<Void> resumeConnectionAsync(final XTCIServerData server, final XTCIClientData client,
                                                        final String session, final Date sessionValidUntil) {
        return exec(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                internalConnect(server, client, session, sessionValidUntil);
                return null;
            }
        });
    }

    /**
     * Same as resumeConnectionAsync but blocking. The given server and client are used only for
     * this connect and are not stored.
     */
    public void resumeConnection(XTCIServerData server, XTCIClientData client, String session, Date sessionValidUntil)
            throws XTCIException, XTCIServiceException {
        internalConnect(server, client, session, sessionValidUntil);
    }

    /**
     * Resumes a connection with the given session data, assumes the same server and client as this
     * service. Does NOT check whether this is OK. To check the resumed connection, a dummy query
     * (user) is issued. Hence, an http communication will take place.
     *
     * @throws XTCIException
     * @throws XTCIServiceException
     */
    public void resumeConnection(String session, Date sessionValidUntil) throws XTCIException, XTCIServiceException {
        // The session is checked with a getUser request. If the check fails, internalConnect
        // throws a RuntimeException and does not fall back to a new session.
        internalConnect(mServer, mClient, session, sessionValidUntil);
    }

    /**
     * Probes the session by fetching the user. Any XTCIException is logged and yields false, and a
     * null response also yields false. Other runtime exceptions propagate to the caller.
     */
    private boolean internalIsSessionValid(XTCIServerData server, XTCIClientData client, String session) {
        boolean r = false;

        try {
            r = mXTCI.getUser(server, session) != null;
        } catch (XTCIException e) {
            logger.warn("session invalid or not logged in. No benefit of resuming " + Obfuscator.obfuscateString(session), e);
            r = false;
        }

        return r;
    }

    /**
     * needSession may auto-connect first, so on a service with no session this creates a session
     * and then probes it.
     */
    public boolean isSessionValid() throws XTCIServiceException, XTCIException {
        needSession();

        return internalIsSessionValid(mServer, mClient, mSession);
    }

    public ListenableFuture<Boolean> isSessionValidAsync() throws XTCIServiceException {
        return exec(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return isSessionValid();
            }
        });
    }

    /**
     * Returns the reloadable resource list as it stands, from the 12-hour cache when fresh. Errors
     * are printed and rethrown, so the future fails.
     */
    public ListenableFuture<List<ReloadableResource>> getWebsiteMoreAsync() {
        return exec(new Callable<List<ReloadableResource>>() {
            @Override
            public List<ReloadableResource> call() throws Exception {
                try {
                    List<ReloadableResource> reloadableResources = getReloadableResources().getContent().getReloadableResources();
                    return reloadableResources;
                } catch (Exception e) {
                    e.printStackTrace();
                    throw e;
                }
            }
        });
    }

    /**
     * Needs no session. It delegates to the backend client with the given resource cache,
     * keyaccount id and the resource's last-change date.
     */
    public SitemapResponse getSitemap(String url, ReloadableResourcesCache rrCache, int keyaccountId,
                                      Date lastChangeRemote) throws XTCIException {
        SitemapResponse response = mXTCI.getSitemap(url, rrCache, keyaccountId, lastChangeRemote);

        return response;
    }

    /**
     * This getter and the other fixed-id URL getters up to getURLCustomerExamplesAsync search the
     * sitemap categories recursively by head id. The getters that pass true search the top-level
     * pages instead.
     */
    public ListenableFuture<String> getURLCustomerCareAsync() {
        return getSpecificURLFromSitemap("pip-customercare", false);
    }

    public ListenableFuture<String> getURLMoreAsync() {
        return getSpecificURLFromSitemap("cp-gifts", false);
    }

    public ListenableFuture<String> getURLHPSAsync() {
        return getSpecificURLFromSitemap("dp-software", false);
    }

    public ListenableFuture<String> getURLAppsAsync() {
        return getSpecificURLFromSitemap("cp-apps", false);
    }

    public ListenableFuture<String> getNewURLAppsAsync() {
        return getSpecificURLFromSitemap("cp-app-mobile-overview", true);
    }

    public ListenableFuture<String> getURLCustomerExamplesAsync() {
        return getSpecificURLFromSitemap("cp-cewe-photobook:ov-examples", false);
    }

    public ListenableFuture<String> getURLSmartphoneCasesAsync() {
        return getSpecificURLFromSitemap("cp-app-smartphone-cases", true);
    }

    /**
     * Goes through the reloadable resources in order and loads each resource of type sitemap. The
     * first sitemap with a match supplies the href. A sitemap without a match lets the loop
     * continue, and null means no sitemap matched. Example: "cp-apps" is looked up as a category
     * head id at any depth, while "cp-app-mobile-overview" is looked up only among the pages of
     * getSingle().
     */
    public ListenableFuture<String> getSpecificURLFromSitemap(final String urlTyp, final boolean lookInPages) {
        return exec(new Callable<String>() {
            @Override
            public String call() throws Exception {
                try {
                    List<ReloadableResource> reloadableResources = getReloadableResources().getContent().getReloadableResources();
                    int len = reloadableResources.size();
                    for (int i = 0; i < len; i++) {
                        ReloadableResource r = reloadableResources.get(i);
                        if (r.getResourceType().equals("sitemap")) {
                            String url = r.getResourceURL().getValue();
                            // mReloadableResourcesCache comes from the constructor and may be
                            // null.
                            SitemapResponse sitemapResponse = getSitemap(url, mReloadableResourcesCache, getClientData().getKeyaccountId(), r.getLastChange().getValue());

                            // Pages are compared one level deep through utilSearchPageById.
                            // Categories are searched recursively.
                            if (lookInPages) {
                                SitemapResponsePage page = null;
                                if (sitemapResponse.getSingle() != null &&
                                        sitemapResponse.getSingle().getPages() != null) {
                                    page = utilSearchPageById(sitemapResponse.getSingle().getPages(), urlTyp);
                                }
                                if (page != null) {
                                    return page.getHref();
                                }
                            } else {
                                SitemapResponseCat cat = null;
                                if (sitemapResponse.getCats() != null) {
                                    cat = utilSearchCatByHeadId(sitemapResponse.getCats(), urlTyp);
                                }
                                if (cat != null) {

                                    return cat.getHref();
                                }
                            }
                        }
                    }
                    return null;
                } catch (Exception e) {
                    // When Objects.traceContains finds UnknownHostException in e, a short warning
                    // is logged without a stack trace, and otherwise the stack trace is printed.
                    // Both branches rethrow, so the future fails either way.
                    boolean b = Objects.traceContains(e, UnknownHostException.class);
                    if (b) {
                        Log.w(getClass(), "no internet to load URL more");
                        throw e;
                    } else {
                        e.printStackTrace();
                        throw e;
                    }
                }
            }
        });
    }

    /**
     * @param lastKnownData in: last_known_time, out: new received time, is only set in case a new file is received
     */
    public String getAddressLayoutsUrl(@Nullable long lastKnownData[]) throws XTCIException, XTCIServiceException {
        // Only the first resource of type address_layouts counts. Once it is found, the method
        // returns its URL or null and looks no further. Null is also returned when no such
        // resource exists.
        List<ReloadableResource> reloadableResources = getReloadableResources().getContent().getReloadableResources();
        int len = reloadableResources.size();
        for (int i = 0; i < len; i++) {
            ReloadableResource r = reloadableResources.get(i);
            if (r.getResourceType().equals("address_layouts")) {

                // -1 stands for unknown when no array is given, so a null lastKnownData returns
                // the URL for any real timestamp.
                long lastKnownTime = -1;
                if (lastKnownData != null) {
                    lastKnownTime = lastKnownData[0];
                }

                long receivedLastTimestamp = r.getLastChange().getValue().getTime();
                // Example: lastKnownData holds 1000 and the resource changed at 2000 ms. The
                // values differ, so the array becomes 2000 and the URL is returned. A second call
                // with 2000 returns null.
                if (receivedLastTimestamp != lastKnownTime) {
                    if (lastKnownData != null) {
                        lastKnownData[0] = receivedLastTimestamp;
                    }
                    return r.getResourceURL().getValue();
                } else {
                    // no new data
                    return null;
                }
            }

        }
        return null;
    }

    /**
     * Uses the first address_layouts resource and downloads its layout file through the backend
     * client with the resource's last-change date, the optional resource cache and the keyaccount
     * id. The future completes with null when no such resource is listed.
     */
    public ListenableFuture<AddressLayoutFile> getReloadableAddressLayouts() {
        return exec(new Callable<AddressLayoutFile>() {
            @Override
            public AddressLayoutFile call() throws Exception {
                try {
                    List<ReloadableResource> reloadableResources = getReloadableResources().getContent().getReloadableResources();
                    int len = reloadableResources.size();
                    for (int i = 0; i < len; i++) {
                        ReloadableResource r = reloadableResources.get(i);
                        if (r.getResourceType().equals("address_layouts")) {
                            String url = r.getResourceURL().getValue();


                            AddressLayoutFile file =
                                    mXTCI.downloadAddressLayouts(url, r.getLastChange().getValue(), mReloadableResourcesCache, getClientData().getKeyaccountId());
                            return file;
                        }
                    }
                    return null;
                } catch (Exception e) {
                    // Unlike getSpecificURLFromSitemap, a missing host in the trace completes the
                    // future with null instead of failing it. Any other error is printed and
                    // rethrown.
                    boolean b = Objects.traceContains(e, UnknownHostException.class);
                    if (b) {
                        Log.w(getClass(), "no internet to load URL more");
                        return null;
                    } else {
                        e.printStackTrace();
                        throw e;
                    }
                }
            }
        });
    }


    /**
     * Depth-first, each category is compared before its children. A match nested in an earlier
     * category wins over a top-level match later in the list. Example: for [A with child X, then
     * X'] a search for X returns A's child. cats must be non-null, while a null child list is
     * skipped.
     */
    public static SitemapResponseCat utilSearchCatByHeadId(List<SitemapResponseCat> cats, String headId) {
        SitemapResponseCat result = null;
        int len = cats.size();
        for (int i = 0; i < len; i++) {
            SitemapResponseCat cat = cats.get(i);
            if (cat.getHeadId().equals(headId)) {
                result = cat;
                break;
            }
            // Reached only when this category did not match, so its children are searched before
            // its next sibling.
            if (cat.getCats() != null) {
                result = utilSearchCatByHeadId(cat.getCats(), headId);
                if (result != null) {
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Scans one level only and returns the first page whose id equals id, or null. pages must be
     * non-null.
     */
    public static SitemapResponsePage utilSearchPageById(List<SitemapResponsePage> pages, String id) {
        SitemapResponsePage result = null;
        int len = pages.size();
        for (int i = 0; i < len; i++) {
            SitemapResponsePage pageCur = pages.get(i);
            if (pageCur.getId().equals(id)) {
                result = pageCur;
                break;
            }
        }

        return result;
    }

    /**
     * Connects without a balancing key.
     */
    private void internalConnect(XTCIServerData server, XTCIClientData client, String session, Date sessionValidUntil)
            throws XTCIException, XTCIServiceException {
        internalConnect(server, client, session, sessionValidUntil, null);
    }


    /**
     * Two paths. If the session or the expiry is missing, a new session is requested from the
     * balanced server, passing the current mSession and the creation args. Otherwise the given
     * session is probed and reused with the caller's expiry. The session fields and the clock pair
     * are written under mConfigLock only after success, so a failed attempt leaves the previous
     * values in place.
     */
    private void internalConnect(XTCIServerData server, XTCIClientData client, String session,
                                 Date sessionValidUntil,
                                 String balancingKey) throws XTCIException, XTCIServiceException {
        if (server == null || client == null) {
            throw new IllegalArgumentException();
        }
        String sessionResumed = null;
        XTCIException loadBalancing = null;

        Date serverTimestamp = null;

        try {
            // If either value is null, a new session is created even when the other value was
            // given.
            if (session == null || sessionValidUntil == null) {
                SessionResponse r =
                        mXTCI.createSessionOnBalancedServer(server, client, balancingKey, mSession,
                                mSessionCreationArgs);

                sessionResumed = r.getContent().getOcsid().getValue();
                sessionValidUntil = r.getContent().getValidUntil().getValue();
                serverTimestamp = r.getServerTimestamp();
            } else {
                // check if resuming works
                boolean ok = internalIsSessionValid(server, client, session);
                // The RuntimeException is not an XTCIException, so it escapes the catch below
                // unchanged.
                if (!ok) {
                    throw new RuntimeException("the session is of no use");
                } else {
                    sessionResumed = session;
                }
            }
        } catch (XTCIException xtciException) {
            // Error code 1 is rethrown at once, wrapped in a new XTCIException with the same code.
            // Any other XTCIException is stored and rethrown unchanged by the check below.
            if (xtciException.getErrorcode() == 1) {
                throw new XTCIException(xtciException.getErrorcode(), xtciException);
            }
            loadBalancing = xtciException;
            sessionResumed = null;
            sessionValidUntil = null;
        }

        // Reached when the server answered without error but the ocsid value was null.
        if (sessionResumed == null && loadBalancing == null) {
            throw new RuntimeException("xtci does not provide loadbalancing information");
        }

        if (sessionResumed == null && loadBalancing != null) {
            throw loadBalancing;
        }

        // The resume path never receives a server timestamp, so the device clock stands in. Any
        // offset between the device and the server then shifts every expiry and cache check by
        // that offset.
        if (serverTimestamp == null) {
            LoggerFactory.getLogger(getClass()).warn("no servertime when connecting, timeoffset may invalidate session");
            serverTimestamp = new Date();
        }

        synchronized (mConfigLock) {
            LoggerFactory.getLogger(getClass()).debug("got new session {} valid until {}",
                    Obfuscator.obfuscateString(sessionResumed), sessionValidUntil);

            mSession = sessionResumed;
            mSessionValidUntil = sessionValidUntil;
            // Read together with the server time, so getCurrentServerTime can later add the
            // elapsed difference.
            mElapsedTimeWhenConnected = Chrono.getElapsedRealtime();
            mServerTimeWhenConnected = serverTimestamp;
        }
    }

    /**
     * shutdown lets queued Async tasks finish but accepts no new ones. The session is not ended on
     * the server here.
     */
    public void destroy() {
        mExecutor.shutdown();
        mXTCI.destroy();
    }

    /**
     * Estimates the server time as the server time at connect plus the elapsed realtime since
     * connect. Example: the server reported 12:00:00.000 at connect and 90000 ms of elapsed
     * realtime have passed, so the result is 12:01:30.000. Before any connect it falls back to the
     * device clock.
     */
    public Date getCurrentServerTime() {
        if (mServerTimeWhenConnected == null) {
            LoggerFactory.getLogger(getClass()).warn("no server time known, returning current date...");
            return new Date();
        }
        long diff = Chrono.getElapsedRealtime() - mElapsedTimeWhenConnected;
        return new Date(mServerTimeWhenConnected.getTime() + diff);
    }

    /**
     * The finally block clears the local state even when destroySession throws, and that exception
     * still propagates. Credentials, the token, the SSO flags and all four caches are dropped. The
     * static replay cache and the session creation args are kept.
     */
    private void internalDisconnect(SessionEndReason reason, SessionEndMode mode, String reasonText)
            throws XTCIServiceException, XTCIException {
        try {
            mXTCI.destroySession(mServer, mSession, mode, reason, reasonText);
        } finally {
            synchronized (mConfigLock) {
                mSession = null;
                mSessionValidUntil = null;
                mLoginName = null;
                mLoginPwd = null;
                mOAuthToken = null;
                mHasSingleSignOn = null;
                mXTCIPersistsUserData = null;
                mCachedOrderingDetails = null;
                mCachedOrderingDetailsEOL = null;
                mCachedReloadableResources = null;
                mCachedReloadableResourcesEOL = null;
                mCachedStoreLocations.clear();
                mCachedPickupPointLocations.clear();
            }
        }
    }

    public void disconnect(SessionEndReason reason, SessionEndMode mode, String reasonText)
            throws XTCIServiceException, XTCIException {
        internalDisconnect(reason, mode, reasonText);
    }

    public ListenableFuture<Void> disconnectAsync(final SessionEndReason reason, final SessionEndMode mode, final String reasonText) {
        return exec(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                internalDisconnect(reason, mode, reasonText);
                return null;
            }
        });
    }

    /**
     * group must be non-null because its id is read. The call goes out with client data, not with
     * the session id.
     */
    public GenericKeyaccountsResponse getKeyaccounts(int id, ShippingGroup group, String name,
                                                     KeyaccountsVisibility v) throws XTCIException,
            XTCIServiceException {
        needSession();
        return mXTCI.getKeyaccounts(mServer, mClient, id, group.getId(), name, v);
    }

    /**
     * Always starts from a fresh session. internalForceReconnect ends the current one, only
     * logging any failure, and connects without a token, which also clears an earlier token login.
     * The credentials are stored only after mXTCI.login succeeds.
     */
    private void internalLogin(String loginName, String pwd) throws XTCIException, XTCIServiceException {
        internalForceReconnect();

        mXTCI.login(mServer, mSession, loginName, pwd);

        synchronized (mConfigLock) {
            LoggerFactory.getLogger(getClass()).debug("login success for {}", Obfuscator.obfuscateEmail(loginName));

            mLoginName = loginName;
            mLoginPwd = pwd;
        }

        // XTCI does not persist on its own means we persist for ourselves
        if (!hasUserDataPersistence()) {
            // Replays the operations recorded for this client and login in recording order. Each
            // one goes through updateUser and so carries the password just stored. The list is not
            // emptied afterwards, so every later password login replays all of them again.
            MissingBackChannelCacheKey cacheKey = new MissingBackChannelCacheKey(getClientData(), loginName);
            List<ModOperation> operations = mUpdatedUserCache.get(cacheKey);
            if (operations != null) {
                for (ModOperation op : operations) {
                    op.perform(this);
                }
            }
        }

    }

    /**
     * No separate login request is sent. The token becomes the balancing key of a fresh session,
     * and a successful connect counts as the login. Recorded operations are not replayed on this
     * path.
     */
    private void internalLoginWithOAuth(String loginName, String OAuthToken) throws XTCIException, XTCIServiceException {
        internalForceReconnect(OAuthToken);

        // The password is cleared, so internalIsConnected re-logs by token after expiry and
        // updateUser sends a null password.
        synchronized (mConfigLock) {
            LoggerFactory.getLogger(getClass()).debug("login success for token {}", Obfuscator.obfuscateString(OAuthToken));

            mLoginName = loginName;
            mLoginPwd = null;
            mOAuthToken = OAuthToken;
        }

    }

    /**
     * Not a dry run. On success the service stays logged in with these credentials. On failure the
     * previous login is already gone, because internalLogin disconnects first.
     */
    public boolean loginPossible(String username, String password) {
        try {
            internalLogin(username, password);
            return true;
        } catch (Exception e) {
            logger.warn("login not possible " + Obfuscator.obfuscateString(username), e);
            return false;
        }
    }

    public void login(String loginName, String pwd) throws XTCIException, XTCIServiceException {
        internalLogin(loginName, pwd);
    }

    /**
     * Collections.unmodifiableList wraps the caller's list without copying, so later changes to
     * that list still show through, and null raises NullPointerException. The args apply from the
     * next session creation.
     */
    public void setSessionCreationArgs(List<String> args) {
        mSessionCreationArgs = Collections.unmodifiableList(args);
    }

    public void loginWithToken(String loginName, String OAuthToken) throws XTCIException, XTCIServiceException {
        internalLoginWithOAuth(loginName, OAuthToken);
    }

    /**
     * Throws unless logged in. disconnect clears mOAuthToken before connect() runs, so the new
     * session is opened without a token.
     */
    public void logout() throws XTCIServiceException, XTCIException {
        needLogin();
        disconnect(null, SessionEndMode.NORMAL, null);
        connect();
    }


    public ListenableFuture<Void> logoutAsync() {
        return exec(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                logout();
                return null;
            }
        });
    }

    /**
     * A separate throwaway session is used, so the service's own session and login stay untouched.
     * The finally block ends that session even when the password request fails.
     */
    public void requestNewPassword(final String login) throws XTCIException {
        SessionResponse r = mXTCI.createSession(mServer, mClient, null, false, null, mSessionCreationArgs);
        final String session = r.getContent().getOcsid().getValue();
        try {
            mXTCI.getNewPassword(mServer, session, login);
        } finally {
            mXTCI.destroySession(mServer, session, SessionEndMode.NORMAL, SessionEndReason.OTHERS, "request new passwort");
        }
    }

    public ListenableFuture<Void> requestNewPasswordAsync(final String login) {
        return exec(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                requestNewPassword(login);
                return null;
            }
        });
    }

    public ListenableFuture<Void> loginAsync(final String loginName, final String pwd) {
        return exec(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                internalLogin(loginName, pwd);
                return null;
            }
        });
    }

    public ListenableFuture<Void> loginAsyncWithToken(final String loginName, final String oAuthToken) {
        return exec(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                internalLoginWithOAuth(loginName, oAuthToken);
                return null;
            }
        });
    }

    /**
     * These getters throw IllegalStateException instead of returning null. After a token login
     * mLoginPwd is null, so getLoginPassword throws.
     */
    public String getLoginName() {
        if (mLoginName == null) {
            throw new IllegalStateException("no login data available");
        }
        return mLoginName;
    }

    public String getLoginPassword() {
        if (mLoginPwd == null) {
            throw new IllegalStateException("no login data available");
        }
        return mLoginPwd;
    }

    public String getSession() {
        if (mSession == null) {
            throw new IllegalStateException("no login data available");
        }
        return mSession;
    }

    public String getOAuthToken() {
        if (mOAuthToken == null) {
            throw new IllegalStateException("no oAuthToken available");
        }
        return mOAuthToken;
    }

    /**
     * Local state only. True when a name or a token is held and the session expiry lies after the
     * estimated server time. No reconnect happens here, so an expired session reports false where
     * isConnected would renew it.
     */
    public boolean isLoggedIn() {
        LoggerFactory.getLogger(getClass()).debug("isLoggedIn(): login: {}, session valid until: {}, current server time: {} ",
                Obfuscator.obfuscateEmail(mLoginName),
                mSessionValidUntil, getCurrentServerTime());
        return (mOAuthToken != null || mLoginName != null) && mSessionValidUntil != null &&
                mSessionValidUntil.after(getCurrentServerTime());
    }

    public boolean usesOAuthToken() {
        return mOAuthToken != null;
    }

    /**
     * Takes the first coupon of the response. An empty coupon list makes get(0) throw
     * IndexOutOfBoundsException.
     */
    public CouponData getCouponData(String couponNo, CouponCheckResponse response) {
        Coupon coupon = response.getContent().getCoupons().getCoupons().get(0);
        CouponCampaign campaign = new CouponCampaign(coupon.getCampaignNo(), couponNo);
        return new CouponData(coupon, campaign);
    }

    /**
     * Reads the doi flag from the cached ordering details. A stale cache therefore triggers a
     * fetch.
     */
    public boolean hasDoubleOptIn() throws XTCIException, XTCIServiceException {
        return Bool.getBooleanOf(getOrderingDetails().getContent().getDoi().getValue()).getValue();
    }

    /**
     * Every user insert and update request carries this DOI id: SENDHASH with double opt-in, NONE
     * without.
     */
    public DOI getDOIStrategy() throws XTCIException, XTCIServiceException {
        return hasDoubleOptIn() ? DOI.SENDHASH : DOI.NONE;
    }

    /**
     * Validation runs locally before any request. The email must match EMAILPATTERN in full and
     * the password needs at least 6 characters. Then a fresh session is forced, which ends any
     * current login, the user is inserted, and internalLogin logs in with the same credentials and
     * reconnects once more.
     */
    public void createUser(String email, String pwd, boolean newsletter)
            throws XTCIServiceException, XTCIException {
        needSession();
        if (email == null || !email.matches(EMAILPATTERN)) {
            throw new XTCIServiceException("not an email address " + email);
        }
        if (pwd == null || pwd.length() < 6) {
            throw new XTCIServiceException("password to short");
        }
        UserInsertRequest r = new UserInsertRequest();
        r.setLogin(new InnerElementString(email));
        r.setContactEmail(new InnerElementString(email));
        r.setPwd(new InnerElementString(pwd));
        r.setAcceptNewsLetter(new InnerElementBoolean(newsletter));
        r.setDoi(new Doi(getDOIStrategy().getId()));
        internalForceReconnect();
        mXTCI.insertUser(mServer, mSession, r);
        internalLogin(email, pwd);
    }

    public void createUser(String email,
                           String pwd,
                           String firstName,
                           String lastName,
                           boolean newsletter,
                           String salutation)
            throws XTCIServiceException, XTCIException {
        // Passes no birthdate and no last location, and minAgeConfirmed 0, which the long overload
        // treats as not set.
        createUser(email, pwd, firstName, lastName, newsletter, salutation, null, null, 0);
    }

    /**
     * Same validation and session sequence as the three-argument overload. The request also
     * carries one billing address built from the name fields. lastLocationId and birthdate are
     * sent only when non-null, and minAgeConfirmed only when above 0.
     */
    public void createUser(String email,
                           String pwd,
                           String firstName,
                           String lastName,
                           boolean newsletter,
                           String salutation,
                           String birthdate,
                           String lastLocationId,
                           int minAgeConfirmed)
            throws XTCIServiceException, XTCIException {
        needSession();
        if (email == null || !email.matches(EMAILPATTERN)) {
            throw new XTCIServiceException("not an email address " + email);
        }
        if (pwd == null || pwd.length() < 6) {
            throw new XTCIServiceException("password to short");
        }
        UserInsertRequest r = new UserInsertRequest();
        r.setLogin(new InnerElementString(email));
        r.setContactEmail(new InnerElementString(email));
        r.setPwd(new InnerElementString(pwd));
        r.setAcceptNewsLetter(new InnerElementBoolean(newsletter));
        r.setDoi(new Doi(getDOIStrategy().getId()));
        if (lastLocationId != null) {
            r.setLastLocationId(new InnerElementString(lastLocationId));
        }
        if (minAgeConfirmed > 0) {
            r.setMinimumAgeConfirmed(new InnerElementInt(minAgeConfirmed));
        }

        // The single address has number 0, type Billing and status Trusted.
        // fillNullWithEmptyStrings runs before the setters, so a null first name, last name or
        // salutation given here still overwrites the empty default.
        List<Address> addresses = new ArrayList<>();
        Address address = new Address();
        address.fillNullWithEmptyStrings();
        address.setSalutation(salutation);
        address.setFirstname(firstName);
        address.setLastname(lastName);
        if (birthdate != null) {
            address.setBirthdate(birthdate);
        }
        address.setNo(0);
        address.setType(AddressEnums.Type.Billing.getId());
        address.setStatus(AddressEnums.Status.Trusted.getId());
        addresses.add(address);
        Addresses r2 = new Addresses();
        r2.setAddresses(addresses);
        r.setAddresses(r2);
        internalForceReconnect();
        mXTCI.insertUser(mServer, mSession, r);
        internalLogin(email, pwd);
    }

    /**
     * No token is used, so the new session is anonymous.
     */
    private void internalForceReconnect() throws XTCIException, XTCIServiceException {
        internalForceReconnect(null);
    }

    /**
     * Backend and service errors from disconnect are only logged, so the reconnect always follows,
     * and internalDisconnect's finally has already cleared the local state. A connect failure
     * propagates and leaves the service without a session.
     */
    private void internalForceReconnect(String oAuthToken) throws XTCIException, XTCIServiceException {
        try {
            disconnect(null, SessionEndMode.NORMAL, null);
        } catch (XTCIException e) {
            LoggerFactory.getLogger(getClass()).warn("failed to disconnect", e);
        } catch (XTCIServiceException e) {
            LoggerFactory.getLogger(getClass()).warn("failed to disconnect", e);
        }
        connect(oAuthToken);
    }


    public ListenableFuture<Void> createUserAsync(final String email, final String pwd, final boolean newsletter) {
        return exec(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                createUser(email, pwd, newsletter);
                return null;
            }
        });
    }

    public ListenableFuture<Void> createUserAsync(final String email,
                                                  final String pwd,
                                                  final String firstName,
                                                  final String lastName,
                                                  final boolean newsletter,
                                                  final String salutation) {
        return exec(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                createUser(email, pwd, firstName, lastName, newsletter, salutation);
                return null;
            }
        });
    }

    public ListenableFuture<Void> createUserAsync(final String email,
                                                  final String pwd,
                                                  final String firstName,
                                                  final String lastName,
                                                  final boolean newsletter,
                                                  final String salutation,
                                                  final String birthdate,
                                                  final String lastLocationId,
                                                  final int minAgeConfirmed) {
        return exec(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                createUser(email, pwd,
                        firstName, lastName, newsletter,
                        salutation, birthdate, lastLocationId,
                        minAgeConfirmed);
                return null;
            }
        });
    }

    /**
     * Shared path for every user modification. It requires a session and a login, and overwrites
     * the DOI and password in the request with the current strategy and mLoginPwd before sending.
     * It then issues a getUser request before returning the update response.
     */
    private UserUpdateResponse updateUser(UserUpdateRequest r, boolean flush) throws XTCIException, XTCIServiceException {
        needSession();
        needLogin();
        r.setDoi(new Doi(getDOIStrategy().getId()));
        r.setPwd(new InnerElementString(mLoginPwd));
        UserUpdateResponse r2 = mXTCI.updateUser(mServer, mSession, r);
        getUser(false);
        return r2;
    }

    /**
     * The map is static, so this drops the recorded operations of every client and login for all
     * instances in the process.
     */
    public void clearUpdatedUserDataCache() {
        mUpdatedUserCache.clear();
    }

    /**
     * Always asks the server. It needs a session and a local login.
     */
    private UserResponse getUser(boolean enableCache) throws XTCIServiceException, XTCIException {
        needSession();
        needLogin();
        return mXTCI.getUser(mServer, mSession);
    }

    public UserResponse getUser() throws XTCIServiceException, XTCIException {
        return getUser(true);
    }

    public ListenableFuture<UserResponse> getUserAsync() {
        return exec(new Callable<UserResponse>() {
            @Override
            public UserResponse call() throws Exception {
                return getUser(true);
            }
        });
    }

    /**
     * mLoginName and mLoginPwd are replaced before the request, so updateUser(r, false) sends the
     * new password. The new values stay in place even if the request fails. When recorded, the
     * request is filed under the new login name, because getCachedOperations reads mLoginName.
     */
    public void updateUser(String newLoginName, String newLoginPassword, boolean newsletter)
            throws XTCIServiceException, XTCIException {

        mLoginName = newLoginName;
        mLoginPwd = newLoginPassword;

        UserUpdateRequest r = new UserUpdateRequest();
        r.setDoi(new Doi(getDOIStrategy().getId()));
        r.setContactEmail(new InnerElementString(newLoginName));
        r.setLogin(new InnerElementString(newLoginName));
        r.setPwd(new InnerElementString(newLoginPassword));
        r.setAcceptNewsLetter(new InnerElementBoolean(newsletter));
        updateUser(r, false);

        // XTCI does not persist on its own means we persist for ourselves
        if (!hasUserDataPersistence()) {
            getCachedOperations().add(new ModOperation_LoginPWDChange(r));
        }
    }

    /**
     * Same flow as the three-argument update, with the advertising lock, reorder reminder and
     * survey flags added to the recorded request.
     */
    public void updateUser(String newLoginName,
                           String newLoginPassword,
                           boolean newsletter,
                           boolean advertisingLock,
                           boolean reorderReminder,
                           boolean acceptSurvey)
            throws XTCIServiceException, XTCIException {
        mLoginName = newLoginName;
        mLoginPwd = newLoginPassword;

        UserUpdateRequest r = new UserUpdateRequest();
        r.setDoi(new Doi(getDOIStrategy().getId()));
        r.setContactEmail(new InnerElementString(newLoginName));
        r.setLogin(new InnerElementString(newLoginName));
        r.setPwd(new InnerElementString(newLoginPassword));
        r.setAcceptNewsLetter(new InnerElementBoolean(newsletter));
        r.setAdvertisingLock(new InnerElementBoolean(advertisingLock));
        r.setReorderReminder(new InnerElementBoolean(reorderReminder));
        r.setAcceptSurvey(new InnerElementBoolean(acceptSurvey));

        updateUser(r, false);

        // XTCI does not persist on its own means we persist for ourselves
        if (!hasUserDataPersistence()) {
            getCachedOperations().add(new ModOperation_LoginPWDChange(r));
        }
    }

    /**
     * Replaces mLoginName locally and sends the location id as a decimal string, for example 42 as
     * "42". This change is not recorded for replay.
     */
    public void updateUserLastLocationId(String newLoginName, int newLocationId)
            throws XTCIServiceException, XTCIException {
        mLoginName = newLoginName;

        UserUpdateRequest r = new UserUpdateRequest();
        r.setDoi(new Doi(getDOIStrategy().getId()));

        r.setLogin(new InnerElementString(newLoginName));
        r.setLastLocationId(new InnerElementString(String.valueOf(newLocationId)));
        updateUser(r, false);
    }

    /**
     * A null argument is replaced by an empty LoyaltyPartnerData, so a request is sent either way.
     * This change is not recorded for replay.
     */
    public void updateUser(LoyaltyPartnerData d) throws XTCIServiceException, XTCIException {
        UserUpdateRequest r = new UserUpdateRequest();
        r.setDoi(new Doi(getDOIStrategy().getId()));
        r.setLogin(new InnerElementString(mLoginName));
        if (d == null) {
            d = new LoyaltyPartnerData();
        }
        r.setLoyaltyPartnerData(d);

        updateUser(r, false);
    }

    /**
     * A value of 0 or less leaves the field out, so the request then carries only the login and
     * the DOI.
     */
    public void updateUserMinAgeConfirmed(int minAgeConfirmed) throws XTCIException, XTCIServiceException {
        UserUpdateRequest r = new UserUpdateRequest();
        r.setDoi(new Doi(getDOIStrategy().getId()));
        r.setLogin(new InnerElementString(mLoginName));
        if (minAgeConfirmed > 0) {
            r.setMinimumAgeConfirmed(new InnerElementInt(minAgeConfirmed));
        }
        updateUser(r, true);
    }

    /**
     * Sends the payment-data acknowledgement for the current login. This change is not recorded
     * for replay.
     */
    public void updateUserAcknowledgePaymentData(
            boolean acknowledgePaymentData) throws XTCIException, XTCIServiceException {
        UserUpdateRequest r = new UserUpdateRequest();
        r.setDoi(new Doi(getDOIStrategy().getId()));
        r.setLogin(new InnerElementString(mLoginName));
        r.setAcknowledgePaymentDatas(acknowledgePaymentData);
        updateUser(r, true);
    }

    /**
     * After the deletion the session is ended and a new session without a token is opened.
     * Recorded operations for this login stay in the static map.
     */
    public void deleteUser() throws XTCIServiceException, XTCIException {
        needLogin();
        mXTCI.deleteUser(mServer, mSession);
        disconnect(null, SessionEndMode.NORMAL, null);
        connect();
    }

    public ListenableFuture<Void> deleteUserAsync() {
        return exec(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                deleteUser();
                return null;
            }
        });
    }

    public ListenableFuture<Void> updateUserAsync(
            final String loginName, final String pwd, final boolean newsletter) {
        return exec(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                updateUser(loginName, pwd, newsletter);
                return null;
            }
        });
    }

    public ListenableFuture<Void> updateUserAsync(
            final String newLoginName,
            final String newLoginPassword,
            final boolean newsletter,
            final boolean advertisingLock,
            final boolean reorderReminder,
            final boolean acceptSurvey) {
        return exec(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                updateUser(newLoginName,
                        newLoginPassword,
                        newsletter,
                        advertisingLock,
                        reorderReminder,
                        acceptSurvey);
                return null;
            }
        });
    }

    public ListenableFuture<Void> updateUserLastLocationIdAsync(
            final String newLoginName, final int newLocationId) {
        return exec(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                updateUserLastLocationId(newLoginName, newLocationId);
                return null;
            }
        });
    }

    public ListenableFuture<Void> updateUserMinAgeConfirmedAsync(final int minAgeConfirmed) {
        return exec(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                updateUserMinAgeConfirmed(minAgeConfirmed);
                return null;
            }
        });
    }

    /**
     * The pricelist calls need no session. They send server and client data only.
     */
    public PricelistResponse getPricelist(List<ShippingGroup> shippingGroups,
                                          List<TransferModel> transferModels,
                                          List<DiscountType> discountTypes)
            throws XTCIException {
        return mXTCI.getPricelist(mServer, mClient, shippingGroups, transferModels, discountTypes);
    }

    public ListenableFuture<PricelistResponse> getPricelistAsync(
            final List<ShippingGroup> shippingGroups,
            final List<TransferModel> transferModels,
            final List<DiscountType> discountTypes) {
        return exec(new Callable<PricelistResponse>() {
            @Override
            public PricelistResponse call() throws Exception {
                return getPricelist(shippingGroups, transferModels, discountTypes);
            }
        });
    }

    /**
     * Pricelist limited to the given article ids. It needs no session.
     */
    public PricelistResponse getPricelistArtIds(List<TransferModel> transferModels,
                                                List<DiscountType> discountTypes,
                                                List<Integer> articleIds)
            throws XTCIException {
        return mXTCI.getPricelistArtIds(mServer, mClient, transferModels, discountTypes, articleIds);
    }

    public ListenableFuture<PricelistResponse> getPricelistArtIdsAsync(
            final List<TransferModel> transferModels,
            final List<DiscountType> discountTypes,
            final List<Integer> articleIds) {
        return exec(new Callable<PricelistResponse>() {
            @Override
            public PricelistResponse call() throws Exception {
                return getPricelistArtIds(transferModels, discountTypes, articleIds);
            }
        });
    }

    /**
     * Store-specific pricelist for a customer and a location. It needs no session either.
     */
    public PricelistResponse getPricelistForStore(List<Integer> articleIds, int customerId, int locationId)
            throws XTCIException {
        return mXTCI.getPricelistForStore(mServer, mClient, articleIds, customerId, locationId);
    }

    public ListenableFuture<PricelistResponse> getPricelistForStoreAsync(
            final List<Integer> articleIds, final int customerId, final int locationId) {
        return exec(new Callable<PricelistResponse>() {
            @Override
            public PricelistResponse call() throws Exception {
                return getPricelistForStore(articleIds, customerId, locationId);
            }
        });
    }

    /**
     * Example: 12 hours add 43200000 ms to the estimated server time, so cache lifetimes follow
     * the same clock as session expiry.
     */
    private Date createDateInXHours(int numHours) throws XTCIServiceException, XTCIException {
        return new Date(getCurrentServerTime().getTime() + TimeUnit.MILLISECONDS.convert(numHours, TimeUnit.HOURS));
    }

    /**
     * The lock is held only to check the cache and to store a result, not during the request. Two
     * threads that both find the cache stale can both fetch it. Each then returns the response it
     * stored, and the later store stays cached.
     */
    public OrderingDetailsResponse getOrderingDetails() throws XTCIException, XTCIServiceException {
        synchronized (mConfigLock) {
            if (mCachedOrderingDetails != null) {
                // The cache is fresh while the estimated server time is before its end-of-life,
                // that is for 12 hours after a fetch.
                if (getCurrentServerTime().before(
                        mCachedOrderingDetailsEOL)) {
                    return mCachedOrderingDetails;
                }
            }
        }

        OrderingDetailsResponse r = mXTCI.getOrderingDetails(mServer, mClient);
        Date eol = createDateInXHours(12);
        OrderingDetailsResponse cached = null;
        synchronized (mConfigLock) {
            mCachedOrderingDetails = r;
            mCachedOrderingDetailsEOL = eol;
            cached = mCachedOrderingDetails;
        }
        return cached;
    }

    public TermsResponse getTermsAndConditions() throws XTCIException, XTCIServiceException {
        return mXTCI.getTerms(mServer, mClient);
    }

    public ListenableFuture<TermsResponse> getTermsAndConditionsAsync() {
        return exec(new Callable<TermsResponse>() {
            @Override
            public TermsResponse call() throws Exception {
                return getTermsAndConditions();
            }
        });
    }

    public ListenableFuture<OrderingDetailsResponse> getOrderingDetailsAsync() {
        return exec(new Callable<OrderingDetailsResponse>() {
            @Override
            public OrderingDetailsResponse call() throws Exception {
                return getOrderingDetails();
            }
        });
    }


    public OrderDeclarationResponse declareOrder(OrderDeclarationRequest r) throws
            XTCIServiceException, XTCIException {
        needSession();
        needLogin();
        return mXTCI.declareOrder(mServer, mSession, r);
    }

    /**
     * needSession still runs first, so an anonymous call may connect. Logged-in callers get a
     * calculation bound to their session. Otherwise the request is wrapped in a stateless request
     * that is sent with client data instead of the session id.
     */
    public OrderCalculationResponse calculateOrder(OrderCalculationRequest request) throws
            XTCIServiceException, XTCIException {
        needSession();
        OrderCalculationResponse response;
        if (isLoggedIn()) {
            response = mXTCI.calculateOrder(mServer, mSession, request);
        } else {
            OrderCalculationStatelessRequest statelessRequest = new OrderCalculationStatelessRequest(request);
            response = mXTCI.calculateOrder(mServer, mClient, statelessRequest);
        }

        return response;
    }


    /**
     * The upload and order steps from here to finishOrder all require a session and a local login
     * before delegating.
     */
    public UploadCtrlResponse startUpload() throws XTCIException, XTCIServiceException {
        needSession();
        needLogin();
        return mXTCI.startUpload(mServer, mSession);
    }

    /**
     * The MIME type is derived from the extension of the entity's file name. An unknown or missing
     * extension falls back to application/octet-stream. The upload call itself gets the server,
     * entity, type and file, but no session id.
     */
    public void uploadEntity(Upload entity, ProgressCallback<ProgressByteStream.ProgressBytes> callback) throws XTCIException, XTCIServiceException {
        needSession();
        needLogin();

        File upload = new File(entity.getFilename().getValue());
        String extension = MimeTypeMap.getFileExtensionFromUrl(upload.getName());
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        if (mimeType == null) {
            mimeType = "application/octet-stream";
        }

        mXTCI.uploadEntity(mServer, entity, mimeType, upload, callback);
    }

    public UploadCtrlResponse finishUpload() throws XTCIException, XTCIServiceException {
        needSession();
        needLogin();
        return mXTCI.finishUpload(mServer, mSession);
    }

    public OrderFinishResponse finishOrder(String clientOrderNo) throws XTCIServiceException, XTCIException {
        needSession();
        needLogin();
        return mXTCI.finishOrder(mServer, mSession, clientOrderNo);
    }

    /**
     * Finishes the order with a null client order number.
     */
    public OrderFinishResponse finishOrder() throws XTCIServiceException, XTCIException {
        return finishOrder(null);
    }


    /**
     * Keeps only the order sources whose input source equals this client's input source id and
     * maps their delivery type ids to the enum. Unknown ids are logged and skipped, and duplicates
     * are kept. Each loop step reads getOrderingDetails again, which returns the cached response
     * while it is fresh.
     */
    public List<DeliveryType> getDeliveryTypes() throws XTCIException, XTCIServiceException {
        List<DeliveryType> data = new ArrayList<DeliveryType>();

        int len = getOrderingDetails().getContent().getOrderSources().getOrderSources().size();

        for (int i = 0; i < len; i++) {
            OrderSource s = getOrderingDetails().getContent().getOrderSources().getOrderSources().get(i);

            if (s.getInputSource() == mClient.getInputSource().getId()) {
                DeliveryType currType = DeliveryType.getById(s.getDeliveryType());
                if (currType == null) {
                    logger.error("got an unkown deliverytype " + s.getDeliveryType());
                } else {
                    data.add(currType);
                }
            }
        }

        return data;
    }

    public ListenableFuture<List<DeliveryType>> getDeliveryTypesAsync() {
        return exec(new Callable<List<DeliveryType>>() {
            @Override
            public List<DeliveryType> call() throws Exception {
                return getDeliveryTypes();
            }
        });
    }

    /**
     * Derived from the groups of the cached ordering details.
     */
    public List<ShippingGroup> getShippingGroups() throws XTCIException, XTCIServiceException {
        return getOrderingDetails().getContent().getGroups().getAsShippingGroups();
    }


    /**
     * Only the first currency listed in the ordering details is used.
     */
    public CurrencyCode getCurrency() throws XTCIException, XTCIServiceException {
        return CurrencyCode.getByCode(getOrderingDetails().getContent().getCurrencies()
                .getCurrencies().get(0).getId());
    }

    /**
     * Keeps the latest lastChange over all groups. A group whose date equals the current maximum
     * is skipped. Example: group dates 5, 9 and 7 ms give 9. The result is a new Date instance. An
     * empty group list leaves latestChange null and the final line throws NullPointerException.
     */
    public Date getLatestPricelistChange() throws XTCIException, XTCIServiceException {
        Date latestChange = null;

        List<Group> groups = getOrderingDetails().getContent().getGroups().getGroups();
        for (Group g : groups) {
            if (latestChange != null) {
                if (!g.getLastChange().after(latestChange)) {
                    continue;
                }
            }
            latestChange = g.getLastChange();
        }

        return new Date(latestChange.getTime());
    }

    /**
     * Determined lazily. determineSSOProperties assigns mHasSingleSignOn on every run, so the
     * unboxing below is non-null.
     */
    public boolean hasSingleSignOn() throws XTCIException, XTCIServiceException {
        if (mHasSingleSignOn == null) {
            determineSSOProperties();
        }
        return mHasSingleSignOn;
    }

    /**
     * false means user and address changes are recorded for replay after the next password login.
     */
    public boolean hasUserDataPersistence() throws XTCIException, XTCIServiceException {
        if (mXTCIPersistsUserData == null) {
            determineSSOProperties();
        }
        return mXTCIPersistsUserData;
    }


    /**
     * Only the first client strategy exception is examined, and its strategies are checked in a
     * fixed order. A my-account strategy of goto_url means SSO and no persistence, while a
     * password or user-insert strategy of goto_url means SSO only. Persistence otherwise defaults
     * to true unless it is already set, for example from SessionInfo. Example: my-account "other"
     * with password "goto_url" gives SSO true and persistence true.
     */
    private void determineSSOProperties() throws XTCIException, XTCIServiceException {
        ClientStrategyExceptions e = getOrderingDetails().getContent().getClientStrategyExceptions();

        mHasSingleSignOn = false;
        if (e != null) {
            List<ClientStrategyException> x = e.getClientStrategyExceptions();
            if (x != null && x.size() > 0) {
                ClientStrategyException ex = x.get(0);
                if (ex.getMyAccountStrategy().equals("goto_url")) {
                    mHasSingleSignOn = true;
                    mXTCIPersistsUserData = false;
                } else if (ex.getPasswordStrategy().equals("goto_url")) {
                    mHasSingleSignOn = true;
                } else if (ex.getUserinsertStrategy().equals("goto_url")) {
                    mHasSingleSignOn = true;
                }
            }
        }

        if (mXTCIPersistsUserData == null) {
            mXTCIPersistsUserData = true;
        }

        // Applied last, so it overrides both the ordering details and any earlier value.
        if (mClient.getKeyaccountId() == KA_DE_PIXUM) {
            mXTCIPersistsUserData = false;
        }
    }

    /**
     * Same two-phase caching as getOrderingDetails, with a 12-hour lifetime. It needs no session.
     */
    public ReloadableResourceResponse getReloadableResources() throws XTCIException, XTCIServiceException {
        synchronized (mConfigLock) {
            if (mCachedReloadableResources != null) {
                if (getCurrentServerTime().before(mCachedReloadableResourcesEOL)) {
                    return mCachedReloadableResources;
                }
            }
        }

        ReloadableResourceResponse r = mXTCI.getReloadableResources(mServer, mClient);
        ReloadableResourceResponse cached = null;
        Date eol = createDateInXHours(12);
        synchronized (mConfigLock) {
            mCachedReloadableResources = r;
            mCachedReloadableResourcesEOL = eol;
            cached = mCachedReloadableResources;
        }
        return cached;
    }

    /**
     * A cache hit returns new StoreLocation(store). A miss requests the store by id, caches the
     * first location and returns that same cached instance rather than a copy. No result raises
     * XTCIException.
     */
    public StoreLocation getStore(long id) throws XTCIException {
        StoreLocation store = mCachedStoreLocations.get(id);
        if (store != null) {
            // auf kopie umsteigen um die auswirkungen eines thread-sehnen context switches
            // (hehe) abzumildern
            store = new StoreLocation(store);

            return store;
        }

        // The long id is narrowed to int for the request, so ids above Integer.MAX_VALUE wrap
        // around.
        LocationListResponse locations =
                mXTCI.getLocations(mServer, mClient, null, null, (int) id, false, false);
        if (locations == null ||
                locations.getContent() == null ||
                locations.getContent().getLocations() == null ||
                locations.getContent().getLocations().size() == 0) {
            throw new XTCIException("store not found " + id);
        }

        mCachedStoreLocations.put(id, locations.getContent().getLocations().get(0));

        return locations.getContent().getLocations().get(0);
    }

    /**
     * The cache is keyed by id only, so maxDistanceInKm matters only on the first lookup of an id,
     * and later calls return a copy of the cached location. An empty result raises
     * InvalidPickupPoint.
     */
    public StoreLocation getPickupPoint(String id, int maxDistanceInKm) throws XTCIException {
        StoreLocation location = mCachedPickupPointLocations.get(id);

        if (location == null) {
            // not found, load!
            PickupPointListResponse locations =
                    mXTCI.getPickupPointLocations(mServer, mClient, null, null,
                            id, false, maxDistanceInKm);
            if (locations == null ||
                    locations.getContent() == null ||
                    locations.getContent().getLocations() == null ||
                    locations.getContent().getLocations().size() == 0) {
                throw new XTCIException.InvalidPickupPoint("store not found " + id);
            }

            mCachedPickupPointLocations.put(id, locations.getContent().getLocations().get(0));

            return locations.getContent().getLocations().get(0);
        } else {
            // got it, return copy!
            return new StoreLocation(location);
        }
    }

    /**
     * Returns null when the user has no last location. Otherwise the id is parsed with
     * Long.valueOf, which throws NumberFormatException for non-numeric text, and resolved through
     * the store cache.
     */
    public StoreLocation getLastStore() throws XTCIException, XTCIServiceException {
        UserResponseContent userContent = getUser().getContent();
        if (userContent.getLastLocationId() == null) {
            return null;
        } else {
            long storeId = Long.valueOf(userContent.getLastLocationId().getValue());
            return getStore(storeId);
        }
    }

    public ListenableFuture<StoreLocation> getLastStoreAsync() {
        return exec(new Callable<StoreLocation>() {
            @Override
            public StoreLocation call() throws Exception {
                return getLastStore();
            }
        });
    }

    public ListenableFuture<StoreLocation> getStoreAsync(final long storeId) {
        return exec(new Callable<StoreLocation>() {
            @Override
            public StoreLocation call() throws Exception {
                return getStore(storeId);
            }
        });
    }

    /**
     * Searches by zip code or city with the id slot left null. The result is not cached and no
     * session is needed.
     */
    public LocationListResponse getStores(String zipcode, String city, boolean onlySmallAddress,
                                          boolean filterOnsite)
            throws XTCIException {
        return mXTCI.getLocations(getServerData(), getClientData(),
                zipcode, city,
                null, onlySmallAddress, filterOnsite);
    }

    public ListenableFuture<LocationListResponse> getStoresAsync(
            final String zipcode, final String city,
            final boolean onlySmallAddress, final boolean filterOnsite) throws XTCIException {
        return exec(new Callable<LocationListResponse>() {
            @Override
            public LocationListResponse call() throws Exception {
                return getStores(zipcode, city, onlySmallAddress, filterOnsite);
            }
        });
    }

    /**
     * Searches around a coordinate with the given radius. The result is not cached either.
     */
    public LocationListResponse getStores(double lat, double lng, double radius,
                                          boolean onlySmallAddress, boolean filterOnsite)
            throws XTCIException {
        return mXTCI.getLocations(getServerData(), getClientData(),
                lat, lng, radius, onlySmallAddress, filterOnsite);
    }

    public ListenableFuture<LocationListResponse> getStoresAsync(
            final double lat, final double lng, final double radius,
            final boolean onlySmallAddress, final boolean filterOnsite) throws XTCIException {
        return exec(new Callable<LocationListResponse>() {
            @Override
            public LocationListResponse call() throws Exception {
                return getStores(lat, lng, radius, onlySmallAddress, filterOnsite);
            }
        });
    }

    public ListenableFuture<CouponCheckResponse> checkCouponAsync(final String couponNo) {
        return exec(new Callable<CouponCheckResponse>() {
            @Override
            public CouponCheckResponse call() throws Exception {
                return checkCoupon(couponNo);
            }
        });
    }

    /**
     * A missing session arrives as XTCIServiceException and is rethrown as an XTCIException with
     * the same message but without its error code, so callers handle only XTCIException.
     */
    public CouponCheckResponse checkCoupon(String couponNo) throws XTCIException {
        try {
            needSession();
        } catch (XTCIServiceException e) {
            throw new XTCIException(e.getMessage());
        }
        return mXTCI.checkCoupon(mServer, mSession, couponNo);
    }

    /**
     * The setters act on a copy, so the caller's object keeps its values. The copy gets number 0,
     * the status, the insert action, the type and empty strings for seven optional fields. The
     * inserted address is then looked up in the response by number 0.
     */
    public Address addAddress(Address address, AddressEnums.Type type, AddressEnums.Status status)
            throws XTCIServiceException, XTCIException {
        needSession();
        needLogin();

        address = new Address(address);
        address.setNo(0);
        address.setStatus(status.getId());
        address.setAction(AddressEnums.Action.insert.getId());
        address.setType(type.getId());
        fillNullWithEmpty(address);
        UserUpdateResponse r = addAddressUnmodifiedInternal(address);
        Address foundAddress = r.getContent().getAddresses().getByNo(address.getNo());

        // XTCI does not persist on its own means we persist for ourselves
        if (!hasUserDataPersistence()) {
            // Records the prepared copy. On replay it goes out exactly as prepared here.
            getCachedOperations().add(new ModOperation_AdressAdd(address));
        }

        return new Address(foundAddress);
    }

    /**
     * Sends the address as given, as the only entry of an update request for the current login.
     * The replay of address inserts also uses it.
     */
    private UserUpdateResponse addAddressUnmodifiedInternal(Address address)
            throws XTCIException, XTCIServiceException {
        UserUpdateRequest r = new UserUpdateRequest();
        r.setLogin(new InnerElementString(mLoginName));
        r.setAddresses(new Addresses());
        r.getAddresses().setAddresses(new ArrayList<Address>(1));
        r.getAddresses().getAddresses().add(address);
        r.setDoi(new Doi(getDOIStrategy().getId()));
        UserUpdateResponse r2 = updateUser(r, true);

        return r2;
    }

    /**
     * Returns the live list for this client and the current mLoginName, creating and storing an
     * empty list on first use. Callers append to it directly. Keys compare the client data with
     * equals, so services with equal client data and the same login share one list.
     */
    private List<ModOperation> getCachedOperations() {
        List<ModOperation> ops = mUpdatedUserCache.get(
                new MissingBackChannelCacheKey(getClientData(), mLoginName));
        if (ops == null) {
            ops = new ArrayList<ModOperation>();
            mUpdatedUserCache.put(new MissingBackChannelCacheKey(getClientData(), mLoginName), ops);
        }
        return ops;
    }

    public ListenableFuture<Address> addAddressAsync(final Address address,
                                                     final AddressEnums.Type type,
                                                     final AddressEnums.Status status) {
        return exec(new Callable<Address>() {
            @Override
            public Address call() throws Exception {
                return addAddress(address, type, status);
            }
        });
    }

    /**
     * The user is fetched here and again inside hasAnyAddress. The first address with type Billing
     * ends the loop.
     */
    public boolean hasBillingAddress() throws XTCIServiceException, XTCIException {
        needSession();
        needLogin();
        UserResponse contactData = getUser(true);

        boolean hasBilling = false;
        if (!hasAnyAddress()) {
            // keine Adressen
            return false;
        }
        for (Address a : contactData.getContent().getAddresses().getAddresses()) {
            if (a.getAddressType() == AddressEnums.Type.Billing) {
                hasBilling = true;
                break;
            }
        }
        return hasBilling;
    }

    /**
     * A null address container, a null list or an empty list all count as no address.
     */
    public boolean hasAnyAddress() throws XTCIServiceException, XTCIException {
        needSession();
        needLogin();
        UserResponse contactData = getUser(true);

        if (contactData.getContent().getAddresses() == null ||
                contactData.getContent().getAddresses().getAddresses() == null ||
                contactData.getContent().getAddresses().getAddresses().size() == 0) {
            // keine Adressen vorhanden
            return false;
        } else {
            return true;
        }
    }

    /**
     * Replaces null in seven optional fields with empty strings, so an insert sends those fields
     * as empty strings rather than null.
     */
    private void fillNullWithEmpty(Address address) {
        if (address.getSalutation() == null) {
            address.setSalutation("");
        }
        if (address.getTitle() == null) {
            address.setTitle("");
        }
        if (address.getStateProvince() == null) {
            address.setStateProvince("");
        }
        if (address.getPhone() == null) {
            address.setPhone("");
        }
        if (address.getFax() == null) {
            address.setFax("");
        }
        if (address.getMobilePhone() == null) {
            address.setMobilePhone("");
        }
        if (address.getCompany() == null) {
            address.setCompany("");
        }
    }

    /**
     * Returns a copy of the first stored address that needle.equalsJustByPlainAddressData accepts,
     * or null when there is none.
     */
    public Address findAddress(Address needle) throws XTCIServiceException, XTCIException {
        UserResponse contactData = getUser();
        if (contactData.getContent().getAddresses() == null ||
                contactData.getContent().getAddresses().getAddresses() == null) {
            return null;
        }
        for (Address a : contactData.getContent().getAddresses().getAddresses()) {
            if (needle.equalsJustByPlainAddressData(a)) {
                // found
                return new Address(a);
            }
        }
        return null;
    }

    /**
     * The first Billing address in server order, returned as a copy.
     */
    public Address getBillingAddress() throws XTCIServiceException, XTCIException {
        Address a = getFirstAddressOf(AddressEnums.Type.Billing);
        if (a == null) {
            return null;
        } else {
            return new Address(a);
        }
    }

    public ListenableFuture<Address> getBillingAddressAsync() {
        return exec(new Callable<Address>() {
            @Override
            public Address call() throws Exception {
                return getBillingAddress();
            }
        });
    }

    /**
     * Same lookup as getBillingAddress, but for the first Shipping address.
     */
    public Address getShippingAddress() throws XTCIServiceException, XTCIException {
        Address a = getFirstAddressOf(AddressEnums.Type.Shipping);
        if (a == null) {
            return null;
        } else {
            return new Address(a);
        }
    }

    public ListenableFuture<Address> getShippingAddressAsync() {
        return exec(new Callable<Address>() {
            @Override
            public Address call() throws Exception {
                return getShippingAddress();
            }
        });
    }

    /**
     * Compares with type.getId().equals, so an address with a null type never matches. It returns
     * the stored instance, and its public callers copy it.
     */
    private Address getFirstAddressOf(AddressEnums.Type type) throws XTCIServiceException,
            XTCIException {
        UserResponse contactData = getUser();
        if (contactData.getContent().getAddresses() == null) {
            return null;
        }
        for (final Address address : contactData.getContent().getAddresses().getAddresses()) {
            if (type.getId().equals(address.getType())) {
                return address;
            }
        }
        return null;
    }

    /**
     * Sends only the id and the delete action. updateUser adds the DOI and password. This change
     * is not recorded for replay.
     */
    public void deleteAddress(long id) throws XTCIException, XTCIServiceException {
        needSession();
        needLogin();

        Address a = new Address();
        a.setId(id);
        a.setAction(AddressEnums.Action.delete.getId());

        UserUpdateRequest r = new UserUpdateRequest();
        r.setLogin(new InnerElementString(mLoginName));
        r.setAddresses(new Addresses());
        r.getAddresses().setAddresses(new ArrayList<Address>(1));
        r.getAddresses().getAddresses().add(a);

        updateUser(r, true);
    }

    public void registerFeature(String featurename, String groupFeaturename)
            throws XTCIException, XTCIServiceException {
        needSession();
        mXTCI.registerFeature(mServer, mClient, featurename, groupFeaturename);
    }

    /**
     * Works on a copy with number 0, the given id and status, and the update action. Unlike
     * addAddress it leaves null fields null. It is recorded for replay when the backend keeps no
     * user data.
     */
    public void updateAddress(long id, Address newAddress, AddressEnums.Status status)
            throws XTCIException, XTCIServiceException {

        needSession();
        needLogin();

        newAddress = new Address(newAddress);
        newAddress.setNo(0);
        newAddress.setId(id);
        newAddress.setStatus(status.getId());
        newAddress.setAction(AddressEnums.Action.update.getId());
        updateAddressUnmodifiedInternal(newAddress);

        // XTCI does not persist on its own means we persist for ourselves
        if (!hasUserDataPersistence()) {
            getCachedOperations().add(new ModOperation_AdressUpdate(newAddress));
        }
    }

    /**
     * Sets no DOI itself, because updateUser adds it. Replayed address updates also come through
     * here.
     */
    private void updateAddressUnmodifiedInternal(Address newAddress) throws XTCIException,
            XTCIServiceException {
        UserUpdateRequest r = new UserUpdateRequest();
        r.setLogin(new InnerElementString(mLoginName));
        r.setAddresses(new Addresses());
        r.getAddresses().setAddresses(new ArrayList<Address>(1));
        r.getAddresses().getAddresses().add(newAddress);
        updateUser(r, true);
    }

    public ListenableFuture<Void> updateAddressAsync(final long id, final Address newAddress,
                                                     final AddressEnums.Status status) {
        return exec(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                updateAddress(id, newAddress, status);
                return null;
            }
        });
    }

    public ListenableFuture<AddressError> checkAddressAsync(final Address address) {
        return exec(new Callable<AddressError>() {
            @Override
            public AddressError call() throws Exception {
                return checkAddress(address);
            }
        });
    }

    /**
     * Needs no session. It clones the address, fills nulls with empty strings, then sets the
     * listed fields to null so they are not sent for checking. No result content means no error
     * and yields a new empty AddressError. Otherwise the error of the first returned address is
     * used.
     */
    public AddressError checkAddress(Address address) throws XTCIException {
        Address check = address.clone();
        check.setNo(0);
        ArrayList<Address> list = new ArrayList<>(1);
        list.add(check);
        check.fillNullWithEmptyStrings();
        check.setPrivateTaxNo(null);
        check.setCompanyTaxNo(null);
        check.setCountry(null);
        check.setFax(null);
        // TODO hier ein Check sobald layout falsch ist
        check.setLayout(null);
        check.setMobilePhone(null);
        check.setPhone(null);
        check.setSalutation(null);
        check.setStatus(null);
        check.setTitle(null);
        check.setHouse_no(null);
        check.setHouse_no_additional(null);
        check.setCompanyRegisterNo(null);
        check.setBirthdate(null);
        check.setMiddle_name(null);
        check.setArea(null);
        AddressCheckResponse response = mXTCI.checkAddress(mServer, mClient, list);
        if (response.getContent() == null ||
                response.getContent().getAddresses() == null ||
                response.getContent().getAddresses().getAddresses().size() == 0) {
            // no error found
            return new AddressError();
        } else {
            return response.getContent().getAddresses().getAddresses().get(0).getError();
        }
    }


    /**
     * A recorded modification that a service instance re-sends during login replay. Each subclass
     * holds the data captured when it was recorded.
     */
    private static abstract class ModOperation {
        public abstract void perform(XTCIService s) throws XTCIServiceException, XTCIException;
    }

    /**
     * Replays an address insert with the copy prepared in addAddress.
     */
    private static class ModOperation_AdressAdd extends ModOperation {
        private Address address;

        public ModOperation_AdressAdd(Address address) {
            super();
            this.address = address;
        }

        @Override
        public void perform(XTCIService s) throws XTCIServiceException, XTCIException {
            s.addAddressUnmodifiedInternal(this.address);
        }
    }

    /**
     * Replays an address update with the copy prepared in updateAddress.
     */
    private static class ModOperation_AdressUpdate extends ModOperation {
        private Address newAddress;

        public ModOperation_AdressUpdate(Address newAddress) {
            super();
            this.newAddress = newAddress;
        }

        @Override
        public void perform(XTCIService s) throws XTCIServiceException, XTCIException {
            s.updateAddressUnmodifiedInternal(this.newAddress);
        }
    }

    /**
     * Replays the whole recorded user update request. updateUser overwrites its DOI and password
     * at replay time with the current strategy and the password just used to log in.
     */
    private static class ModOperation_LoginPWDChange extends ModOperation {
        private UserUpdateRequest request;

        public ModOperation_LoginPWDChange(UserUpdateRequest request) {
            super();
            this.request = request;
        }

        @Override
        public void perform(XTCIService s) throws XTCIServiceException, XTCIException {
            s.updateUser(this.request, true);
        }
    }

    /**
     * Key of the static replay map, built from the client data and the login. Equality and hash
     * delegate to the client's equals and hashCode and to String. Either part may be null.
     */
    private static class MissingBackChannelCacheKey {
        private final XTCIClientData client;
        private final String login;

        public MissingBackChannelCacheKey(XTCIClientData client, String login) {
            this.client = client;
            this.login = login;
        }

        public XTCIClientData getClient() {
            return client;
        }

        public String getLogin() {
            return login;
        }

        @Override
        public int hashCode() {
            // Combines the two parts on base 31, and a null part hashes as 0. Example: client hash
            // 7 and login hash 3 give 31 × (31 × 1 + 7) + 3 = 31 × 38 + 3 = 1181.
            final int prime = 31;
            int result = 1;
            result = prime * result + ((this.client == null) ? 0 : this.client.hashCode());
            result = prime * result + ((this.login == null) ? 0 : this.login.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            // Compares exact classes, so only keys of this same class can be equal.
            if (getClass() != obj.getClass())
                return false;
            MissingBackChannelCacheKey other = (MissingBackChannelCacheKey) obj;
            if (this.client == null) {
                if (other.client != null)
                    return false;
            } else if (!this.client.equals(other.client))
                return false;
            if (this.login == null) {
                if (other.login != null)
                    return false;
            } else if (!this.login.equals(other.login))
                return false;
            return true;
        }
    }

}
