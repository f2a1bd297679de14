package de.brilaro.ds.onlineassets;

import de.brilaro.core.json.JSONObject;
import de.brilaro.httpclient.HTTPErr;
import de.brilaro.httpclient.HTTPRequestBuilder;
import de.brilaro.httpclient.HTTPResponse;
import de.brilaro.httpclient.URLBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import std.Function;
import std.Optional;
import std.Result;
import std.datasource.DSErr;
import std.datasource.DSStatic00PublicDeclarations;
import std.datasource.DTO;
import std.datasource.DTOBuilder;
import std.datasource.DataSourceTransaction;
import std.datasource.Iterator;
import std.datasource.abstractions.dao.DTDisplayName;
import std.datasource.abstractions.dao.DTEntryType;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.DTTags;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.ds.DSQuery;
import std.datasource.abstractions.ds.DSRemote;
import std.datasource.cts.Capabilities;
import std.datasource.cts.queries.Queries;
import std.datasource.cts.queries.QueryByFilterId;

/**
 * A transaction of the online-assets data source. An id ["designElements", e] is the design
 * element e, read from {api}/designElements/{e} with the client's parameters.
 */
public class DataSourceOnlineAssetsTransaction implements DataSourceTransaction, DSQuery, DSRemote {
    /**
     * The orientations style previews are rendered in.
     */
    /**
     * @return the kind of design elements the online assets hold for a product type ("cwcard" gives "card"; no
     * product gives the book's "designstyle")
     */
    public static String getTypeForProductType(String productType) {
        if (productType == null || productType.isEmpty() || "cwbook".equals(productType)) {
            return "designstyle";
        }
        return productType.startsWith("cw") ? productType.substring(2) : productType;
    }

    public enum PreviewOrientation {
        PORTRAIT,
        LANDSCAPE,
        SQUARE;

        /**
         * The orientation of a name as written by toString/name, in any letter case.
         *
         * @throws IllegalArgumentException for an unknown name
         */
        public static PreviewOrientation fromString(String name) {
            for (PreviewOrientation o : values()) {
                if (o.name().equalsIgnoreCase(name)) {
                    return o;
                }
            }
            throw new IllegalArgumentException("unknown preview orientation " + name);
        }
    }

    private final DataSourceOnlineAssets mSource;
    private final CWClient mClient;

    DataSourceOnlineAssetsTransaction(DataSourceOnlineAssets source, CWClient client) {
        mSource = source;
        mClient = client;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> Result<T, DSErr> getAbstraction(Class<T> abstraction) {
        if (abstraction == DSQuery.class || abstraction == DSRemote.class) {
            return Result.ok((T) this);
        }
        return Result.err(DSErr.invalidAbstraction(abstraction));
    }

    @Override
    public Result<Capabilities, DSErr> getCapabilities() {
        return Result.ok(mSource.getCapabilities());
    }

    private Result<String, DSErr> apiUrl() {
        if (mClient.getAlternateApiLink() != null) {
            return Result.ok(mClient.getAlternateApiLink());
        }
        return DataSourceOnlineAssets.getApiURL();
    }

    @Override
    public <T> Result<T, DSErr> withEntries(Query query, Function<Result<T, DSErr>, Iterator<DTO>> fn) {
        Optional<QueryByFilterId.QueryByFilterIdAccess> byId = Queries.getMaster(QueryByFilterId.class).apply(query);
        if (!byId.isPresent()) {
            return Result.err(DSErr.invalidQuery(query));
        }
        Id id = byId.get().getId();
        if (id.getSegmentCount() != 2 || !id.getSegment(0).equals("designElements")) {
            return fn.apply(new DSStatic00PublicDeclarations.ListIterator<>(Collections.<DTO>emptyList()));
        }
        Result<String, DSErr> api = apiUrl();
        if (api.hasErr()) {
            return Result.castErr(api);
        }
        Result<HTTPResponse<String>, HTTPErr> resp = HTTPRequestBuilder.asText(new HTTPRequestBuilder()
                .setURL(new URLBuilder(api.get()).addPath("designElements").addPath(id.getSegment(1)).removeSeparator()
                        .addQuery("clientid", mClient.getClientId())
                        .addQuery("version", mClient.getVersion())
                        .addQuery("language", mClient.getLanguage())
                        .addQuery("keyaccount", mClient.getKeyaccount()))
                .setMethod("GET").prepare());
        if (resp.hasErr()) {
            return Result.err(new DSErr(DSErr.DSErrType.ChannelError, resp.getErr()));
        }
        List<DTO> entries = new ArrayList<>(1);
        int code = resp.get().getCode();
        if (code == 200) {
            final DesignElement element;
            try {
                element = new DesignElement(new JSONObject(resp.get().getResponseContent().get()));
            } catch (RuntimeException e) {
                return Result.err(new DSErr(DSErr.DSErrType.ProtocolError, "not a design element: " + id, e));
            }
            DTOBuilder b = DTOBuilder.define(mSource.getId());
            b.put(DTId.class, new DTId(id));
            b.put(DTEntryType.class, new DTEntryType(DTEntryType.EntryType.Regular));
            if (element.getName() != null) {
                b.put(DTDisplayName.class, new DTDisplayName(element.getName()));
            }
            b.put(DTTags.class, new DTTags(element.getTags()));
            entries.add(b.create());
        } else if (code != 404) {
            return Result.err(new DSErr(DSErr.DSErrType.ServiceUnavailable, resp.get().toString()));
        }
        return fn.apply(new DSStatic00PublicDeclarations.ListIterator<>(entries));
    }
}
