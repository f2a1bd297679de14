package de.brilaro.ds.cmp;

import de.brilaro.cewe.cmp.CMPErr;
import de.brilaro.cewe.cmp.CWVersion;
import de.brilaro.cewe.cmp.Client;
import de.brilaro.cewe.cmp.DetailedPhoto;
import de.brilaro.cewe.cmp.Photo;
import de.brilaro.cewe.cmp.PhotoEvent;
import de.brilaro.cewe.cmp.PhotoEventYear;
import de.brilaro.cewe.cmp.PhotoSize;
import de.brilaro.cewe.cmp.Service;
import de.brilaro.cewe.cmp.Session;
import de.brilaro.cewe.cmp.exceptions.CMPException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import std.ExceptionalFunction;
import std.Function;
import std.None;
import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.DTOBuilder;
import std.datasource.DataSource;
import std.datasource.DataSourceTransaction;
import std.datasource.Iterator;
import std.datasource.abstractions.dao.DTDisplayName;
import std.datasource.abstractions.dao.DTEntryType;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.DTParentId;
import std.datasource.abstractions.dao.Field;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.ds.DSAuthenticationToken;
import std.datasource.abstractions.ds.DSBlobLocator;
import std.datasource.abstractions.ds.DSIdRead;
import std.datasource.abstractions.ds.DSImageThumbnails;
import std.datasource.abstractions.ds.DSLogout;
import std.datasource.abstractions.ds.DSQuery;
import std.datasource.abstractions.ds.DSRemote;
import std.datasource.cts.Capabilities;
import std.datasource.cts.queries.Queries;
import std.datasource.cts.queries.QueryByFilterId;
import std.datasource.cts.queries.QueryByFilterIdChildren;

/**
 * The cloud photo data source "cwcloud". Its tree: the root holds one folder per year plus the
 * folder of photos without an event; a year holds its photo events; an event and the orphaned
 * folder hold photos. Ids: [] root, ["PhotoEventYear", year|"orphaned"], ["PhotoEvent", id],
 * ["Photo", id]. Log in through DSAuthenticationToken (DataSourceCeweMyPhotosAuthentication).
 */
public class DataSourceCeweMyPhotos implements DataSource {
    public static final String ID = "cwcloud";
    public static final Id ROOT_ID = Id.createEmpty("cwcloud");
    public static final Id PHOTO_ID = Id.create("cwcloud", Photo.class.getSimpleName());
    public static final Id ORPHANED_PHOTOS_ID = Id.create("cwcloud", PhotoEventYear.class.getSimpleName(), "orphaned");

    /**
     * Config keys of a client (see createClient); AUTH_DISCOVERY_URL is optional.
     */
    public static final String AUTH_API_KEY = "AUTH_API_KEY";
    public static final String AUTH_LOCALIZED_CLIENT_NAME = "AUTH_LOCALIZED_CLIENT_NAME";
    public static final String AUTH_DEVICE_NAME = "AUTH_DEVICE_NAME";
    public static final String AUTH_VERSION = "AUTH_VERSION";
    public static final String AUTH_TRADING_PARTNER_ID = "AUTH_TRADING_PARTNER_ID";
    public static final String AUTH_DISCOVERY_URL = "AUTH_DISCOVERY_URL";

    private static final int PAGE_SIZE = 100;
    private static volatile String sDisplayNameForOrphanedPhotos = "";

    private volatile Session mSession;

    public static void setDisplayNameForOrphanedPhotos(String name) {
        sDisplayNameForOrphanedPhotos = name;
    }

    /**
     * Builds the cloud client from the config values; a missing value is an error.
     */
    public static Result<Client, DSErr> createClient(Map<String, String> env) {
        String key = env.get(AUTH_API_KEY);
        String version = env.get(AUTH_VERSION);
        if (key == null || version == null) {
            return Result.err(new DSErr(DSErr.DSErrType.AuthenticationDenied, "client config misses api key or version"));
        }
        try {
            int tradingPartner = Integer.parseInt(env.getOrDefault(AUTH_TRADING_PARTNER_ID, "0"));
            return Result.ok(new Client(key, env.get(AUTH_LOCALIZED_CLIENT_NAME), CWVersion.parse(version),
                    env.get(AUTH_DEVICE_NAME), tradingPartner));
        } catch (IllegalArgumentException e) {
            return Result.err(new DSErr(DSErr.DSErrType.AuthenticationDenied, "client config: " + e.getMessage(), e));
        }
    }

    static String discoveryUrl(Map<String, String> env) {
        String url = env.get(AUTH_DISCOVERY_URL);
        return url == null || url.isEmpty() ? Service.DEFAULT_DISCOVERY_URL : url;
    }

    /**
     * A directory DTO for one of the fixed ids (the root or the orphaned photos' folder).
     */
    public static DTO createFakeDTOForFixedId(Id id) {
        DTOBuilder b = DTO.define(ID);
        b.put(DTId.class, new DTId(id));
        b.put(DTEntryType.class, new DTEntryType(DTEntryType.EntryType.Directory));
        if (id.getSegmentCount() > 0) {
            b.put(DTParentId.class, new DTParentId(ROOT_ID));
        }
        if (id.equals(ORPHANED_PHOTOS_ID)) {
            b.put(DTDisplayName.class, new DTDisplayName(sDisplayNameForOrphanedPhotos));
        }
        return b.create();
    }

    @Override
    public String getId() {
        return ID;
    }

    @Override
    public <T> Result<T, DSErr> execute(IsolationLevel isolationLevel, Function<Result<T, DSErr>, DataSourceTransaction> fn) {
        return fn.apply(new DataSourceCeweMyPhotosTransaction(this));
    }

    /**
     * @return the session of the last login, or AuthenticationDenied when logged out
     */
    public Result<Session, DSErr> getSession() {
        Session s = mSession;
        if (s == null) {
            return Result.err(new DSErr(DSErr.DSErrType.AuthenticationDenied, "not logged in"));
        }
        return Result.ok(s);
    }

    void setSession(Session session) {
        mSession = session;
    }

    public Result<None, DSErr> logout() {
        Session s = mSession;
        mSession = null;
        if (s != null) {
            try {
                s.destroy();
            } catch (CMPException e) {
                return Result.err(CMPErr.wrap(CMPErr.map(e)));
            }
        }
        return Result.none();
    }

    public Capabilities getCapabilities() {
        return Capabilities.CapabilitiesBuilder.declare()
                .addQuery(Capabilities.Cap.guaranteed(Queries.getMaster(QueryByFilterId.class)))
                .addQuery(Capabilities.Cap.guaranteed(Queries.getMaster(QueryByFilterIdChildren.class)))
                .addIsolation(Capabilities.Cap.guaranteed(IsolationLevel.None))
                .addAbstraction(Capabilities.Cap.guaranteed(DSAuthenticationToken.class))
                .addAbstraction(Capabilities.Cap.guaranteed(DSLogout.class))
                .addAbstraction(Capabilities.Cap.guaranteed(DSQuery.class))
                .addAbstraction(Capabilities.Cap.guaranteed(DSIdRead.class))
                .addAbstraction(Capabilities.Cap.guaranteed(DSImageThumbnails.class))
                .addAbstraction(Capabilities.Cap.guaranteed(DSBlobLocator.class))
                .addAbstraction(Capabilities.Cap.guaranteed(DSRemote.class))
                .create();
    }

    private interface SessionCall<T> {
        T call(Session s) throws CMPException;
    }

    private static <T> Result<T, DSErr> call(Session s, SessionCall<T> c) {
        try {
            return Result.ok(c.call(s));
        } catch (CMPException e) {
            return Result.err(CMPErr.wrap(CMPErr.map(e)));
        }
    }

    private static Result<Integer, DSErr> year(Id id) {
        try {
            return Result.ok(Integer.parseInt(id.getLastSegment()));
        } catch (NumberFormatException e) {
            return Result.err(new DSErr(DSErr.DSErrType.ResourceNotFound, "no such year " + id));
        }
    }

    /**
     * The one entry with the given id (the projection is not narrowed: all fields are filled).
     */
    public Result<Iterator<DTO>, DSErr> getEntryForId(Id id, List<Class<? extends Field>> projection) {
        if (id.equals(ROOT_ID) || id.equals(ORPHANED_PHOTOS_ID)) {
            return Result.ok(DS.iteratorFrom(Collections.singletonList(createFakeDTOForFixedId(id))));
        }
        Result<Session, DSErr> session = getSession();
        if (session.hasErr()) {
            return Result.err(session.getErr());
        }
        Session s = session.get();
        List<String> seg = id.getSegments();
        if (seg.size() == 2 && seg.get(0).equals(PhotoEventYear.class.getSimpleName())) {
            Result<Integer, DSErr> y = year(id);
            if (y.hasErr()) {
                return Result.err(y.getErr());
            }
            return new PhotoEventYearIterator(false, () -> call(s, x -> {
                List<PhotoEventYear> l = new ArrayList<>();
                l.add(x.getPhotoEventYear(y.get()));
                return l;
            })).revalidate();
        }
        if (seg.size() == 2 && seg.get(0).equals(PhotoEvent.class.getSimpleName())) {
            return new PhotoEventIterator(() -> call(s, x -> {
                List<PhotoEvent> l = new ArrayList<>();
                l.add(x.getPhotoEvent(seg.get(1)));
                return l;
            })).revalidate();
        }
        if (seg.size() == 2 && seg.get(0).equals(Photo.class.getSimpleName())) {
            return new DetailedPhotoIterator(() -> call(s, x -> {
                List<DetailedPhoto> l = new ArrayList<>();
                l.add(x.getDetailedPhoto(seg.get(1)));
                return l;
            })).revalidate();
        }
        return Result.err(new DSErr(DSErr.DSErrType.ResourceNotFound, "no such entry " + id));
    }

    /**
     * The children of a folder: years (and the orphaned folder) below the root, the events of a
     * year, the photos of an event or of the orphaned folder.
     */
    public Result<Iterator<DTO>, DSErr> getEntriesForParentId(Id parent, List<Class<? extends Field>> projection) {
        Result<Session, DSErr> session = getSession();
        if (session.hasErr()) {
            return Result.err(session.getErr());
        }
        Session s = session.get();
        if (parent.equals(ROOT_ID)) {
            return new PhotoEventYearIterator(true, () -> call(s, x -> new ArrayList<>(x.getPhotoEventYears()))).revalidate();
        }
        if (parent.equals(ORPHANED_PHOTOS_ID)) {
            return new PhotoIteratorPaginated(() -> call(s, x -> x.getOrphanedPhotosWithPaginator(PAGE_SIZE))).revalidate();
        }
        List<String> seg = parent.getSegments();
        if (seg.size() == 2 && seg.get(0).equals(PhotoEventYear.class.getSimpleName())) {
            Result<Integer, DSErr> y = year(parent);
            if (y.hasErr()) {
                return Result.err(y.getErr());
            }
            return new PhotoEventIterator(() -> call(s, x -> {
                List<PhotoEvent> l = new ArrayList<>();
                for (PhotoEvent e : x.getPhotoEvents()) {
                    if (e.getYear() == y.get()) {
                        l.add(e);
                    }
                }
                return l;
            })).revalidate();
        }
        if (seg.size() == 2 && seg.get(0).equals(PhotoEvent.class.getSimpleName())) {
            return new PhotoIteratorPaginated(() -> call(s, x -> x.getPhotoEvent(seg.get(1)).getPhotosWithPaginator(PAGE_SIZE))).revalidate();
        }
        if (seg.size() == 2 && seg.get(0).equals(Photo.class.getSimpleName())) {
            return Result.ok(DS.iteratorFrom(new ArrayList<>()));
        }
        return Result.err(new DSErr(DSErr.DSErrType.ResourceNotFound, "no such folder " + parent));
    }

    /**
     * Reads the original of a photo.
     */
    public <Res> Result<Res, DSErr> download(Id id, ExceptionalFunction<Result<Res, DSErr>, InputStream, IOException> callback) {
        List<String> seg = id.getSegments();
        if (seg.size() != 2 || !seg.get(0).equals(Photo.class.getSimpleName())) {
            return Result.err(new DSErr(DSErr.DSErrType.ResourceNotFound, "no photo " + id));
        }
        Result<Session, DSErr> session = getSession();
        if (session.hasErr()) {
            return Result.err(session.getErr());
        }
        Result<Res, CMPErr> r = Photo.get(session.get(), seg.get(1), PhotoSize.ORIGINAL, callback);
        if (r.hasErr()) {
            return Result.err(CMPErr.wrap(r.getErr()));
        }
        return Result.ok(r.get());
    }
}
