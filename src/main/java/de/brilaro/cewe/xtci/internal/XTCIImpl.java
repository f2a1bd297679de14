package de.brilaro.cewe.xtci.internal;

import de.brilaro.cewe.xtci.XTCI;
import de.brilaro.cewe.xtci.XTCIClientData;
import de.brilaro.cewe.xtci.XTCIException;
import de.brilaro.cewe.xtci.XTCIServerData;
import de.brilaro.cewe.xtci.enums.DiscountType;
import de.brilaro.cewe.xtci.enums.KeyaccountsVisibility;
import de.brilaro.cewe.xtci.enums.SessionEndMode;
import de.brilaro.cewe.xtci.enums.SessionEndReason;
import de.brilaro.cewe.xtci.enums.ShippingGroup;
import de.brilaro.cewe.xtci.enums.TransferModel;
import de.brilaro.cewe.xtci.model.Address;
import de.brilaro.cewe.xtci.model.AddressCheckResponse;
import de.brilaro.cewe.xtci.model.AddressLayoutFile;
import de.brilaro.cewe.xtci.model.Addresses;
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
import de.brilaro.cewe.xtci.model.SessionStatistics;
import de.brilaro.cewe.xtci.model.SitemapResponse;
import de.brilaro.cewe.xtci.model.TermsResponse;
import de.brilaro.cewe.xtci.model.Upload;
import de.brilaro.cewe.xtci.model.UploadCtrlResponse;
import de.brilaro.cewe.xtci.model.UserDeleteResponse;
import de.brilaro.cewe.xtci.model.UserInsertRequest;
import de.brilaro.cewe.xtci.model.UserResponse;
import de.brilaro.cewe.xtci.model.UserUpdateRequest;
import de.brilaro.cewe.xtci.model.UserUpdateResponse;
import de.brilaro.cewe.xtci.model.XTCIResponse;
import de.brilaro.core.lang.Function;
import de.brilaro.core.lang.ProgressByteStream;
import de.brilaro.core.lang.ProgressCallback;
import de.brilaro.xml.serializer.reflection.XMLHelper;
import de.brilaro.xml.serializer.reflection.XMLMarshaller;
import de.brilaro.xml.serializer.reflection.XMLUnmarshaller;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import std.Optional;

/**
 * The XTCI client over HTTP. Every call is one POST of an XML document to the server's control
 * URL: the root {@code request} names the operation in its {@code type} attribute, carries the
 * client data in a {@code client} element, the plain arguments as child elements and a request
 * object marshalled under its own root name. The answer is the response object's XML (root name
 * of its class) with a {@code head} holding {@code errorcode}/{@code errortext}; a non-zero code
 * is thrown as XTCIException. Failures without an answer are XTCIException with a network code
 * (-10002 host unknown, -10004 no connection or I/O, -10006 timeout).
 * <p>
 * Argument names follow what XTCIService passes, where it differs from the XTCI parameter names.
 */
public class XTCIImpl implements XTCI {

    public static final int NET_UNKNOWN_HOST = -10002;
    public static final int NET_IO = -10004;
    public static final int NET_TIMEOUT = -10006;

    private static final Logger logger = LoggerFactory.getLogger(XTCIImpl.class);
    private static final String DATE_PATTERN = "yyyy-MM-dd'T'HH:mm:ss";

    private volatile Function<String, Void> mRequestCallback;
    private volatile Function<String, Void> mResponseCallback;
    private int mTimeoutMillis = 30000;

    /**
     * Logs the request and response documents (set as both callbacks in debug mode).
     */
    public static class DEBUG_Log implements Function<String, Void> {
        @Override
        public Void apply(String s) {
            LoggerFactory.getLogger(XTCIImpl.class).debug(s);
            return null;
        }
    }

    public void setTimeoutMillis(int timeoutMillis) {
        mTimeoutMillis = timeoutMillis;
    }

    @Override
    public void destroy() {
        mRequestCallback = null;
        mResponseCallback = null;
    }

    @Override
    public List<XTCIServerData> getLoadBalancingServer(XTCIServerData server, XTCIClientData client) throws XTCIException {
        List<XTCIServerData> r = new ArrayList<>(1);
        r.add(server);
        return r;
    }

    @Override
    public ReloadableResourceResponse getReloadableResources(XTCIServerData server, XTCIClientData client) throws XTCIException {
        return new Call("getReloadableResources").client(client).send(server, ReloadableResourceResponse.class);
    }

    @Override
    public Function<String, Void> getRequestCallback() {
        return mRequestCallback;
    }

    @Override
    public void setRequestCallback(Function<String, Void> callback) {
        mRequestCallback = callback;
    }

    @Override
    public Function<String, Void> getResponseCallback() {
        return mResponseCallback;
    }

    @Override
    public void setResponseCallback(Function<String, Void> responseCallback) {
        mResponseCallback = responseCallback;
    }

    /**
     * XTCIService passes the load-balancing key, its current session (to be replaced) and the
     * scope list.
     */
    @Override
    public SessionResponse createSessionOnBalancedServer(XTCIServerData serverData, XTCIClientData clientData,
                                                         String balancingKey, String previousSession,
                                                         List<String> scope) throws XTCIException {
        return new Call("createSessionOnBalancedServer").client(clientData).statistics(clientData)
                .param("balancing_key", balancingKey).param("previous_session", previousSession)
                .list("scope", scope).send(serverData, SessionResponse.class);
    }

    @Override
    public SessionResponse createSession(XTCIServerData serverData, XTCIClientData clientData, String authentificationHeader,
                                         boolean forceLogin, String locale, List<String> optionsList) throws XTCIException {
        return new Call("createSession").client(clientData).statistics(clientData)
                .param("authentication", authentificationHeader).param("force_login", forceLogin ? "1" : "0")
                .param("locale", locale).list("option", optionsList).send(serverData, SessionResponse.class);
    }

    /**
     * XTCIService passes the session, the login name and the password.
     */
    @Override
    public LoginResponse login(XTCIServerData serverData, String session, String loginName, String password) throws XTCIException {
        return new Call("login").session(session).param("login", loginName).param("pwd", password)
                .send(serverData, LoginResponse.class);
    }

    @Override
    public EndSessionResponse destroySession(XTCIServerData serverData, String sessionId, SessionEndMode endMode,
                                             SessionEndReason endReason, String endMessage) throws XTCIException {
        return new Call("destroySession").session(sessionId)
                .param("end_mode", endMode == null ? null : Integer.toString(endMode.getId()))
                .param("end_reason", endReason == null ? null : Integer.toString(endReason.getId()))
                .param("end_message", endMessage).send(serverData, EndSessionResponse.class);
    }

    @Override
    public PricelistResponse getPricelist(XTCIServerData serverData, XTCIClientData clientData, List<ShippingGroup> shippingGroups,
                                          List<TransferModel> transferModels, List<DiscountType> discountTypes) throws XTCIException {
        List<String> groups = new ArrayList<>();
        if (shippingGroups != null) {
            for (ShippingGroup g : shippingGroups) {
                groups.add(Integer.toString(g.getId()));
            }
        }
        return new Call("getPricelist").client(clientData).list("group", groups)
                .list("transfer_model", transferModelIds(transferModels)).list("discount_type", discountTypeIds(discountTypes))
                .send(serverData, PricelistResponse.class);
    }

    @Override
    public PricelistResponse getPricelistArtIds(XTCIServerData serverData, XTCIClientData clientData, List<TransferModel> transferModels,
                                                List<DiscountType> discountTypes, List<Integer> artikelId) throws XTCIException {
        return new Call("getPricelistArtIds").client(clientData)
                .list("transfer_model", transferModelIds(transferModels)).list("discount_type", discountTypeIds(discountTypes))
                .list("art_id", toStrings(artikelId)).send(serverData, PricelistResponse.class);
    }

    /**
     * XTCIService passes the article ids, the customer id and the location (store) id.
     */
    @Override
    public PricelistResponse getPricelistForStore(XTCIServerData serverData, XTCIClientData clientData, List<Integer> articleIds,
                                                  int customerId, int locationId) throws XTCIException {
        return new Call("getPricelistForStore").client(clientData).list("art_id", toStrings(articleIds))
                .param("customer_id", Integer.toString(customerId)).param("location_id", Integer.toString(locationId))
                .send(serverData, PricelistResponse.class);
    }

    @Override
    public UploadCtrlResponse startUpload(XTCIServerData serverData, String sessionId) throws XTCIException {
        return new Call("startUpload").session(sessionId).send(serverData, UploadCtrlResponse.class);
    }

    /**
     * XTCIService passes its session.
     */
    @Override
    public UploadCtrlResponse finishUpload(XTCIServerData serverData, String session) throws XTCIException {
        return new Call("finishUpload").session(session).send(serverData, UploadCtrlResponse.class);
    }

    @Override
    public OrderingDetailsResponse getOrderingDetails(XTCIServerData serverData, XTCIClientData clientData) throws XTCIException {
        return new Call("getOrderingDetails").client(clientData).send(serverData, OrderingDetailsResponse.class);
    }

    /**
     * With latitude and longitude null, XTCIService asks for one store by its id (in distance);
     * by zip code and city it passes those two as latitude and longitude.
     */
    @Override
    public LocationListResponse getLocations(XTCIServerData serverData, XTCIClientData clientData, String latitude, String longitude,
                                             Integer distance, Boolean onlyOpen, Boolean onlyPickup) throws XTCIException {
        Call c = new Call("getLocations").client(clientData);
        if (latitude == null && longitude == null && distance != null) {
            c.param("location_id", Integer.toString(distance));
        } else {
            c.param("zipcode", latitude).param("city", longitude)
                    .param("distance", distance == null ? null : Integer.toString(distance));
        }
        return c.param("only_small_address", flag(onlyOpen)).param("filter_onsite", flag(onlyPickup))
                .send(serverData, LocationListResponse.class);
    }

    @Override
    public LocationListResponse getLocations(XTCIServerData serverData, XTCIClientData clientData, double latitude, double longitude,
                                             double distance, boolean onlyOpen, boolean onlyPickup) throws XTCIException {
        return new Call("getLocations").client(clientData).param("latitude", Double.toString(latitude))
                .param("longitude", Double.toString(longitude)).param("distance", Double.toString(distance))
                .param("only_small_address", flag(onlyOpen)).param("filter_onsite", flag(onlyPickup))
                .send(serverData, LocationListResponse.class);
    }

    /**
     * XTCIService asks for one pickup point by its id (in distance) within a radius in km (the
     * trailing int).
     */
    @Override
    public PickupPointListResponse getPickupPointLocations(XTCIServerData serverData, XTCIClientData clientData, String latitude,
                                                           String longitude, String distance, Boolean onlyPickup,
                                                           int includeClosed) throws XTCIException {
        Call c = new Call("getPickupPointLocations").client(clientData);
        if (latitude == null && longitude == null) {
            c.param("pickup_point_id", distance).param("max_distance_km", Integer.toString(includeClosed));
        } else {
            c.param("latitude", latitude).param("longitude", longitude).param("distance", distance)
                    .param("include_closed", Integer.toString(includeClosed));
        }
        return c.param("only_pickup", flag(onlyPickup)).send(serverData, PickupPointListResponse.class);
    }

    @Override
    public PickupPointListResponse getPickupPointLocations(XTCIServerData serverData, XTCIClientData clientData, double latitude,
                                                           double longitude, double distance, boolean includeClosed,
                                                           int onlyOpen) throws XTCIException {
        return new Call("getPickupPointLocations").client(clientData).param("latitude", Double.toString(latitude))
                .param("longitude", Double.toString(longitude)).param("distance", Double.toString(distance))
                .param("include_closed", flag(includeClosed)).param("only_open", Integer.toString(onlyOpen))
                .send(serverData, PickupPointListResponse.class);
    }

    @Override
    public AddressCheckResponse checkAddress(XTCIServerData serverData, XTCIClientData clientData, List<Address> addressList) throws XTCIException {
        Addresses a = new Addresses();
        a.setAddresses(addressList);
        return new Call("checkAddress").client(clientData).payload("addresses", a).send(serverData, AddressCheckResponse.class);
    }

    @Override
    public TermsResponse getTerms(XTCIServerData serverData, XTCIClientData clientData) throws XTCIException {
        return new Call("getTerms").client(clientData).send(serverData, TermsResponse.class);
    }

    /**
     * XTCIService passes its session and the query of the payment redirect (may be null).
     */
    @Override
    public OrderFinishResponse finishOrder(XTCIServerData serverData, String sessionId, String paymentQuery) throws XTCIException {
        return new Call("finishOrder").session(sessionId).param("payment_query", paymentQuery)
                .send(serverData, OrderFinishResponse.class);
    }

    /**
     * XTCIService passes a fresh session and the login.
     */
    @Override
    public SendNewPasswordResponse getNewPassword(XTCIServerData serverURL, String session, String login) throws XTCIException {
        return new Call("getNewPassword").session(session).param("login", login).send(serverURL, SendNewPasswordResponse.class);
    }

    /**
     * XTCIService passes the MIME type of the file where the session id is named; the file goes
     * as the body of a POST to the control URL with request type, upload id and file name in the
     * query.
     */
    @Override
    public void uploadEntity(XTCIServerData serverData, Upload upload, String mimeType, File fileData,
                             ProgressCallback<ProgressByteStream.ProgressBytes> callback) throws XTCIException {
        String query = "request=uploadEntity&upload_id=" + enc(upload.getId()) + "&filename="
                + enc(upload.getFilename() == null ? fileData.getName() : upload.getFilename().getValue());
        HttpURLConnection con = null;
        try {
            URL url = new URL(serverData.getUrl().toString() + (serverData.getUrl().getQuery() == null ? "?" : "&") + query);
            con = open(url);
            con.setRequestMethod("POST");
            con.setDoOutput(true);
            con.setFixedLengthStreamingMode(fileData.length());
            con.setRequestProperty("Content-Type", mimeType == null ? "application/octet-stream" : mimeType);
            try (InputStream in = callback == null ? new FileInputStream(fileData)
                    : new ProgressByteStream(new FileInputStream(fileData), fileData.length(), callback);
                 OutputStream out = con.getOutputStream()) {
                byte[] buf = new byte[64 * 1024];
                int n;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                }
            }
            String answer = readAnswer(con);
            parse(answer, UploadCtrlResponse.class);
        } catch (IOException e) {
            throw network(e);
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }
    }

    @Override
    public UserResponse getUser(XTCIServerData serverData, String sessionId) throws XTCIException {
        return new Call("getUser").session(sessionId).send(serverData, UserResponse.class);
    }

    @Override
    public UserUpdateResponse updateUser(XTCIServerData serverData, String sessionId, UserUpdateRequest userUpdateData) throws XTCIException {
        return new Call("updateUser").session(sessionId).payload(null, userUpdateData).send(serverData, UserUpdateResponse.class);
    }

    /**
     * XTCIService passes its session; the logged-in user is deleted.
     */
    @Override
    public UserDeleteResponse deleteUser(XTCIServerData serverURL, String session) throws XTCIException {
        return new Call("deleteUser").session(session).send(serverURL, UserDeleteResponse.class);
    }

    @Override
    public GenericKeyaccountsResponse getKeyaccounts(XTCIServerData serverURL, XTCIClientData clientData, int companyid, int clientsite,
                                                     String keyword, KeyaccountsVisibility visibility) throws XTCIException {
        return new Call("getKeyaccounts").client(clientData).param("company_id", Integer.toString(companyid))
                .param("group", Integer.toString(clientsite)).param("keyword", keyword)
                .param("visibility", visibility == null ? null : Integer.toString(visibility.getId()))
                .send(serverURL, GenericKeyaccountsResponse.class);
    }

    @Override
    public UserUpdateResponse insertUser(XTCIServerData serverData, String startSessionID, UserInsertRequest userInsertRequest) throws XTCIException {
        return new Call("insertUser").session(startSessionID).payload(null, userInsertRequest).send(serverData, UserUpdateResponse.class);
    }

    @Override
    public OrderCalculationResponse calculateOrder(XTCIServerData serverURL, String clientSessionID,
                                                   OrderCalculationRequest orderCalculationRequest) throws XTCIException {
        return new Call("calculateOrder").session(clientSessionID).payload(null, orderCalculationRequest)
                .send(serverURL, OrderCalculationResponse.class);
    }

    @Override
    public OrderCalculationResponse calculateOrder(XTCIServerData serverURL, XTCIClientData clientData,
                                                   OrderCalculationStatelessRequest orderCalculationStatelessRequest) throws XTCIException {
        return new Call("calculateOrderStateless").client(clientData).payload(null, orderCalculationStatelessRequest)
                .send(serverURL, OrderCalculationResponse.class);
    }

    /**
     * The sitemap at url, read from the cache folder when the cache holds the same last-change
     * date for this keyaccount (version), else downloaded and cached.
     */
    @Override
    public SitemapResponse getSitemap(String url, ReloadableResourcesCache cache, int version, Date lastChanged) throws XTCIException {
        File file = fetchCached("SITEMAP", "sitemap_" + version + ".xml", url, cache, version, lastChanged);
        try (InputStream in = new FileInputStream(file)) {
            Document doc = XMLHelper.load(in);
            return new XMLUnmarshaller().unmarshal(doc.getDocumentElement(), SitemapResponse.class);
        } catch (Exception e) {
            throw new XTCIException("cannot read sitemap " + url, e);
        }
    }

    @Override
    public AddressLayoutFile downloadAddressLayouts(String url, Date lastChanged, ReloadableResourcesCache cache, int version) throws XTCIException {
        return new AddressLayoutFile(fetchCached("ADDRESS_LAYOUTS", "address_layouts_" + version + ".zip", url, cache,
                version, lastChanged));
    }

    @Override
    public OrderDeclarationResponse declareOrder(XTCIServerData serverData, String sessionId,
                                                 OrderDeclarationRequest orderDeclarationRequest) throws XTCIException {
        return new Call("declareOrder").session(sessionId).payload(null, orderDeclarationRequest)
                .send(serverData, OrderDeclarationResponse.class);
    }

    /**
     * A client is supported when the server answers the ordering-details request without error.
     */
    @Override
    public boolean isClientSupported(XTCIServerData serverURL, XTCIClientData clientData) throws XTCIException {
        try {
            getOrderingDetails(serverURL, clientData);
            return true;
        } catch (XTCIException e) {
            if (e.getErrorcode() == XTCIException.XTCI_1_CLIENT_DISABLED) {
                return false;
            }
            throw e;
        }
    }

    @Override
    public void registerFeature(XTCIServerData serverData, XTCIClientData clientData, String namespace, String json) throws XTCIException {
        new Call("registerFeature").client(clientData).param("namespace", namespace).param("json", json)
                .send(serverData, LoginResponse.class);
    }

    /**
     * XTCIService passes its session and the coupon number.
     */
    @Override
    public CouponCheckResponse checkCoupon(XTCIServerData serverURL, String session, String couponNo) throws XTCIException {
        return new Call("checkCoupon").session(session).param("coupon_no", couponNo).send(serverURL, CouponCheckResponse.class);
    }

    @Override
    public String formatDate(Date date) {
        SimpleDateFormat f = new SimpleDateFormat(DATE_PATTERN, Locale.ROOT);
        f.setTimeZone(TimeZone.getDefault());
        return f.format(date);
    }

    // ---------------------------------------------------------------------------------------

    private File fetchCached(String key, String fileName, String url, ReloadableResourcesCache cache, int version,
                             Date lastChanged) throws XTCIException {
        if (cache == null) {
            throw new XTCIException("no cache for " + url);
        }
        File file = new File(cache.getDirectory(), fileName);
        Date cached = cache.getLastChangeDateFromCache(key, version);
        if (cached != null && lastChanged != null && cached.getTime() == lastChanged.getTime() && file.isFile()) {
            return file;
        }
        HttpURLConnection con = null;
        try {
            con = open(new URL(url));
            int code = con.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new XTCIException("HTTP " + code + " for " + url);
            }
            if (!cache.getDirectory().isDirectory() && !cache.getDirectory().mkdirs()) {
                throw new IOException("cannot create " + cache.getDirectory());
            }
            File tmp = new File(cache.getDirectory(), fileName + ".part");
            try (InputStream in = con.getInputStream()) {
                Files.copy(in, tmp.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            cache.putLastChangeDateAndValueInCache(key, lastChanged, version, Optional.some(fileName));
            cache.commit();
            return file;
        } catch (IOException e) {
            throw network(e);
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }
    }

    private HttpURLConnection open(URL url) throws IOException {
        HttpURLConnection con = (HttpURLConnection) url.openConnection();
        con.setConnectTimeout(mTimeoutMillis);
        con.setReadTimeout(mTimeoutMillis);
        con.setUseCaches(false);
        return con;
    }

    private static String readAnswer(HttpURLConnection con) throws IOException, XTCIException {
        int code = con.getResponseCode();
        InputStream in = code >= 400 ? con.getErrorStream() : con.getInputStream();
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        if (in != null) {
            try (InputStream i = in) {
                byte[] b = new byte[8192];
                int n;
                while ((n = i.read(b)) > 0) {
                    buf.write(b, 0, n);
                }
            }
        }
        String body = new String(buf.toByteArray(), StandardCharsets.UTF_8);
        if (code != HttpURLConnection.HTTP_OK && body.trim().isEmpty()) {
            throw new XTCIException("HTTP " + code + " without answer");
        }
        return body;
    }

    private <R extends XTCIResponse> R parse(String answer, Class<R> type) throws XTCIException {
        R r;
        try {
            Document doc = XMLHelper.load(answer);
            r = new XMLUnmarshaller().unmarshal(doc.getDocumentElement(), type);
        } catch (Exception e) {
            throw new XTCIException("cannot read answer as " + type.getSimpleName(), e);
        }
        if (r.hasError()) {
            throw new XTCIException(r);
        }
        return r;
    }

    private static XTCIException network(IOException e) {
        if (e instanceof UnknownHostException) {
            return new XTCIException(NET_UNKNOWN_HOST, e);
        }
        if (e instanceof SocketTimeoutException) {
            return new XTCIException(NET_TIMEOUT, e);
        }
        if (e instanceof ConnectException) {
            return new XTCIException(NET_IO, e);
        }
        return new XTCIException(NET_IO, e);
    }

    private static String flag(Boolean b) {
        return b == null ? null : (b ? "1" : "0");
    }

    private static String enc(String s) {
        try {
            return URLEncoder.encode(s == null ? "" : s, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static List<String> toStrings(List<Integer> ids) {
        List<String> r = new ArrayList<>();
        if (ids != null) {
            for (Integer i : ids) {
                r.add(Integer.toString(i));
            }
        }
        return r;
    }

    private static List<String> transferModelIds(List<TransferModel> l) {
        List<String> r = new ArrayList<>();
        if (l != null) {
            for (TransferModel t : l) {
                r.add(Integer.toString(t.getId()));
            }
        }
        return r;
    }

    private static List<String> discountTypeIds(List<DiscountType> l) {
        List<String> r = new ArrayList<>();
        if (l != null) {
            for (DiscountType t : l) {
                r.add(t.getId());
            }
        }
        return r;
    }

    /**
     * One request document under construction.
     */
    private final class Call {
        private final Document mDoc;
        private final Element mRoot;
        private Exception mError;

        Call(String type) {
            Document doc = null;
            try {
                doc = XMLHelper.createDocument("request");
            } catch (Exception e) {
                mError = e;
            }
            mDoc = doc;
            mRoot = doc == null ? null : doc.getDocumentElement();
            if (mRoot != null) {
                mRoot.setAttribute("type", type);
            }
        }

        Call session(String session) {
            if (session != null && mRoot != null) {
                mRoot.setAttribute("session", session);
            }
            return this;
        }

        Call client(XTCIClientData c) {
            if (c != null && mRoot != null) {
                Element e = mDoc.createElement("client");
                e.setAttribute("keyaccount_id", Integer.toString(c.getKeyaccountId()));
                e.setAttribute("client_id", Integer.toString(c.getClientId()));
                if (c.getClientName() != null) {
                    e.setAttribute("client_name", c.getClientName());
                }
                if (c.getClientVersion() != null) {
                    e.setAttribute("client_version", c.getClientVersion());
                }
                if (c.getLocale() != null) {
                    e.setAttribute("locale", c.getLocale().toString());
                }
                if (c.getInputSource() != null) {
                    e.setAttribute("input_source", Integer.toString(c.getInputSource().getId()));
                }
                mRoot.appendChild(e);
            }
            return this;
        }

        Call statistics(XTCIClientData c) {
            if (c != null && c.getStatistics() != null) {
                payload(null, new SessionStatistics(c.getStatistics()));
            }
            return this;
        }

        Call param(String name, String value) {
            if (value != null && mRoot != null) {
                Element e = mDoc.createElement(name);
                XMLHelper.setTextContent(e, value);
                mRoot.appendChild(e);
            }
            return this;
        }

        Call list(String name, List<String> values) {
            if (values != null) {
                for (String v : values) {
                    param(name, v);
                }
            }
            return this;
        }

        Call payload(String name, Object obj) {
            if (obj != null && mRoot != null && mError == null) {
                try {
                    Element e = mDoc.createElement(name != null ? name : XMLMarshaller.getRootName(obj));
                    mRoot.appendChild(e);
                    new XMLMarshaller().marshal(e, obj);
                } catch (Exception ex) {
                    mError = ex;
                }
            }
            return this;
        }

        <R extends XTCIResponse> R send(XTCIServerData server, Class<R> type) throws XTCIException {
            if (mError != null) {
                throw new XTCIException("cannot build request " + mRoot.getAttribute("type"), mError);
            }
            String body;
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                XMLHelper.transform(mDoc, out);
                body = new String(out.toByteArray(), StandardCharsets.UTF_8);
            } catch (Exception e) {
                throw new XTCIException("cannot write request", e);
            }
            Function<String, Void> rq = mRequestCallback;
            if (rq != null) {
                rq.apply(body);
            }
            HttpURLConnection con = null;
            String answer;
            try {
                con = open(server.getUrl());
                con.setRequestMethod("POST");
                con.setDoOutput(true);
                con.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
                byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                con.setFixedLengthStreamingMode(bytes.length);
                try (OutputStream o = con.getOutputStream()) {
                    o.write(bytes);
                }
                answer = readAnswer(con);
            } catch (IOException e) {
                logger.warn("xtci request {} failed", mRoot.getAttribute("type"), e);
                throw network(e);
            } finally {
                if (con != null) {
                    con.disconnect();
                }
            }
            Function<String, Void> rs = mResponseCallback;
            if (rs != null) {
                rs.apply(answer);
            }
            return parse(answer, type);
        }
    }
}
