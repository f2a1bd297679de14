/*
 * Declares the client contract for a remote order service, covering sessions, load-balancing and
 * reloadable resources, price lists, uploads, store and pickup-point lookups, address and coupon
 * checks, user records and order calculation, declaration and finishing. Most operations take an
 * XTCIServerData naming the endpoint. Calls tied to a session take a session id string, while
 * session-free calls take an XTCIClientData instead. Every remote operation reports failure
 * through the checked XTCIException. The request and response callbacks are the only settable
 * state the contract exposes.
 */
package de.brilaro.cewe.xtci;

import de.brilaro.cewe.xtci.enums.DiscountType;
import de.brilaro.cewe.xtci.enums.KeyaccountsVisibility;
import de.brilaro.cewe.xtci.enums.SessionEndMode;
import de.brilaro.cewe.xtci.enums.SessionEndReason;
import de.brilaro.cewe.xtci.enums.ShippingGroup;
import de.brilaro.cewe.xtci.enums.TransferModel;
import de.brilaro.cewe.xtci.internal.ReloadableResourcesCache;
import de.brilaro.cewe.xtci.model.Address;
import de.brilaro.cewe.xtci.model.AddressCheckResponse;
import de.brilaro.cewe.xtci.model.AddressLayoutFile;
import de.brilaro.cewe.xtci.model.CouponCheckResponse;
import de.brilaro.cewe.xtci.model.EndSessionResponse;
import de.brilaro.cewe.xtci.model.GenericKeyaccountsResponse;
import de.brilaro.cewe.xtci.model.LocationListResponse;
import de.brilaro.cewe.xtci.model.LoginResponse;
import de.brilaro.cewe.xtci.model.OrderCalculationRequest;
import de.brilaro.cewe.xtci.model.OrderCalculationResponse;
import de.brilaro.cewe.xtci.model.OrderCalculationStatelessRequest;
import de.brilaro.cewe.xtci.model.OrderDeclarationRequest;
import de.brilaro.cewe.xtci.model.OrderDeclarationResponse;
import de.brilaro.cewe.xtci.model.OrderFinishResponse;
import de.brilaro.cewe.xtci.model.OrderingDetailsResponse;
import de.brilaro.cewe.xtci.model.PickupPointListResponse;
import de.brilaro.cewe.xtci.model.PricelistResponse;
import de.brilaro.cewe.xtci.model.ReloadableResourceResponse;
import de.brilaro.cewe.xtci.model.SendNewPasswordResponse;
import de.brilaro.cewe.xtci.model.SessionResponse;
import de.brilaro.cewe.xtci.model.SitemapResponse;
import de.brilaro.cewe.xtci.model.TermsResponse;
import de.brilaro.cewe.xtci.model.Upload;
import de.brilaro.cewe.xtci.model.UploadCtrlResponse;
import de.brilaro.cewe.xtci.model.UserDeleteResponse;
import de.brilaro.cewe.xtci.model.UserInsertRequest;
import de.brilaro.cewe.xtci.model.UserResponse;
import de.brilaro.cewe.xtci.model.UserUpdateRequest;
import de.brilaro.cewe.xtci.model.UserUpdateResponse;
import de.brilaro.core.lang.Function;
import de.brilaro.core.lang.ProgressByteStream;
import de.brilaro.core.lang.ProgressCallback;

import java.io.File;
import java.util.Date;
import java.util.List;

/**
 * Implementations are expected to hold the two callbacks between calls, because only setters and
 * getters are declared for them and no call takes them as arguments.
 */
public interface XTCI {

    /**
     * Declares no checked exception, unlike the remote operations, so it can be called in cleanup
     * code without a catch for XTCIException.
     */
    void destroy();

    /**
     * Returns a list with servers where the client can forward its requests to.
     *
     * @param server authentifies the server for xtci
     * @param client authentifies the client
     * @return a list of servers
     * @throws XTCIException
     */
    List<XTCIServerData> getLoadBalancingServer(XTCIServerData server, XTCIClientData client) throws XTCIException;

    /**
     * Takes the same server and client pair as getLoadBalancingServer and returns one response
     * object instead of a list.
     */
    ReloadableResourceResponse getReloadableResources(XTCIServerData server, XTCIClientData client) throws XTCIException;

    /**
     * The setter's parameter name differs from the getter's, but both deal with the same callback
     * type, which takes a String and returns Void.
     */
    Function<String, Void> getRequestCallback();
    void setRequestCallback(Function<String, Void> brilaroMessageTextVoidFunction);

    /**
     * Paired with the request callback and set separately, so installing one leaves the other
     * unchanged.
     */
    Function<String, Void> getResponseCallback();
    void setResponseCallback(Function<String, Void> responseCallback);

    /**
     * Authenticates with a username, an already encrypted password and a list of scope strings,
     * unlike createSession, which takes a prepared authentication header.
     */
    SessionResponse createSessionOnBalancedServer(XTCIServerData serverData, XTCIClientData clientData, String username, String encryptedPassword, List<String> scope) throws XTCIException;

    /**
     * The locale here is passed as a String, separate from the Locale that clientData already
     * carries; forceLogin and the options list are passed through as given.
     */
    SessionResponse createSession(XTCIServerData serverData, XTCIClientData clientData, String authentificationHeader, boolean forceLogin, String locale, List<String> optionsList) throws XTCIException;

    /**
     * Takes no client data, only the server, credentials and a client terms string.
     */
    LoginResponse login(XTCIServerData serverData, String username, String password, String clientTerms) throws XTCIException;

    /**
     * Ends a session by id and reports the end mode, the reason and a free-text message alongside
     * it.
     */
    EndSessionResponse destroySession(XTCIServerData serverData, String sessionId, SessionEndMode endMode, SessionEndReason endReason, String endMessage) throws XTCIException;


    /**
     * Filters the price list by three lists: shipping groups, transfer models and discount types.
     */
    PricelistResponse getPricelist(XTCIServerData serverData, XTCIClientData clientData, List<ShippingGroup> shippingGroups, List<TransferModel> transferModels, List<DiscountType> discountTypes) throws XTCIException;

    /**
     * Same filters as getPricelist minus shipping groups, with the result narrowed to the given
     * article ids.
     */
    PricelistResponse getPricelistArtIds(XTCIServerData serverData, XTCIClientData clientData, List<TransferModel> transferModels, List<DiscountType> discountTypes, List<Integer> artikelId) throws XTCIException;

    /**
     * Takes a client id as a plain int in addition to the one inside clientData, together with a
     * list of store ids and a shipping id.
     */
    PricelistResponse getPricelistForStore(XTCIServerData serverData, XTCIClientData clientData, List<Integer> storeId, int shippingId, int clientId) throws XTCIException;


    UploadCtrlResponse startUpload( XTCIServerData serverData, String sessionId ) throws XTCIException;


    /**
     * Takes no session id; the upload-groups string is the only identifier passed.
     */
    UploadCtrlResponse finishUpload( XTCIServerData serverData, String uploadGroups ) throws XTCIException;

    OrderingDetailsResponse getOrderingDetails(XTCIServerData serverData, XTCIClientData clientData) throws XTCIException;

    /**
     * The boxed Integer and Boolean parameters can be null, which the primitive overload below
     * cannot express.
     */
    LocationListResponse getLocations(XTCIServerData serverData, XTCIClientData clientData, String latitude, String longitude, Integer distance, Boolean onlyOpen, Boolean onlyPickup) throws XTCIException;

    LocationListResponse getLocations(XTCIServerData serverData, XTCIClientData clientData, double latitude, double longitude, double distance, boolean onlyOpen, boolean onlyPickup) throws XTCIException;

    /**
     * The last two parameters differ between overloads: here a Boolean onlyPickup then an int
     * includeClosed, in the primitive overload a boolean includeClosed then an int onlyOpen, so
     * callers must match each argument by position and type.
     */
    PickupPointListResponse getPickupPointLocations(XTCIServerData serverData, XTCIClientData clientData, String latitude, String longitude, String distance, Boolean onlyPickup, int includeClosed) throws XTCIException ;

    PickupPointListResponse getPickupPointLocations(XTCIServerData serverData, XTCIClientData clientData, double latitude, double longitude, double distance, boolean includeClosed, int onlyOpen) throws XTCIException;

    AddressCheckResponse checkAddress(XTCIServerData serverData, XTCIClientData clientData, List<Address> addressList) throws XTCIException;

    TermsResponse getTerms(XTCIServerData serverData, XTCIClientData clientData) throws XTCIException;

    OrderFinishResponse finishOrder(XTCIServerData serverData, String sessionId, String orderNumber) throws XTCIException;

    SendNewPasswordResponse getNewPassword(XTCIServerData serverURL, String username, String email) throws XTCIException;

    /**
     * Returns nothing; progress of the file transfer is reported through the callback as
     * ProgressBytes values.
     */
    void uploadEntity(XTCIServerData serverData, Upload upload, String sessionId, File fileData, ProgressCallback<ProgressByteStream.ProgressBytes> callback) throws XTCIException;

    UserResponse getUser(XTCIServerData serverData, String sessionId) throws XTCIException;

    UserUpdateResponse updateUser(XTCIServerData serverData, String sessionId, UserUpdateRequest userUpdateData) throws XTCIException;

    /**
     * Identifies the user by id alone, with no session id or client data.
     */
    UserDeleteResponse deleteUser(XTCIServerData serverURL, String  userId) throws XTCIException;

    GenericKeyaccountsResponse getKeyaccounts(XTCIServerData serverURL, XTCIClientData clientData, int companyid, int clientsite, String keyword, KeyaccountsVisibility visibility) throws XTCIException;

    /**
     * Returns the same response type as updateUser.
     */
    UserUpdateResponse insertUser(XTCIServerData serverData, String startSessionID, UserInsertRequest userInsertRequest) throws XTCIException;

    /**
     * Session-bound variant; the overload below sends a stateless request together with client
     * data instead of a session id.
     */
    OrderCalculationResponse calculateOrder(XTCIServerData serverURL, String clientSessionID, OrderCalculationRequest orderCalculationRequest) throws XTCIException;

    OrderCalculationResponse calculateOrder(XTCIServerData serverURL, XTCIClientData clientData, OrderCalculationStatelessRequest orderCalculationStatelessRequest) throws XTCIException;

    /**
     * Takes no server data; the file is named directly and paired with a cache, a version and a
     * last-changed date.
     */
    SitemapResponse getSitemap(String filename, ReloadableResourcesCache derivativeCache, final int version, final Date lastChanged) throws XTCIException;

    /**
     * Same ingredients as getSitemap, but the date comes before the cache and the version comes
     * last.
     */
    AddressLayoutFile downloadAddressLayouts(String filename, final Date lastChanged, ReloadableResourcesCache cache, final int version) throws XTCIException;

    OrderDeclarationResponse declareOrder(XTCIServerData serverData, String sessionId, OrderDeclarationRequest orderDeclarationRequest) throws XTCIException;

    boolean isClientSupported( XTCIServerData serverURL, final XTCIClientData clientData) throws XTCIException;

    /**
     * The feature is sent as a namespace together with a JSON string.
     */
    void registerFeature(XTCIServerData serverData, XTCIClientData clientData, final String namespace, String json) throws XTCIException;

    CouponCheckResponse checkCoupon( XTCIServerData serverURL, String cardNumber, String activationCode ) throws XTCIException;

    /**
     * Declares no exception.
     */
    String formatDate(Date date);
}
