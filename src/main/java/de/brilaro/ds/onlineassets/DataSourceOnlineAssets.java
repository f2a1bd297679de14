/*
 * Exposes an online asset service as a data source: execute checks the requested isolation level,
 * then runs the caller's function against a new transaction built from this source and its client,
 * returning that function's result unchanged. The declared capabilities list the two isolation
 * levels execute accepts, along with the queries, abstractions and projections. The static
 * getApiURL works on its own, asking a fixed discovery endpoint for the current API base URL and
 * turning HTTP status codes, body content and parse failures into DSErr values.
 */
package de.brilaro.ds.onlineassets;

import de.brilaro.core.json.JSONException;
import de.brilaro.core.json.JSONObject;
import de.brilaro.httpclient.HTTPErr;
import de.brilaro.httpclient.HTTPRequestBuilder;
import de.brilaro.httpclient.HTTPResponse;
import de.brilaro.httpclient.URLBuilder;

import std.Function;
import std.Result;
import std.datasource.DSErr;
import std.datasource.DataSource;
import std.datasource.DataSourceTransaction;
import std.datasource.abstractions.dao.DTEntryType;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.DTLastMod;
import std.datasource.abstractions.dao.DTParentId;
import std.datasource.abstractions.dao.DTRevision;
import std.datasource.abstractions.ds.DSIdRead;
import std.datasource.abstractions.ds.DSImageThumbnails;
import std.datasource.abstractions.ds.DSRemote;
import std.datasource.cts.Capabilities;
import std.datasource.cts.queries.Queries;
import std.datasource.cts.queries.QueryByFilterId;
import std.datasource.cts.queries.QueryByFilterIdChildren;

public class DataSourceOnlineAssets implements DataSource {
	/**
	 * Contains the UID of the DataSource
	 */
	public static final String ID = "onlineassets";

	/**
	 * Fixed discovery endpoint that getApiURL fetches with a plain GET to learn the API base URL.
	 */
	private static final String DISCOVERY_URL = "https://assets-discovery.example/discovery-api.json";

	/**
	 * Set only in the constructor and passed to every transaction that execute creates, so all
	 * transactions share one client.
	 */
	private CWClient mCWClient;
	/**
	 * Every entry is declared guaranteed; the isolation levels listed, None and Default, are
	 * exactly the ones execute lets through.
	 */
	private final Capabilities capabilities = Capabilities.CapabilitiesBuilder.declare()
			.addQuery(Capabilities.Cap.guaranteed(Queries.getMaster(QueryByFilterId.class)))
			.addQuery(Capabilities.Cap.guaranteed(Queries.getMaster(QueryByFilterIdChildren.class)))
			.addIsolation(Capabilities.Cap.guaranteed(DataSource.IsolationLevel.None))
			.addIsolation(Capabilities.Cap.guaranteed(DataSource.IsolationLevel.Default))
			.addAbstraction(Capabilities.Cap.guaranteed(DSIdRead.class))
			.addAbstraction(Capabilities.Cap.guaranteed(DSImageThumbnails.class))
			.addAbstraction(Capabilities.Cap.guaranteed(DSRemote.class))
			.addProjection(Capabilities.Cap.guaranteed(DTId.class))
			.addProjection(Capabilities.Cap.guaranteed(DTParentId.class))
			.addProjection(Capabilities.Cap.guaranteed(DTLastMod.class))
			.addProjection(Capabilities.Cap.guaranteed(DTEntryType.class))
			.addProjection(Capabilities.Cap.guaranteed(DTRevision.class)).create();

	/**
	 * Creates the data source with the client handed to its transactions.
	 * @param mCWClient The client used for API access
	 */
	public DataSourceOnlineAssets(CWClient mCWClient) {
		this.mCWClient = mCWClient;
	}

	/**
	 * Levels other than None and Default are refused with invalidIsolationLevel before any
	 * transaction exists; otherwise each call builds a fresh transaction and hands it to the
	 * function.
	 */
	@Override
	public <T> Result<T, DSErr> execute(IsolationLevel level,
			Function<Result<T, DSErr>, DataSourceTransaction> function) {
		if (level != DataSource.IsolationLevel.None && level != DataSource.IsolationLevel.Default) {
			return Result.err(DSErr.invalidIsolationLevel(level));
		}
		return function.apply(new DataSourceOnlineAssetsTransaction(this, mCWClient));
	}

	@Override
	public String getId() {
		return ID;
	}

	public Capabilities getCapabilities() {
		return capabilities;
	}

	/**
	 * Execute successful GET request to predefined API URL shall retrieve current URL of online assets FE API.
	 */
	public static Result<String, DSErr> getApiURL() {
		Result<HTTPResponse<String>, HTTPErr> result = HTTPRequestBuilder.asText(new HTTPRequestBuilder()
				.setURL(new URLBuilder(DataSourceOnlineAssets.DISCOVERY_URL)).setMethod("GET").prepare());

		// A failed request, with no response at all, skips to the final else and is wrapped as
		// ChannelError carrying the HTTPErr.
		if (result.isOk()) {
			HTTPResponse<String> response = result.get();

			// check response code for general error codes
			DSErr err = null;
			// Maps the status to an error kind, for example 401 to AuthenticationDenied and 503 to
			// ServiceUnavailable; any code not listed, such as 302 or 403, falls to default and
			// becomes ChannelError.
			switch (response.getCode()) {
				case 200:
				case 201:
					break;
				case 400:
				case 405:
				case 411:
				case 412: {
					err = new DSErr(DSErr.DSErrType.ProtocolError, response.toString());
					break;
				}
				case 401: { // 401 Unauthorized
					err = new DSErr(DSErr.DSErrType.AuthenticationDenied, response.toString());
					break;
				}
				case 404: { // 404 Not Found
					err = new DSErr(DSErr.DSErrType.ResourceNotFound, response.toString());
					break;
				}
				case 500:
				case 503: {
					err = new DSErr(DSErr.DSErrType.ServiceUnavailable, response.toString());
					break;
				}
				default: {
					err = new DSErr(DSErr.DSErrType.ChannelError, response.toString());
				}
			}
			// err stays null only for 200 and 201, so only those go on to body parsing.
			if (err != null) { return Result.err(err); }

			JSONObject responseJson = new JSONObject();
			try {
				// An empty body is not parsed and ends at the ChannelError below, as does a parsed
				// body whose base-url is null or empty.
				if (!response.getResponseContent().get().equals("")) {
					responseJson = new JSONObject(response.getResponseContent().get());
					final String apiUrl = responseJson.optString("base-url");

					if (apiUrl != null && !apiUrl.isEmpty()) { return Result.ok(apiUrl); }
				}
			} catch (JSONException e) {
				// Only malformed JSON is reported as ServiceUnavailable; an empty body or a
				// missing key yields ChannelError instead.
				return Result.err(new DSErr(DSErr.DSErrType.ServiceUnavailable, response.toString()));
			}

			return Result.err(new DSErr(DSErr.DSErrType.ChannelError, response.toString()));

		} else return Result.err(new DSErr(DSErr.DSErrType.ChannelError, result.getErr()));
	}

	@Deprecated
	public void setCategoryId(final String categoryId) {}

	@Deprecated
	public void setProductType(final String productType) {}
}
