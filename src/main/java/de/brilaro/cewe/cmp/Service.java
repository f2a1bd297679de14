package de.brilaro.cewe.cmp;

import de.brilaro.cewe.cmp.exceptions.CMPException;
import de.brilaro.cewe.cmp.exceptions.NetworkException;
import de.brilaro.cewe.cmp.exceptions.PermissionDeniedException;
import de.brilaro.cewe.cmp.exceptions.SessionRestrictedException;
import de.brilaro.core.json.JSONArray;
import de.brilaro.core.json.JSONException;
import de.brilaro.core.json.JSONObject;
import de.brilaro.core.lang.Objects;
import de.brilaro.ds.cmp.JSONObjectWithSupportInfos;
import de.brilaro.httpclient.HTTPBody;
import de.brilaro.httpclient.HTTPErr;
import de.brilaro.httpclient.HTTPRequest;
import de.brilaro.httpclient.HTTPRequestBuilder;
import de.brilaro.httpclient.HTTPResponse;
import de.brilaro.httpclient.URLBuilder;

import io.IOErr;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.slf4j.LoggerFactory;

import std.Err;
import std.None;
import std.Optional;
import std.Panic;
import std.Result;

public class Service {
	/**
	 * The discovery server is always needed to get information about the active cmp
	 * running.
	 */
	public static final String DEFAULT_DISCOVERY_URL = "https://discovery.example/discovery/discover";
	public static final String DEFAULT_API_VERSION_HINT = "1.1";

	static final String HEADER_APIACCESSKEY = "apiAccessKey";
	public static final String HEADER_CLIENTVERSION = "clientVersion";

	private String mServiceURL;
	private boolean mDebug;
	private final Client mClient;
	private final String mDiscoveryURL;
	private String mApiVersionHint;
	private String redirectUrl;

	/**
	 * Creates a new service instance.
	 *
	 * @param client
	 *              the API client, must not be null
	 */
	private Service(Client client, String discoveryURL, String apiVersionHint) {
		// Fields are assigned before the null check. Debug is on by default until setDebug changes
		// it.
		mDebug = true;
		mClient = client;
		mDiscoveryURL = discoveryURL;
		mApiVersionHint = apiVersionHint;
		if (client == null) {
			throw new IllegalArgumentException();
		}
	}

	/**
	 * Sets the debug flag of this Service instance.
	 */
	public void setDebug(boolean b) {
		mDebug = b;
	}

	public boolean isDebug() {
		return mDebug;
	}

	public Client getClient() {
		return mClient;
	}

	public static Service connect(Client client) throws NetworkException {
		return connect(client, DEFAULT_DISCOVERY_URL);
	}

	public static Service connect(Client client, String discoveryURL) throws NetworkException {
		return connect(client, discoveryURL, DEFAULT_API_VERSION_HINT);
	}

	public static Service connect(Client client, String discoveryURL, String apiVersionHint) throws NetworkException {
		Service srv = new Service(client, discoveryURL, apiVersionHint);
		// Discovery runs eagerly, so every Service returned by connect has mServiceURL set, which
		// newURL depends on.
		srv.discoverServiceURL();
		return srv;
	}

	private void discoverServiceURL() throws NetworkException {
		URLBuilder url = new URLBuilder(mDiscoveryURL);
		url.addQuery("v", mClient.getVersion());
		if (mApiVersionHint != null) {
			// When non-null, the hint is sent both as a query parameter and as a header. With a
			// null hint both are omitted.
			url.addQuery("apiVersionHint", mApiVersionHint);
		}
		HTTPRequestBuilder request = createBuilder().setURL(url).setMethod("GET");
		if (mApiVersionHint != null) {
			request.putHeader("apiVersionHint", mApiVersionHint);
		}
		Result<JSONObject, CMPErr> json = handleJSON(request.prepare());

		if (json.isOk()) {
			// The discovered base URL replaces any previous one. Any discovery error is wrapped as
			// NetworkException.
			mServiceURL = json.get().getString("url");
		} else {
			throw new NetworkException(json.getErr().asException());
		}
	}

	/**
	 * Creates a new user session with the given credentials.
	 *
	 * @param login
	 *              the login name
	 * @param password
	 *              the password
	 * @return session object to perform operations on the CMP.
	 * @throws NetworkException
	 *               if a network error occurred or the API response is
	 *               unusual
	 * @throws PermissionDeniedException
	 *               if wrong credentials were given
	 * @throws SessionRestrictedException
	 *               if the session is restricted
	 */
	public Session authenticate(String login, String password)
			throws NetworkException, PermissionDeniedException, SessionRestrictedException {
		final JSONObject jsonBody = new JSONObject();
		jsonBody.put("login", login);
		jsonBody.put("password", password);

		HTTPRequestBuilder httpRequestBuilder = createBuilder();
		httpRequestBuilder.setBody(HTTPBody.createFromJSON(jsonBody.toString()));
		httpRequestBuilder.setURL(newURL().addPath("account", "session"));
		httpRequestBuilder.setMethod("POST");
		HTTPRequest httpRequest = httpRequestBuilder.prepare();
		Result<JSONObject, CMPErr> json = handleJSON(httpRequest);
		if (json.isOk()) {
			JSONObject session = json.get().optJSONObject("session");
			if (session != null) {
				// A session object without a "restricted" field counts as restricted. A response
				// with no "session" object at all is accepted unrestricted.
				boolean restricted = session.optBoolean("restricted", true);
				if (restricted) {

					// This Session exists only to look up the upselling URL. If that lookup fails,
					// the exception below carries whatever redirect URL was stored before,
					// possibly null.
					new Session(this, login, password, json.get()).retrieveUpsellingURL().ifOk(url -> {
						if (url != null) {
							setRedirectUrl(url.toString());
						}

						return Result.none();
					});
					throw new SessionRestrictedException(getRedirectUrl());
				}
			}
			return new Session(this, login, password, json.get());
		} else {
			// Only PermissionDenied and Forbidden become PermissionDeniedException; every other
			// error type, including ServiceUnavailable, surfaces as NetworkException.
			switch (json.getErr().getType()) {
			case PermissionDenied:
			case Forbidden:
				throw new PermissionDeniedException(json.getErr().asException());
			}
			throw new NetworkException(json.getErr().asException());
		}
	}

	/**
	 * Same as {@link #authenticate(String, String)} but uses an existing
	 * login response object instead
	 *
	 * @param login
	 *              the previously attained response object
	 * @return session object to perform operations on the CMP.
	 * @throws NetworkException
	 *               if a network error occurred or the API response is
	 *               unusual
	 * @throws PermissionDeniedException
	 *               if wrong credentials were given
	 * @throws SessionRestrictedException
	 *               if the session is restricted
	 */
	public Session authenticate(JSONObject login)
			throws NetworkException, PermissionDeniedException, SessionRestrictedException {
		// No request is made here, and unlike the other overloads there is no restricted check.
		// Login and password stay null.
		return new Session(this, null, null, login);
	}

	/**
	 * Return the list of possible TradingPartner IDs from the CMP.
	 *
	 * @throws NetworkException
	 *               if a network error occurred
	 * @throws PermissionDeniedException
	 *               if wrong credentials were given
	 */
	public ArrayList<Integer> getTradingPartnerList() throws NetworkException, PermissionDeniedException {
		ArrayList<Integer> idsList = new ArrayList<Integer>();
		HTTPRequestBuilder request = createBuilder();
		URLBuilder url = newURL().addPath("tradingPartners");
		request.setURL(url);
		request.setMethod("GET");
		HTTPRequest httpRequest = request.prepare();
		Result<JSONObject, CMPErr> json = handleJSON(httpRequest);
		if (json.isOk()) {
			// handleContent wraps a top-level JSON array body under "list", which is why the ids
			// are read from that key. A missing list gives an empty result, not an error.
			JSONArray listNode = json.get().optJSONArray("list");
			if (listNode != null) {
				for (int i = 0; i < listNode.length(); i++) {
					idsList.add(listNode.getJSONObject(i).getInt("id"));
				}
			}
		} else {
			switch (json.getErr().getType()) {
			case PermissionDenied:
			case Forbidden:
				throw new PermissionDeniedException(json.getErr().asException());
			}
			throw new NetworkException(json.getErr().asException());
		}
		return idsList;
	}

	/**
	 * Returns true if the CMP account is in an active XTCI - session.
	 *
	 * @throws NetworkException
	 *               if a network error occurred
	 * @throws PermissionDeniedException
	 *               if wrong credentials were given
	 */
	public boolean isUserConnectedViaXTCISession(String ssoToken) throws NetworkException, PermissionDeniedException {
		// Returns connect status.
		Result<JSONObject, CMPErr> respConnect = handleContent(createBuilder()
				.setURL(newURL().addPath("sso").addPath(ssoToken).addPath("connect")).setMethod("GET").prepare(),
				false);
		if (respConnect.isOk()) {
			// The body is requested unparsed and read from "content". If it contains no '\n',
			// lastIndexOf returns -1 and substring throws. Any text other than "true"
			// (case-insensitive) yields false. Network and server errors throw NetworkException;
			// other error results yield false.
			String connectText = respConnect.get().getString("content");
			// Cut off everything from the last line break on.
			String content = connectText.substring(0, connectText.lastIndexOf('\n'));
			return Boolean.valueOf(content);
		} else {
			switch (respConnect.getErr().getType()) {
			case Network:
			case ServiceUnavailable:
				throw new NetworkException(respConnect.getErr().asException());
			}
			return false;
		}
	}

	/**
	 * Resets Password on CMP.
	 *
	 * @throws NetworkException
	 *               if a network error occurred
	 * @throws PermissionDeniedException
	 *               if wrong credentials were given
	 */

	public boolean resetPassword(String login) throws NetworkException, PermissionDeniedException {
		final JSONObject jsonBody = new JSONObject();
		jsonBody.put("login", login);
		Result<JSONObject, CMPErr> userResetPW = handleContent(
				createBuilder().setBody(HTTPBody.createFromJSON(jsonBody.toString()))
						.setURL(newURL().addPath("account").addPath("user").addPath("resetPassword"))
						.setMethod("GET").prepare(),
				false);
		// Any error, whatever its type, is reported as false.
		if (userResetPW.isOk()) {
			return true;

		} else {
			return false;
		}
	}

	/**
	 * Returns a list of all CMPLocale.
	 * 
	 * @return a Result with the List of all CMPLocale
	 * @throws NetworkException
	 *               if a network error occurred
	 * @throws PermissionDeniedException
	 *               if wrong credentials were given
	 */
	public Result<List<CMPLocale>, CMPErr> getAvailableLocales() throws NetworkException, PermissionDeniedException {
		Result<JSONObject, CMPErr> json = handleContent(
				createBuilder().setURL(newURL().addPath("account").addPath("cmpLocales")).setMethod("GET").prepare(),
				false);

		List<CMPLocale> locales = new ArrayList<>();
		if (json.isOk()) {

			// The content must be non-empty, because its last character is always dropped; for
			// example "[...]\n" is parsed as "[...]".
			String content = json.get().getString("content");

			// The last character of the content is cut off before parsing.
			JSONArray cmpLocalesArray = new JSONArray(
					json.get().getString("content").substring(0, content.length() - 1));
			for (int i = 0; i < cmpLocalesArray.length(); i++) {
				JSONObject localesObject = cmpLocalesArray.getJSONObject(i);
				CMPLocale localesObj = new CMPLocale(localesObject.optString("locale"),
						localesObject.optString("name"));
				locales.add(localesObj);
			}
			return Result.ok(locales);

		}
		return Result.err(json.getErr());

	}

	/**
	 * Creates a new user on CMP.
	 * 
	 * @return Result containing an empty response
	 * @throws NetworkException
	 *               if a network error occurred
	 * @throws PermissionDeniedException
	 *               if wrong credentials were given
	 */
	public Result<None, CMPErr> register(String languageTag, String salutation, String firstname, String lastname,
			String login, String password) throws NetworkException, PermissionDeniedException {
		final JSONObject jsonBody = new JSONObject();
		jsonBody.put("languageTag", languageTag);
		jsonBody.put("salutation", salutation);
		jsonBody.put("firstname", firstname);
		jsonBody.put("lastname", lastname);
		jsonBody.put("login", login);
		jsonBody.put("password", password);
		// Parsed mode, so an empty success body becomes an empty result and counts as success.
		Result<JSONObject, CMPErr> userResponse = handleContent(
				createBuilder().setBody(HTTPBody.createFromJSON(jsonBody.toString())).setURL(newURL().addPath("account").addPath("user"))
						.setMethod("POST").prepare(),
				true);
		if (userResponse.isOk()) {
			return Result.none();
		}
		return Result.err(userResponse.getErr());

	}

	/**
	 * Fetches the user specific configuration texts.
	 * 
	 * @param languageTag
	 *              the language of the texts
	 * @return Result with the List of salutations
	 */
	public Result<List<CMPSalutation>, CMPErr> getSalutations(String languageTag)
			throws NetworkException, PermissionDeniedException {
		Result<JSONObject, CMPErr> json = handleContent(createBuilder()
				.setURL(newURL().addPath("textResources").addPath("userConfigTextResources").addPath("salutation")
						.addQuery("languageTag", languageTag))
				.setMethod("GET").prepare(), false);

		List<CMPSalutation> salutations = new ArrayList<>();
		if (json.isOk()) {
			String content = json.get().getString("content");
			// Same one-character trim as in getAvailableLocales, so empty content throws.
			JSONArray salutationsArray = new JSONArray(
					json.get().getString("content").substring(0, content.length() - 1));
			for (int i = 0; i < salutationsArray.length(); i++) {
				JSONObject salutationObject = salutationsArray.getJSONObject(i);
				CMPSalutation salutation = new CMPSalutation(salutationObject.optString("configKey"),
						salutationObject.optString("textResource"));
				salutations.add(salutation);
			}
			return Result.ok(salutations);
		}
		return Result.err(json.getErr());
	}

	/**
	 * Fetches all formatted texts of the desired resourceType in one language.
	 */
	public Result<String, CMPErr> getFormattedText(String resourceType, String languageTag)
			throws NetworkException, PermissionDeniedException {
		Result<JSONObject, CMPErr> json = handleContent(createBuilder()
				.setURL(newURL().addPath("textResources").addPath("formattedTexts")
						.addQuery("type", resourceType).addQuery("languageTag", languageTag))
				.setMethod("GET").prepare(), false);
		if (json.isOk()) {
			String content = json.get().getString("content");
			JSONObject textObject = new JSONObject(json.get().getString("content").substring(0, content.length() - 1));
			JSONObject texts = textObject.getJSONObject("texts");
			// Throws from the JSON library if "texts" has no entry for resourceType.
			String fatString = texts.getString(resourceType);
			return Result.ok(fatString);
		}
		return Result.err(json.getErr());
	}

	/**
	 * Creates a download link for desired resourceType in one language.
	 */
	public String createTextResourceUri(String resourceType, String languageTag) {
		// Only builds the URL; no request is sent.
		return newURL().addPath("textResources")
				.addPath("formattedTextsDownload")
				.addQuery("type", resourceType).addQuery("languageTag", languageTag)
				.toString();
	}

	/**
	 * Provides a login possibility to CMP giving back the refresh token.
	 *
	 * @return JSONObject containing the refresh token if the login was successful
	 * @throws NetworkException
	 *               if a network error occurred
	 * @throws PermissionDeniedException
	 *               if wrong parameters were given
	 */
	public Result<JSONObject, CMPErr> getCMPRefreshTokenViaXTCISession(String ssoToken) throws NetworkException, PermissionDeniedException {
		Result<JSONObject, CMPErr> loginResponse = handleJSON(createBuilder()
				.setURL(newURL().addPath("sso").addPath(ssoToken).addPath("login")).setMethod("POST")
				.prepare());

		if (loginResponse.isOk()) {
			return Result.ok(loginResponse.get());

		}
		return Result.err(loginResponse.getErr());
	}

	/**
	 * Provides a login possibility for CMP registered user with login and refresh
	 * token
	 *
	 * @param loginAndRefreshToken
	 *               is a String containing the login and the refresh token separated by |.
	 *               {@link #getCMPRefreshTokenViaXTCISession(String)}.
	 * @throws NetworkException
	 *               if a network error occurred
	 * @throws PermissionDeniedException
	 *               if wrong credentials were given
	 * @throws SessionRestrictedException
	 *               if the session is restricted
	 */
	public Session authenticate(String loginAndRefreshToken)
			throws NetworkException, PermissionDeniedException, SessionRestrictedException {
		// Pattern.quote is needed because a bare "|" is regex alternation and would split between
		// every character. "user|tok" yields ["user", "tok"]. Input without a separator, or with
		// an empty token such as "user|", yields one element because split drops trailing empty
		// strings, so index 1 throws ArrayIndexOutOfBoundsException. Parts after a second "|" are
		// ignored.
		String[] loginAndRefreshTokenSplit = loginAndRefreshToken.split(Pattern.quote("|"));
		String login = loginAndRefreshTokenSplit[0];
		String refreshToken = loginAndRefreshTokenSplit[1];
		JSONObject jsonBody = new JSONObject();
		jsonBody.put("login", login);
		jsonBody.put("refreshToken", refreshToken);

		HTTPRequestBuilder request = createBuilder();
		request.setBody(HTTPBody.createFromJSON(jsonBody.toString()));
		request.setURL(newURL().addPath("account", "session"));
		request.setMethod("POST");
		HTTPRequest httpRequest = request.prepare();
		Result<JSONObject, CMPErr> json = handleJSON(httpRequest);
		if (json.isOk()) {
			JSONObject session = json.get().optJSONObject("session");
			if (session != null) {
				boolean restricted = session.optBoolean("restricted", true);
				if (restricted) {
					// Same restricted-session handling as the login/password variant, but the
					// session keeps the combined login|token string.
					new Session(this, loginAndRefreshToken, json.get()).retrieveUpsellingURL()
					.ifOk(url -> {
						if (url != null) {
							setRedirectUrl(url.toString());
						}
						return Result.none();
					});

					throw new SessionRestrictedException(getRedirectUrl());
				}
			}
			return new Session(this, loginAndRefreshToken, json.get());
		} else {
			switch (json.getErr().getType()) {
			case Forbidden:
			case PermissionDenied:
				throw new PermissionDeniedException(json.getErr().asException(), json.getErr().getType());
			}
			throw new NetworkException(json.getErr().asException());
		}
	}

	URLBuilder newURL() {
		// A fresh builder per call keeps paths added by one request out of the next.
		return new URLBuilder(mServiceURL);
	}

	HTTPRequestBuilder createBuilder() {
		HTTPRequestBuilder t = new HTTPRequestBuilder();
		// Every request carries the access key and client version, including the discovery
		// request.
		t.putHeader("apiAccessKey", mClient.getApiAccessKey());
		t.putHeader(HEADER_CLIENTVERSION, mClient.getVersion().toString());
		t.putHeader("Accept", "application/json");
		t.putHeader("Accept-Encoding", "gzip", "deflate");
		return t;
	}

	private Long parseLong(String text) {
		try {
			// Only NumberFormatException is mapped to null. The text is trimmed, so surrounding
			// whitespace still parses.
			return Long.parseLong(text.trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}

	Result<JSONObject, CMPErr> handleJSON(HTTPRequest request) {
		// Parsed mode: the body is interpreted as JSON, an array, or a bare number.
		return handleContent(HTTPRequestBuilder.asText(request), true);
	}

	Result<JSONObject, CMPErr> handleContent(HTTPRequest request, boolean jsonParseContent) {
		return handleContent(HTTPRequestBuilder.asText(request), jsonParseContent);
	}

	/**
	 * @param jsonParseContent
	 *               if true, it tries to parse the body and
	 *               maybe throws a CMPException, if the body contained a not parseable
	 *               json body. If its false, the body is returned unparsed
	 *               as JSONObject in the field "content".
	 */
	Result<JSONObject, CMPErr> handleContent(Result<HTTPResponse<String>, HTTPErr> content, boolean jsonParseContent) {
		if (content.isOk()) {
			HTTPResponse<String> response = content.get();
			// Only the first value of each support header is used; a missing header leaves an
			// empty string.
			List<String> responseHeaderRID = response.getResponseHeaders().get("CMP-Request-Id");
			List<String> responseHeaderSID = response.getResponseHeaders().get("CMP-Server-Id");
			String rID = "";
			String sID = "";
			if (responseHeaderRID != null && responseHeaderRID.size() > 0) {
				rID = responseHeaderRID.get(0);
			}
			if (responseHeaderSID != null && responseHeaderSID.size() > 0) {
				sID = responseHeaderSID.get(0);
			}

			StringBuilder requestInfo = new StringBuilder();
			// Example: both ids "r1" and "s2" give " (CMP-Request-Id: r1, CMP-Server-Id: s2)".
			// Neither id gives an empty suffix.
			if (!rID.isEmpty() || !sID.isEmpty()) {
				requestInfo.append(" (");
				if (!rID.isEmpty()) {
					requestInfo.append("CMP-Request-Id: ");
					requestInfo.append(rID);
				}
				if (!rID.isEmpty() && !sID.isEmpty()) {
					requestInfo.append(", ");
				}
				if (!sID.isEmpty()) {
					requestInfo.append("CMP-Server-Id: ");
					requestInfo.append(sID);
				}
				requestInfo.append(")");
			}

			switch (response.getCode()) {
			// Status 1 is handled the same way as HTTP 500 and 503.
			case 1:
			case java.net.HttpURLConnection.HTTP_INTERNAL_ERROR: // HTTP 500
			case java.net.HttpURLConnection.HTTP_UNAVAILABLE: // HTTP 503
				return Result
						.err(new CMPErr(CMPErrType.ServiceUnavailable,
								response.getCode() + ": " + response.getRequest().getUrl() + requestInfo.toString()));

			case java.net.HttpURLConnection.HTTP_NOT_FOUND: // HTTP 404
				if (response.getResponseContent().isPresent()) {
					LoggerFactory.getLogger(getClass()).warn(response.getResponseContent().get() + requestInfo.toString());
				} else {
					LoggerFactory.getLogger(getClass()).warn("No ResponseContent." + requestInfo.toString());
				}
				return Result.err(new CMPErr(CMPErrType.ObjectNotFound,
						response.getCode() + ": " + response.getRequest().getUrl() + requestInfo.toString()));
			case java.net.HttpURLConnection.HTTP_FORBIDDEN: // HTTP 403
				return Result
						.err(new CMPErr(CMPErrType.Forbidden,
								response.getCode() + ": " + response.getRequest().getUrl() + requestInfo.toString()));

			case java.net.HttpURLConnection.HTTP_UNAUTHORIZED: // HTTP 401
				return Result.err(new CMPErr(CMPErrType.PermissionDenied,
						response.getCode() + ": " + response.getRequest().getUrl() + requestInfo.toString()));
			case java.net.HttpURLConnection.HTTP_CONFLICT: // HTTP 409
				return Result
						.err(new CMPErr(CMPErrType.ApiConflict,
								response.getCode() + ": " + response.getRequest().getUrl() + requestInfo.toString()));
			case java.net.HttpURLConnection.HTTP_GONE: // HTTP 410
				return Result
						.err(new CMPErr(CMPErrType.ApiDeactivated,
								response.getCode() + ": " + response.getRequest().getUrl() + requestInfo.toString()));
			default:
				if (response.getResponseContent().isPresent()) {
					// An empty body is a success carrying only the support ids, in both parse
					// modes.
					if (response.getResponseContent().get().length() == 0) {
						JSONObjectWithSupportInfos result = new JSONObjectWithSupportInfos();
						result.putSupportInfo("CMP-Request-Id", rID);
						result.putSupportInfo("CMP-Server-Id", sID);
						return Result.ok(result);
					} else if (!jsonParseContent) {
						JSONObjectWithSupportInfos result = new JSONObjectWithSupportInfos();
						result.put("content", response.getResponseContent().get());
						result.putSupportInfo("CMP-Request-Id", rID);
						result.putSupportInfo("CMP-Server-Id", sID);
						return Result.ok(result);
					} else if (response.getResponseContent().get().trim().length() == 13) {
						Long tLong = parseLong(response.getResponseContent().get());
						if (tLong != null) {
							JSONObjectWithSupportInfos result = new JSONObjectWithSupportInfos();
							result.putSupportInfo("CMP-Request-Id", rID);
							result.putSupportInfo("CMP-Server-Id", sID);
							result.put("value", tLong.longValue());
							return Result.ok(result);
						}
					}
					// A top-level array cannot be held by a JSONObject, so it is wrapped under
					// "list".
					if (response.getResponseContent().get().startsWith("[")) {
						JSONArray array = new JSONArray(response.getResponseContent().get());
						JSONObjectWithSupportInfos result = new JSONObjectWithSupportInfos();
						result.putSupportInfo("CMP-Request-Id", rID);
						result.putSupportInfo("CMP-Server-Id", sID);
						result.put("list", array);
						return Result.ok(result);
					}
					JSONObjectWithSupportInfos ret;
					try {
						ret = new JSONObjectWithSupportInfos(
								response.getResponseContent().get());
						ret.putSupportInfo("CMP-Request-Id", rID);
						ret.putSupportInfo("CMP-Server-Id", sID);
					} catch (JSONException e) {
						throwUnchecked(new CMPException(response.getResponseContent().get() + requestInfo.toString(), e));
						// throwUnchecked always throws, but the compiler cannot see that, so this
						// unreachable throw ends the branch and keeps ret definitely assigned
						// below; removing it breaks compilation.
						throw new Panic();
					}

					// The body carries an application error code
					if (ret.has("code")) {
						// A body with a "code" field is treated as an error, whatever the HTTP
						// status was.
						int errCode = ret.getInt("code");
						String errMsg = ret.optString("message", null);
						String supportToken = ret.optString("supportToken", null);

						StringBuilder message = new StringBuilder();
						message.append("Error code " + errCode);
						if (errMsg != null && errMsg.length() > 0) {
							message.append(": ");
							message.append(errMsg);
						}
						if (supportToken != null) {
							message.append(" (");
							message.append(supportToken);
							message.append(")");
						}

						// 4 and 400 map to PermissionDenied, as does 101. 2 maps to
						// ObjectNotFound.
						switch (errCode) {
						case 1:
						case 500:
							return Result.err(new CMPErr(CMPErrType.ServiceUnavailable,
									response.getCode() + ": Internal server error: " + message.toString() + " Url: "
											+ response.getRequest().getUrl() + requestInfo.toString()));
						case 4:
						case 400:
							return Result
									.err(new CMPErr(CMPErrType.PermissionDenied,
											response.getCode() + ": " + response.getRequest().getUrl()
													+ requestInfo.toString()));
						case 110:
							return Result
									.err(new CMPErr(CMPErrType.NicknameAlreadyTaken,
											response.getCode() + ":  Your nickname is already taken."
													+ requestInfo.toString()));							
						case 2:
							return Result.err(new CMPErr(CMPErrType.ObjectNotFound,
									response.getCode() + ": " + response.getRequest().getUrl()
											+ requestInfo.toString()));
						case 101:
							return Result.err(new CMPErr(CMPErrType.PermissionDenied,response.getCode() + ": Invalid Login (The login is unknown or the password didn't match or the api key is invalid)" + requestInfo.toString()));
						case 102:
							return Result.err(new CMPErr(CMPErrType.PermissionDenied,response.getCode() + ": The refresh token has expired." + requestInfo.toString()));						
						case 103:
							return Result.err(new CMPErr(CMPErrType.TooManyRequests,response.getCode() + ":  You tried to many wrong logins. You must wait some time for the next login."+ requestInfo.toString()));
						case 104: 
							return Result.err(new CMPErr(CMPErrType.PasswordTooWeak,response.getCode() + ":  Your password is too weak." + requestInfo.toString()));	
						case 106:
							return Result.err(new CMPErr(CMPErrType.LoginNotConfirmed,response.getCode() + ": Login is not confirmed"  + requestInfo.toString()));
						case 107:
							return Result.err(new CMPErr(CMPErrType.StorageExceeded,response.getCode() + ":  The uploaded photo exceeds the storage."  + requestInfo.toString()));
						case 108: 
							return Result.err(new CMPErr(CMPErrType.LoginAlreadyTaken,response.getCode() + ":  Your login is already taken." + requestInfo.toString()));
						case 112:
							return Result.err(new CMPErr(CMPErrType.EmailInvalid,response.getCode() + ":  Your email is invalid."  + requestInfo.toString()));
						case 113:
							return Result.err(new CMPErr(CMPErrType.ProjectNotLocked,response.getCode() + ": The project has no lock" + requestInfo.toString()));								
						case 114:
							return Result.err(new CMPErr(CMPErrType.InvalidLock,response.getCode() + ": The given lock is invalid"  + requestInfo.toString()));	
						case 115:
							return Result.err(new CMPErr(CMPErrType.LockRequired,response.getCode() + ": The lockid header was not set"  + requestInfo.toString()));								
							
						default:
							// Any code not listed here throws an unchecked CMPException, so the
							// Result.ok below is only reached for bodies without a "code" field.
							throwUnchecked(new CMPException(message.toString() + requestInfo.toString()));
						}
					}
					return Result.ok(ret);
				}
				// A status that reaches the default branch but has no body counts as
				// ObjectNotFound.
				return Result.err(new CMPErr(CMPErrType.ObjectNotFound, response.getCode() + ": " + response.getRequest().getUrl() + requestInfo.toString()));
			}

		} else {
			return handleIOErr(content.getErr());
		}
	}

	public static <T> Result<T, CMPErr> handleIOErr(HTTPErr err) {
		Optional<Err> causeErr = err.getCauseErr();
		// A timeout in the cause chain is reported as ServiceUnavailable rather than Network.
		if (causeErr.isPresent() && causeErr.get() instanceof IOErr && (((IOErr) causeErr.get()).getType() == IOErr.IOErrType.Timeout)) {
			return Result.err(new CMPErr(CMPErrType.ServiceUnavailable, err));
		}

		if (Objects.traceContainsMessage(err.asException(), "unexpected end of stream")) {
			// Same as above: when the server quit during the request,
			// this is treated as a timeout.
			return Result.err(new CMPErr(CMPErrType.ServiceUnavailable, err));
		}
		// All remaining transport failures are Network errors; authenticate turns these into
		// NetworkException.
		return Result.err(new CMPErr(CMPErrType.Network, err));
	}

	@SuppressWarnings("unchecked")
	static void throwUnchecked(Throwable exception) {
		// Error is chosen for E, so callers need no throws clause even for checked exceptions such
		// as CMPException. The cast in throwAny is erased at runtime, so no ClassCastException
		// occurs and the original exception propagates unchanged.
		Service.<Error>throwAny(exception);
	}

	private static <E extends Throwable> void throwAny(Throwable exception) throws E {
		throw (E) exception;
	}

	public String getRedirectUrl() {
		return redirectUrl;
	}

	public void setRedirectUrl(String redirectUrl) {
		this.redirectUrl = redirectUrl;
	}
}
