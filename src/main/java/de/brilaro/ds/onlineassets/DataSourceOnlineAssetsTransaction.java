package de.brilaro.ds.onlineassets;

import de.brilaro.core.json.JSONArray;
import de.brilaro.core.json.JSONObject;
import de.brilaro.httpclient.HTTPErr;
import de.brilaro.httpclient.HTTPRequestBuilder;
import de.brilaro.httpclient.HTTPResponse;
import de.brilaro.httpclient.URLBuilder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import std.ExceptionalFunction;
import std.Function;
import std.None;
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
import std.datasource.abstractions.dao.DTMimeType;
import std.datasource.abstractions.dao.DTParentId;
import std.datasource.abstractions.dao.DTRating;
import std.datasource.abstractions.dao.DTTags;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.ds.DSIdRead;
import std.datasource.abstractions.ds.DSQuery;
import std.datasource.abstractions.ds.DSRemote;
import std.datasource.cts.Capabilities;
import std.datasource.cts.queries.Queries;
import std.datasource.cts.queries.QueryByFilterId;
import std.datasource.cts.queries.QueryByFilterIdChildren;

/**
 * A transaction of the online-assets data source, over the API with the client's parameters:
 * <ul>
 * <li>the root lists the design categories ({api}/categories of the book's kind, "designstyle") as folders [c];</li>
 * <li>a category [c] or [c, product] lists its design elements ({api}/categories/{c}/designElements) as
 * folders ["designElements", e];</li>
 * <li>["designElements", e] is the element ({api}/designElements/{e}) and lists its previews
 * ["designElements", e, orientation, n], n below the element's style_preview_count-&lt;orientation&gt;-N tag;
 * a preview is read from {api}/designElements/{e}-preview-&lt;orientation&gt;-{n}-1000.png.</li>
 * </ul>
 */
public class DataSourceOnlineAssetsTransaction implements DataSourceTransaction, DSQuery, DSRemote, DSIdRead {
    private static final String ELEMENTS = "designElements";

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
        if (abstraction == DSQuery.class || abstraction == DSRemote.class || abstraction == DSIdRead.class) {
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

    /**
     * GET of the API path with the client's parameters and the query's (names and values in turn); the body of a
     * 200, none for a 404, else the error.
     */
    private Result<Optional<byte[]>, DSErr> fetch(String[] query, String... path) {
        Result<String, DSErr> api = apiUrl();
        if (api.hasErr()) {
            return Result.castErr(api);
        }
        URLBuilder url = new URLBuilder(api.get()).addPath(path).removeSeparator()
                .addQuery("clientid", mClient.getClientId())
                .addQuery("version", mClient.getVersion())
                .addQuery("language", mClient.getLanguage())
                .addQuery("keyaccount", mClient.getKeyaccount());
        for (int i = 0; query != null && i + 1 < query.length; i += 2) {
            url.addQuery(query[i], query[i + 1]);
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        Result<HTTPResponse<None>, HTTPErr> resp = HTTPRequestBuilder.transferToOutputStream(new HTTPRequestBuilder()
                .setURL(url).setMethod("GET").prepare(), body);
        if (resp.hasErr()) {
            return Result.err(new DSErr(DSErr.DSErrType.ChannelError, resp.getErr()));
        }
        int code = resp.get().getCode();
        if (code == 200) {
            return Result.ok(Optional.some(body.toByteArray()));
        } else if (code == 404) {
            return Result.ok(Optional.none());
        }
        return Result.err(new DSErr(DSErr.DSErrType.ServiceUnavailable, resp.get().toString()));
    }

    private Result<Optional<DesignElement>, DSErr> element(String elementId) {
        Result<Optional<byte[]>, DSErr> body = fetch(null, ELEMENTS, elementId);
        if (body.hasErr()) {
            return Result.castErr(body);
        }
        if (!body.get().isPresent()) {
            return Result.ok(Optional.none());
        }
        try {
            return Result.ok(Optional.some(new DesignElement(new JSONObject(new String(body.get().get(), "UTF-8")))));
        } catch (IOException | RuntimeException e) {
            return Result.err(new DSErr(DSErr.DSErrType.ProtocolError, "not a design element: " + elementId, e));
        }
    }

    /**
     * The JSON array the API path answers; ResourceNotFound for a 404.
     */
    private Result<JSONArray, DSErr> array(String[] query, String... path) {
        Result<Optional<byte[]>, DSErr> body = fetch(query, path);
        if (body.hasErr()) {
            return Result.castErr(body);
        }
        if (!body.get().isPresent()) {
            return Result.err(new DSErr(DSErr.DSErrType.ResourceNotFound, String.join("/", path)));
        }
        try {
            return Result.ok(new JSONArray(new String(body.get().get(), "UTF-8")));
        } catch (IOException | RuntimeException e) {
            return Result.err(new DSErr(DSErr.DSErrType.ProtocolError, "not a list: " + String.join("/", path), e));
        }
    }

    /**
     * The number of previews the element has in the orientation (its style_preview_count tag, 0 without).
     */
    static int previewCount(DesignElement element, PreviewOrientation orientation) {
        String prefix = "style_preview_count-" + orientation.name().toLowerCase() + "-";
        for (String tag : element.getStylePreviewCounts()) {
            if (tag.startsWith(prefix)) {
                try {
                    return Integer.parseInt(tag.substring(prefix.length()));
                } catch (NumberFormatException e) {
                    return 0;
                }
            }
        }
        return 0;
    }

    private DTOBuilder entry(Id id, Id parent, DTEntryType.EntryType type) {
        DTOBuilder b = DTOBuilder.define(mSource.getId());
        b.put(DTId.class, new DTId(id));
        b.put(DTParentId.class, new DTParentId(parent));
        b.put(DTEntryType.class, new DTEntryType(type));
        return b;
    }

    /**
     * The element as a folder of its previews (in the parent folder), or one of its previews (orientation and index
     * given).
     */
    private DTO elementEntry(DesignElement element, String elementId, Id parent, PreviewOrientation orientation, int index) {
        Id id = Id.create(mSource.getId(), ELEMENTS, elementId);
        DTOBuilder b = orientation == null ? entry(id, parent, DTEntryType.EntryType.Directory)
                : entry(Id.createChild(id, orientation.toString(), String.valueOf(index)), id, DTEntryType.EntryType.Regular);
        if (orientation != null) {
            b.put(DTMimeType.class, new DTMimeType(DTMimeType.MimeType.Image));
        }
        if (element.getName() != null) {
            b.put(DTDisplayName.class, new DTDisplayName(element.getName()));
        }
        b.put(DTTags.class, new DTTags(element.getTags()));
        b.put(DTRating.class, new DTRating(element.getScore() + element.getCustomScore()));
        return b.create();
    }

    /**
     * @return the orientation and index of a preview id ["designElements", e, orientation, n], none for other ids
     */
    private static Optional<Object[]> previewOf(Id id) {
        if (id.getSegmentCount() != 4 || !id.getSegment(0).equals(ELEMENTS)) {
            return Optional.none();
        }
        try {
            return Optional.some(new Object[]{PreviewOrientation.fromString(id.getSegment(2)), Integer.parseInt(id.getSegment(3))});
        } catch (IllegalArgumentException e) {
            return Optional.none();
        }
    }

    private Result<List<DTO>, DSErr> get(Id id) {
        Optional<Object[]> preview = previewOf(id);
        if (!(id.getSegmentCount() == 2 || preview.isPresent()) || !id.getSegment(0).equals(ELEMENTS)) {
            return Result.ok(Collections.<DTO>emptyList());
        }
        Result<Optional<DesignElement>, DSErr> element = element(id.getSegment(1));
        if (element.hasErr()) {
            return Result.castErr(element);
        }
        List<DTO> entries = new ArrayList<>(1);
        if (element.get().isPresent()) {
            if (!preview.isPresent()) {
                entries.add(elementEntry(element.get().get(), id.getSegment(1), Id.create(mSource.getId()), null, 0));
            } else {
                PreviewOrientation o = (PreviewOrientation) preview.get()[0];
                int index = (Integer) preview.get()[1];
                if (index >= 0 && index < previewCount(element.get().get(), o)) {
                    entries.add(elementEntry(element.get().get(), id.getSegment(1), null, o, index));
                }
            }
        }
        return Result.ok(entries);
    }

    private Result<List<DTO>, DSErr> children(Id parent) {
        List<DTO> entries = new ArrayList<>();
        if (parent.getSegmentCount() == 0) {
            Result<JSONArray, DSErr> categories = array(new String[]{"type", getTypeForProductType(null)}, "categories");
            if (categories.hasErr()) {
                return Result.castErr(categories);
            }
            for (int i = 0; i < categories.get().length(); i++) {
                JSONObject c = categories.get().getJSONObject(i);
                DTOBuilder b = entry(Id.create(mSource.getId(), c.optString("id")), parent, DTEntryType.EntryType.Directory);
                b.put(DTDisplayName.class, new DTDisplayName(c.optString("name")));
                entries.add(b.create());
            }
        } else if (parent.getSegment(0).equals(ELEMENTS)) {
            if (parent.getSegmentCount() == 2) {
                Result<Optional<DesignElement>, DSErr> element = element(parent.getSegment(1));
                if (element.hasErr()) {
                    return Result.castErr(element);
                }
                if (!element.get().isPresent()) {
                    return Result.err(new DSErr(DSErr.DSErrType.ResourceNotFound, parent.toString()));
                }
                for (PreviewOrientation o : PreviewOrientation.values()) {
                    for (int n = 0; n < previewCount(element.get().get(), o); n++) {
                        entries.add(elementEntry(element.get().get(), parent.getSegment(1), null, o, n));
                    }
                }
            }
        } else if (parent.getSegmentCount() <= 2) {
            String product = parent.getSegmentCount() == 2 ? parent.getSegment(1) : "";
            Result<JSONArray, DSErr> elements = array(new String[]{"type", getTypeForProductType(product), "product", product},
                    "categories", parent.getSegment(0), ELEMENTS);
            if (elements.hasErr()) {
                return Result.castErr(elements);
            }
            for (int i = 0; i < elements.get().length(); i++) {
                DesignElement e = new DesignElement(elements.get().getJSONObject(i));
                entries.add(elementEntry(e, e.getId(), parent, null, 0));
            }
        }
        return Result.ok(entries);
    }

    @Override
    public <T> Result<T, DSErr> withEntries(Query query, Function<Result<T, DSErr>, Iterator<DTO>> fn) {
        Optional<QueryByFilterId.QueryByFilterIdAccess> byId = Queries.getMaster(QueryByFilterId.class).apply(query);
        Optional<QueryByFilterIdChildren.QueryByFilterIdChildrenAccess> children =
                Queries.getMaster(QueryByFilterIdChildren.class).apply(query);
        Result<List<DTO>, DSErr> entries;
        if (byId.isPresent()) {
            entries = get(byId.get().getId());
        } else if (children.isPresent()) {
            entries = children(children.get().getParentId());
        } else {
            return Result.err(DSErr.invalidQuery(query));
        }
        if (entries.hasErr()) {
            return Result.castErr(entries);
        }
        return fn.apply(new DSStatic00PublicDeclarations.ListIterator<>(entries.get()));
    }

    @Override
    public <R> Result<R, DSErr> read(Id id, ExceptionalFunction<Result<R, DSErr>, InputStream, IOException> fn) {
        Optional<Object[]> preview = previewOf(id);
        if (!preview.isPresent()) {
            return Result.err(new DSErr(DSErr.DSErrType.ResourceNotFound, "no preview: " + id));
        }
        Result<Optional<byte[]>, DSErr> body = fetch(null, ELEMENTS, id.getSegment(1) + "-preview-"
                + ((PreviewOrientation) preview.get()[0]).name().toLowerCase() + "-" + preview.get()[1] + "-1000.png");
        if (body.hasErr()) {
            return Result.castErr(body);
        }
        if (!body.get().isPresent()) {
            return Result.err(new DSErr(DSErr.DSErrType.ResourceNotFound, "no preview: " + id));
        }
        try {
            return fn.apply(new ByteArrayInputStream(body.get().get()));
        } catch (IOException e) {
            return Result.err(DSErr.auto(e));
        }
    }
}
