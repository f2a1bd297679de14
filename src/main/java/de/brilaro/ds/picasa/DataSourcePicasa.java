package de.brilaro.ds.picasa;

import de.brilaro.core.json.JSONObject;
import de.brilaro.picasa.File;
import de.brilaro.picasa.Folder;
import de.brilaro.picasa.Node;
import de.brilaro.picasa.PicasaClient;
import de.brilaro.picasa.PicasaErr;
import de.brilaro.picasa.PicasaErrorType;
import de.brilaro.picasa.PicasaToken;
import de.brilaro.picasa.Service;
import de.brilaro.picasa.Session;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import std.ExceptionalFunction;
import std.Function;
import std.None;
import std.Optional;
import std.Panic;
import std.Result;
import std.datasource.DSErr;
import std.datasource.DSStatic00PublicDeclarations;
import std.datasource.DTO;
import std.datasource.DTOBuilder;
import std.datasource.DataSource;
import std.datasource.DataSourceTransaction;
import std.datasource.Iterator;
import std.datasource.abstractions.dao.DTBlobSize;
import std.datasource.abstractions.dao.DTDisplayName;
import std.datasource.abstractions.dao.DTEntryType;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.DTLastMod;
import std.datasource.abstractions.dao.DTParentId;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.ds.DSAuthenticationOAuth2;
import std.datasource.abstractions.ds.DSIdRead;
import std.datasource.abstractions.ds.DSQuery;
import std.datasource.cts.Capabilities;
import std.datasource.cts.queries.Queries;
import std.datasource.cts.queries.QueryByFilterId;
import std.datasource.cts.queries.QueryByFilterIdChildren;

/**
 * The user's web albums as a data source: the root lists the albums, an album its photos. Ids are
 * [] for the root, ["albumid", a] for an album and ["albumid", a, "photoid", p] for a photo; a photo's content
 * is read from the content URL its feed names. Log in
 * through the DSAuthenticationOAuth2 abstraction (code flow; the refresh token is kept in the
 * token's extras under "refresh_token").
 */
public class DataSourcePicasa implements DataSource {
    public static final String ID = "picasa";
    private static final String KEY_REFRESH = "refresh_token";

    private volatile Session mSession;

    @Override
    public String getId() {
        return ID;
    }

    @Override
    public <T> Result<T, DSErr> execute(IsolationLevel isolationLevel, Function<Result<T, DSErr>, DataSourceTransaction> function) {
        return function.apply(new PicasaTransaction());
    }

    static DSErr mapErr(PicasaErr err) {
        final DSErr.DSErrType type;
        switch (err.getType()) {
            case Unauthorized:
            case InvalidAuthToken:
            case InvalidGrant:
                type = DSErr.DSErrType.AuthenticationDenied;
                break;
            case ResourceNotFound:
                type = DSErr.DSErrType.ResourceNotFound;
                break;
            case ServiceUnavailable:
            case ServiceDownRetryLater:
            case TooManyRequests:
                type = DSErr.DSErrType.ServiceUnavailable;
                break;
            case LoadingInterruptedByApp:
                return DSErr.auto(new InterruptedException(err.getMessage()));
            default:
                type = DSErr.DSErrType.ChannelError;
                break;
        }
        return new DSErr(type, err.getMessage(), err);
    }

    private static Service service(DSAuthenticationOAuth2.Client client) {
        String scope = client.getAdditionalParameters() == null ? null : client.getAdditionalParameters().get("scope");
        PicasaClient.Scope s = PicasaClient.Scope.PICASA_READ;
        if (scope != null && !scope.equals(s.getId())) {
            throw new Panic("unsupported scope " + scope);
        }
        return Service.create(new PicasaClient(client.getId(), client.getSecret(), client.getRedirectURL().toString(), s,
                client.getFlow() == DSAuthenticationOAuth2.AuthorizationFlow.Code
                        ? PicasaClient.ResponseType.CODE : PicasaClient.ResponseType.TOKEN));
    }

    private static PicasaToken toPicasa(DSAuthenticationOAuth2.Token token) {
        JSONObject o = new JSONObject();
        o.put("access_token", token.getAccessToken());
        o.put("token_type", token.getTokenType() == null ? "Bearer" : token.getTokenType());
        String refresh = token.getExtra().get(KEY_REFRESH);
        if (refresh != null) {
            o.put(KEY_REFRESH, refresh);
        }
        return new PicasaToken(o);
    }

    /**
     * The album or photo feed URL of an id, below the session's endpoint.
     */
    private static Optional<String> feedUrl(Session session, Id id) {
        List<String> s = id.getSegments();
        String base = session.getEndpoint().getContentUrl() + "/feed/api/user/default";
        if (s.size() == 2 && s.get(0).equals("albumid")) {
            return Optional.some(base + "/albumid/" + s.get(1) + "?alt=json");
        }
        if (s.size() == 4 && s.get(0).equals("albumid") && s.get(2).equals("photoid")) {
            return Optional.some(base + "/albumid/" + s.get(1) + "?alt=json&photoid=" + s.get(3));
        }
        return Optional.none();
    }

    /**
     * The segment after "name/" in the node's feed URL, e.g. the album number of ".../albumid/5?...".
     */
    private static String urlSegment(String url, String name) {
        int i = url.indexOf(name + "/");
        if (i >= 0) {
            int start = i + name.length() + 1;
            int end = start;
            while (end < url.length() && "/?&#".indexOf(url.charAt(end)) < 0) {
                end++;
            }
            return url.substring(start, end);
        }
        int q = url.indexOf(name + "=");
        if (q >= 0) {
            int start = q + name.length() + 1;
            int end = url.indexOf('&', start);
            return url.substring(start, end < 0 ? url.length() : end);
        }
        return null;
    }

    private DTO toDTO(Id parent, Node node) {
        String url = node.getUrl() == null ? "" : node.getUrl();
        final Id id;
        DTOBuilder b = DTOBuilder.define(ID);
        if (node instanceof File) {
            File f = (File) node;
            id = Id.createChild(parent, "photoid", String.valueOf(urlSegment(url, "photoid")));
            b.put(DTEntryType.class, new DTEntryType(DTEntryType.EntryType.Regular));
            b.put(DTBlobSize.class, new DTBlobSize(f.getSize()));
        } else {
            id = Id.create(ID, "albumid", String.valueOf(urlSegment(url, "albumid")));
            b.put(DTEntryType.class, new DTEntryType(DTEntryType.EntryType.Directory));
        }
        b.put(DTId.class, new DTId(id));
        b.put(DTParentId.class, new DTParentId(parent));
        b.put(DTDisplayName.class, new DTDisplayName(node.getTitle()));
        b.put(DTLastMod.class, new DTLastMod(node.getUpdated()));
        return b.create();
    }

    private final class PicasaTransaction implements DataSourceTransaction, DSQuery, DSAuthenticationOAuth2, DSIdRead {
        @SuppressWarnings("unchecked")
        @Override
        public <T> Result<T, DSErr> getAbstraction(Class<T> abstraction) {
            if (abstraction == DSQuery.class || abstraction == DSAuthenticationOAuth2.class || abstraction == DSIdRead.class) {
                return Result.ok((T) this);
            }
            return Result.err(new DSErr(DSErr.DSErrType.AbstractionNotAvailable, abstraction.getName()));
        }

        @Override
        public URL oauthStart(Client client) {
            try {
                return new URL(service(client).oauthStart());
            } catch (MalformedURLException e) {
                throw new Panic(e);
            }
        }

        @Override
        public Result<Token, DSErr> oauthFinish(Client client, URL callbackUrl) {
            Result<PicasaToken, PicasaErr> r = service(client).oauthFinish(callbackUrl.toString());
            if (r.hasErr()) {
                return Result.err(mapErr(r.getErr()));
            }
            Map<String, String> extra = new TreeMap<>();
            if (r.get().getRefreshToken() != null) {
                extra.put(KEY_REFRESH, r.get().getRefreshToken());
            }
            return Result.ok(new Token(r.get().getAccessToken(), r.get().getTokenType(), extra));
        }

        @Override
        public Result<None, DSErr> oauthUpdateAuthentication(Client client, Token token, boolean check) {
            // a session always starts with a refreshed access token
            Result<Session, PicasaErr> session = service(client).getSession(toPicasa(token));
            if (session.hasErr()) {
                mSession = null;
                return Result.err(mapErr(session.getErr()));
            }
            mSession = session.get();
            if (check) {
                Result<Folder, PicasaErr> root = mSession.getRootNode();
                if (root.hasErr()) {
                    mSession = null;
                    return Result.err(mapErr(root.getErr()));
                }
            }
            return Result.none();
        }

        @Override
        public Result<Capabilities, DSErr> getCapabilities() {
            return Result.ok(Capabilities.CapabilitiesBuilder.declare()
                    .addQuery(Capabilities.Cap.guaranteed(Queries.getMaster(QueryByFilterIdChildren.class)))
                    .addIsolation(Capabilities.Cap.guaranteed(IsolationLevel.None))
                    .addAbstraction(Capabilities.Cap.guaranteed(DSAuthenticationOAuth2.class))
                    .addAbstraction(Capabilities.Cap.guaranteed(DSQuery.class))
                    .addAbstraction(Capabilities.Cap.guaranteed(DSIdRead.class))
                    .addQuery(Capabilities.Cap.guaranteed(Queries.getMaster(QueryByFilterId.class)))
                    .create());
        }

        /** A photo's content: its feed names the content URL. */
        @Override
        public <R> Result<R, DSErr> read(Id id, ExceptionalFunction<Result<R, DSErr>, InputStream, IOException> fn) {
            Session session = mSession;
            if (session == null) {
                return Result.err(new DSErr(DSErr.DSErrType.AuthenticationDenied, "not logged in"));
            }
            Optional<String> url = feedUrl(session, id);
            Result<Node, PicasaErr> node = url.isPresent() ? session.getNode(url.get())
                    : Result.err(new PicasaErr(PicasaErrorType.ResourceNotFound, id.toString()));
            if (node.hasErr() || !(node.get() instanceof File) || ((File) node.get()).getContentUrl() == null) {
                return Result.err(node.hasErr() ? mapErr(node.getErr()) : new DSErr(DSErr.DSErrType.ResourceNotFound, id.toString()));
            }
            Result<Result<R, DSErr>, PicasaErr> read = session.download(((File) node.get()).getContentUrl(), (response, in) -> fn.apply(in));
            return read.hasErr() ? Result.err(mapErr(read.getErr())) : read.get();
        }

        @Override
        public <T> Result<T, DSErr> withEntries(Query query, Function<Result<T, DSErr>, Iterator<DTO>> fn) {
            Session session = mSession;
            if (session == null) {
                return Result.err(new DSErr(DSErr.DSErrType.AuthenticationDenied, "not logged in"));
            }
            Optional<QueryByFilterIdChildren.QueryByFilterIdChildrenAccess> children =
                    Queries.getMaster(QueryByFilterIdChildren.class).apply(query);
            Optional<QueryByFilterId.QueryByFilterIdAccess> byId = Queries.getMaster(QueryByFilterId.class).apply(query);
            if (!children.isPresent() && byId.isPresent()) {
                // an album or photo by its id, read from its own feed; none when the service does not know it
                Id id = byId.get().getId();
                Optional<String> url = feedUrl(session, id);
                Result<Node, PicasaErr> node = url.isPresent() ? session.getNode(url.get())
                        : Result.err(new PicasaErr(PicasaErrorType.ResourceNotFound, id.toString()));
                if (node.hasErr() && node.getErr().getType() != PicasaErrorType.ResourceNotFound) {
                    return Result.err(mapErr(node.getErr()));
                }
                return fn.apply(new DSStatic00PublicDeclarations.ListIterator<>(node.isOk()
                        ? Collections.singletonList(toDTO(id.getSegmentCount() == 4 ? Id.create(ID, "albumid", id.getSegments().get(1)) : Id.createEmpty(ID), node.get())) : Collections.<DTO>emptyList()));
            }
            if (!children.isPresent()) {
                return Result.err(DSErr.invalidQuery(query));
            }
            Id parent = children.get().getParentId();
            final Result<? extends Node, PicasaErr> node;
            if (parent.getSegmentCount() == 0) {
                node = session.getRootNode();
            } else {
                Optional<String> url = feedUrl(session, parent);
                if (!url.isPresent()) {
                    return Result.err(new DSErr(DSErr.DSErrType.ResourceNotFound, parent.toString()));
                }
                node = session.getNode(url.get());
            }
            if (node.hasErr()) {
                return Result.err(mapErr(node.getErr()));
            }
            List<DTO> entries = new ArrayList<>();
            if (node.get() instanceof Folder) {
                for (Node n : ((Folder) node.get()).getEntries()) {
                    entries.add(toDTO(parent, n));
                }
            }
            return fn.apply(new DSStatic00PublicDeclarations.ListIterator<>(Collections.unmodifiableList(entries)));
        }
    }
}
