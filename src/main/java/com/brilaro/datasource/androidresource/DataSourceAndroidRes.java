package com.brilaro.datasource.androidresource;

import android.content.Context;
import android.content.res.Resources;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import std.ExceptionalFunction;
import std.Function;
import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.DataSource;
import std.datasource.DataSourceTransaction;
import std.datasource.Iterator;
import std.datasource.abstractions.dao.DTDisplayName;
import std.datasource.abstractions.dao.DTEntryType;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.DTParentId;
import std.datasource.abstractions.dao.DTRevision;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.ds.DSIdRead;
import std.datasource.abstractions.ds.DSQuery;
import std.datasource.cts.Capabilities;
import std.datasource.cts.queries.Queries;
import std.datasource.cts.queries.QueryByFilterId;
import std.datasource.cts.queries.QueryByFilterIdChildren;

/**
 * The app's own resources as a read-only data source (id "androidres"): the folders "drawable" and
 * "raw" list the resources named in the given R classes, and an entry's blob is the resource's
 * raw content. The revision of every entry is the app version, so cached copies end with an
 * update.
 */
public class DataSourceAndroidRes implements DataSource {

    public static final String ID = "androidres";

    private final Resources mResources;
    private final String    mRevision;
    private final Map<String, Map<String, Integer>> mFolders = new LinkedHashMap<>();

    public DataSourceAndroidRes(Context context, long versionCode, String versionName, Class<?> drawableClass, Class<?> rawClass) {
        mResources = context.getResources();
        mRevision = versionName + "." + versionCode;
        mFolders.put("drawable", scan(drawableClass));
        mFolders.put("raw", scan(rawClass));
    }

    /** The int constants of an R class, by name. */
    private static Map<String, Integer> scan(Class<?> rClass) {
        Map<String, Integer> ids = new LinkedHashMap<>();
        if (rClass == null) {
            return ids;
        }
        for (Field f : rClass.getFields()) {
            if (f.getType() == int.class && Modifier.isStatic(f.getModifiers())) {
                try {
                    ids.put(f.getName(), f.getInt(null));
                } catch (IllegalAccessException ignored) {
                    // public fields only
                }
            }
        }
        return ids;
    }

    @Override
    public String getId() {
        return ID;
    }

    @Override
    public <T> Result<T, DSErr> execute(IsolationLevel level, Function<Result<T, DSErr>, DataSourceTransaction> fn) {
        return fn.apply(new Transaction());
    }

    private class Transaction implements DataSourceTransaction, DSIdRead, DSQuery {

        @Override
        public <T> Result<T, DSErr> getAbstraction(Class<T> type) {
            if (type.isInstance(this)) {
                return Result.ok(type.cast(this));
            }
            return Result.err(DSErr.invalidAbstraction(type));
        }

        private DTO folder(String name) {
            return DTO.define(ID)
                    .put(DTId.class, new DTId(Id.create(ID, name)))
                    .put(DTParentId.class, new DTParentId(Id.createEmpty(ID)))
                    .put(DTEntryType.class, new DTEntryType(DTEntryType.EntryType.Directory))
                    .put(DTDisplayName.class, new DTDisplayName(name))
                    .put(DTRevision.class, new DTRevision(mRevision))
                    .create();
        }

        private DTO entry(String folder, String name) {
            return DTO.define(ID)
                    .put(DTId.class, new DTId(Id.create(ID, folder, name)))
                    .put(DTParentId.class, new DTParentId(Id.create(ID, folder)))
                    .put(DTEntryType.class, new DTEntryType(DTEntryType.EntryType.Regular))
                    .put(DTDisplayName.class, new DTDisplayName(name))
                    .put(DTRevision.class, new DTRevision(mRevision))
                    .create();
        }

        private Result<Integer, DSErr> resId(Id id) {
            if (id.getSegmentCount() == 2) {
                Map<String, Integer> folder = mFolders.get(id.getSegment(0));
                if (folder != null && folder.containsKey(id.getSegment(1))) {
                    return Result.ok(folder.get(id.getSegment(1)));
                }
            }
            return Result.err(new DSErr(DSErr.DSErrType.ResourceNotFound, "no app resource " + id));
        }

        private Result<List<DTO>, DSErr> get(Id id) {
            List<DTO> l = new ArrayList<>();
            if (id.isEmpty()) {
                l.add(DTO.define(ID).put(DTId.class, new DTId(id))
                        .put(DTEntryType.class, new DTEntryType(DTEntryType.EntryType.Directory)).create());
            } else if (id.getSegmentCount() == 1 && mFolders.containsKey(id.getSegment(0))) {
                l.add(folder(id.getSegment(0)));
            } else {
                Result<Integer, DSErr> r = resId(id);
                if (r.hasErr()) {
                    return Result.err(r.getErr());
                }
                l.add(entry(id.getSegment(0), id.getSegment(1)));
            }
            return Result.ok(l);
        }

        private Result<List<DTO>, DSErr> children(Id parent) {
            List<DTO> l = new ArrayList<>();
            if (parent.isEmpty()) {
                for (String f : mFolders.keySet()) {
                    l.add(folder(f));
                }
            } else if (parent.getSegmentCount() == 1 && mFolders.containsKey(parent.getSegment(0))) {
                for (String name : mFolders.get(parent.getSegment(0)).keySet()) {
                    l.add(entry(parent.getSegment(0), name));
                }
            }
            return Result.ok(l);
        }

        @Override
        public Result<Capabilities, DSErr> getCapabilities() {
            return Result.ok(Capabilities.CapabilitiesBuilder.declare()
                    .addQuery(Capabilities.Cap.guaranteed(Queries.getMaster(QueryByFilterId.class)))
                    .addQuery(Capabilities.Cap.guaranteed(Queries.getMaster(QueryByFilterIdChildren.class)))
                    .addAbstraction(Capabilities.Cap.guaranteed(DSIdRead.class))
                    .create());
        }

        @Override
        public <T> Result<T, DSErr> withEntries(Query query, Function<Result<T, DSErr>, Iterator<DTO>> fn) {
            var byId = Queries.getMaster(QueryByFilterId.class).apply(query);
            var children = Queries.getMaster(QueryByFilterIdChildren.class).apply(query);
            Result<List<DTO>, DSErr> entries;
            if (byId.isPresent()) {
                entries = get(byId.get().getId());
            } else if (children.isPresent()) {
                entries = children(children.get().getParentId());
            } else {
                return Result.err(DSErr.invalidQuery(query));
            }
            return entries.ifOk(l -> fn.apply(DS.iteratorFrom(l)));
        }

        @Override
        public <R> Result<R, DSErr> read(Id id, ExceptionalFunction<Result<R, DSErr>, InputStream, IOException> fn) {
            return resId(id).ifOk(res -> {
                try (InputStream in = mResources.openRawResource(res)) {
                    return fn.apply(in);
                } catch (IOException | Resources.NotFoundException e) {
                    return Result.err(new DSErr(DSErr.DSErrType.ResourceNotFound, "cannot read app resource " + id, e));
                }
            });
        }
    }
}
