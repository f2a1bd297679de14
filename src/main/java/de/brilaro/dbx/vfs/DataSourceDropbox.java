package de.brilaro.dbx.vfs;

import de.brilaro.dbx.DBXErr;
import de.brilaro.dbx.DbxEntry;
import de.brilaro.dbx.DbxEntryPager;
import de.brilaro.dbx.DbxSession;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import std.ExceptionalFunction;
import std.Function;
import std.Optional;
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
import std.datasource.abstractions.dao.DTRevision;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.ds.DSAuthenticationOAuth2;
import std.datasource.abstractions.ds.DSIdRead;
import std.datasource.abstractions.ds.DSQuery;
import std.datasource.cts.Capabilities;
import std.datasource.cts.queries.Queries;
import std.datasource.cts.queries.QueryByFilterId;
import std.datasource.cts.queries.QueryByFilterIdChildren;

/**
 * A Dropbox account as a data source. Ids are the lower-case Dropbox paths, one segment per
 * folder. Log in through the DSAuthenticationOAuth2 abstraction; then DSQuery lists a folder's
 * children page by page (or one entry by its id) and DSIdRead reads a file's content.
 */
public class DataSourceDropbox implements DataSource {
    private final String mId;
    private volatile DbxSession mSession;

    public DataSourceDropbox(String id) {
        mId = id;
    }

    @Override
    public String getId() {
        return mId;
    }

    DbxSession getSession() {
        return mSession;
    }

    void updateSession(DbxSession session) {
        mSession = session;
    }

    @Override
    public <T> Result<T, DSErr> execute(IsolationLevel isolationLevel, Function<Result<T, DSErr>, DataSourceTransaction> function) {
        return function.apply(new DbxTransaction());
    }

    /**
     * Maps a Dropbox error onto the data source errors; an ok result passes unchanged.
     */
    static <T> Result<T, DSErr> mapDbxErr(Result<T, DBXErr> r) {
        if (r.isOk()) {
            return Result.ok(r.get());
        }
        DBXErr err = r.getErr();
        final DSErr.DSErrType type;
        switch (err.getType()) {
            case InvalidAccessToken:
            case AuthorizationDenied:
                type = DSErr.DSErrType.AuthenticationDenied;
                break;
            case NotFound:
                type = DSErr.DSErrType.ResourceNotFound;
                break;
            case Http:
            case RateLimited:
            case ServerError:
            case ProtocolError:
                type = DSErr.DSErrType.ChannelError;
                break;
            default:
                type = DSErr.DSErrType.PermissionDenied;
                break;
        }
        return Result.err(new DSErr(type, err.getMessage(), err));
    }

    Id toId(String pathLower) {
        List<String> segments = new ArrayList<>();
        for (String s : pathLower.split("/")) {
            if (!s.isEmpty()) {
                segments.add(s);
            }
        }
        return Id.create(mId, segments);
    }

    static String toDropboxPath(Id id) {
        return id.getSegmentCount() == 0 ? "" : "/" + id.join("/");
    }

    Result<DTO, DSErr> convert(Result<DbxEntry, DBXErr> entry) {
        return mapDbxErr(entry).ifOk(e -> {
            Id id = toId(e.getPathLower());
            DTOBuilder b = DTOBuilder.define(mId);
            b.put(DTId.class, new DTId(id));
            Optional<Id> parent = id.getStructuralParent();
            if (parent.isPresent()) {
                b.put(DTParentId.class, new DTParentId(parent.get()));
            }
            b.put(DTDisplayName.class, new DTDisplayName(e.getName()));
            if (e instanceof DbxEntry.DbxFile) {
                DbxEntry.DbxFile f = (DbxEntry.DbxFile) e;
                b.put(DTEntryType.class, new DTEntryType(DTEntryType.EntryType.Regular));
                b.put(DTBlobSize.class, new DTBlobSize(f.getSize()));
                b.put(DTLastMod.class, new DTLastMod(f.getServerModified()));
                if (f.getRev() != null) {
                    b.put(DTRevision.class, new DTRevision(f.getRev()));
                }
            } else {
                b.put(DTEntryType.class, new DTEntryType(DTEntryType.EntryType.Directory));
            }
            return Result.ok(b.create());
        });
    }

    private final class DbxTransaction implements DataSourceTransaction, DSQuery, DSIdRead {
        @SuppressWarnings("unchecked")
        @Override
        public <T> Result<T, DSErr> getAbstraction(Class<T> abstraction) {
            if (abstraction == DSAuthenticationOAuth2.class) {
                return Result.ok((T) new DbxDSAuthenticationOAuth2(DataSourceDropbox.this));
            }
            if (abstraction == DSQuery.class || abstraction == DSIdRead.class) {
                return Result.ok((T) this);
            }
            return Result.err(new DSErr(DSErr.DSErrType.AbstractionNotAvailable, abstraction.getName()));
        }

        @Override
        public Result<Capabilities, DSErr> getCapabilities() {
            return Result.ok(Capabilities.CapabilitiesBuilder.declare()
                    .addQuery(Capabilities.Cap.guaranteed(Queries.getMaster(QueryByFilterIdChildren.class)))
                    .addQuery(Capabilities.Cap.guaranteed(Queries.getMaster(QueryByFilterId.class)))
                    .addIsolation(Capabilities.Cap.guaranteed(IsolationLevel.None))
                    .addAbstraction(Capabilities.Cap.guaranteed(DSAuthenticationOAuth2.class))
                    .addAbstraction(Capabilities.Cap.guaranteed(DSQuery.class))
                    .addAbstraction(Capabilities.Cap.guaranteed(DSIdRead.class))
                    .create());
        }

        @Override
        public <R> Result<R, DSErr> read(Id id, ExceptionalFunction<Result<R, DSErr>, InputStream, IOException> fn) {
            DbxSession session = mSession;
            if (session == null) {
                return Result.err(new DSErr(DSErr.DSErrType.AuthenticationDenied, "not logged in"));
            }
            Result<Result<R, DSErr>, DSErr> read = mapDbxErr(session.download(toDropboxPath(id), (response, in) -> fn.apply(in)));
            return read.hasErr() ? Result.castErr(read) : read.get();
        }

        @Override
        public <T> Result<T, DSErr> withEntries(Query query, Function<Result<T, DSErr>, Iterator<DTO>> fn) {
            DbxSession session = mSession;
            if (session == null) {
                return Result.err(new DSErr(DSErr.DSErrType.AuthenticationDenied, "not logged in"));
            }
            Optional<QueryByFilterIdChildren.QueryByFilterIdChildrenAccess> children =
                    Queries.getMaster(QueryByFilterIdChildren.class).apply(query);
            Optional<QueryByFilterId.QueryByFilterIdAccess> byId = Queries.getMaster(QueryByFilterId.class).apply(query);
            if (!children.isPresent() && byId.isPresent()) {
                // one entry by its id, none when Dropbox does not know its path
                Result<DTO, DSErr> entry = convert(session.getMetadata(toDropboxPath(byId.get().getId())));
                if (entry.hasErr() && entry.getErr().getType() != DSErr.DSErrType.ResourceNotFound) {
                    return Result.castErr(entry);
                }
                return fn.apply(new DSStatic00PublicDeclarations.ListIterator<>(entry.isOk()
                        ? Collections.singletonList(entry.get()) : Collections.<DTO>emptyList()));
            }
            if (!children.isPresent()) {
                return Result.err(DSErr.invalidQuery(query));
            }
            Result<DbxEntryPager, DSErr> pager = mapDbxErr(
                    session.listFolder(toDropboxPath(children.get().getParentId()), true));
            if (pager.hasErr()) {
                return Result.castErr(pager);
            }
            return fn.apply(new DbxIterator(DataSourceDropbox.this, pager.get()));
        }
    }
}
