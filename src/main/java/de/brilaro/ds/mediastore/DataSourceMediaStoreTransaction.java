package de.brilaro.ds.mediastore;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import std.ExceptionalFunction;
import std.Function;
import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.DataSourceTransaction;
import std.datasource.Iterator;
import std.datasource.abstractions.dao.DTBlobSize;
import std.datasource.abstractions.dao.DTDisplayName;
import std.datasource.abstractions.dao.DTEntryType;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.DTLastMod;
import std.datasource.abstractions.dao.DTLocalFile;
import std.datasource.abstractions.dao.DTMimeType;
import std.datasource.abstractions.dao.DTParentId;
import std.datasource.abstractions.dao.DTPixelRotatedDimension;
import std.datasource.abstractions.dao.DTRevision;
import std.datasource.abstractions.dao.DTTakenAt;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.ds.DSIdMirroredLocalFileSystem;
import std.datasource.abstractions.ds.DSIdRead;
import std.datasource.abstractions.ds.DSQuery;
import std.datasource.cts.Capabilities;
import std.datasource.cts.queries.Queries;
import std.datasource.cts.queries.QueryByFilterId;
import std.datasource.cts.queries.QueryByFilterIdChildren;
import std.datasource.cts.queries.QueryByFilterIdChildrenSortDisplayNameAsc;
import std.datasource.cts.queries.QueryByFilterIdChildrenSortDisplayNameDsc;

/**
 * Reads the media store as a tree: the empty id is the root, its children are the buckets
 * ("b", bucket id), whose children are the photos and videos ("m", media id).
 */
class DataSourceMediaStoreTransaction implements DataSourceTransaction, DSQuery, DSIdRead, DSIdMirroredLocalFileSystem {

    private static final String BUCKET = "b";
    private static final String MEDIA  = "m";

    private final DataSourceMediaStore mDataSource;

    DataSourceMediaStoreTransaction(DataSourceMediaStore dataSource) {
        mDataSource = dataSource;
    }

    private MediaStore store() {
        return mDataSource.getMediaStore();
    }

    @Override
    public <T> Result<T, DSErr> getAbstraction(Class<T> type) {
        if (type.isInstance(this)) {
            return Result.ok(type.cast(this));
        }
        return Result.err(DSErr.invalidAbstraction(type));
    }

    private Id root() {
        return Id.createEmpty(DataSourceMediaStore.ID);
    }

    private DTO rootDTO() {
        return DTO.define(DataSourceMediaStore.ID)
                .put(DTId.class, new DTId(root()))
                .put(DTEntryType.class, new DTEntryType(DTEntryType.EntryType.Directory))
                .put(DTDisplayName.class, new DTDisplayName(""))
                .create();
    }

    private DTO bucketDTO(MediaStore.Bucket b) {
        return DTO.define(DataSourceMediaStore.ID)
                .put(DTId.class, new DTId(Id.create(DataSourceMediaStore.ID, BUCKET, b.id)))
                .put(DTParentId.class, new DTParentId(root()))
                .put(DTEntryType.class, new DTEntryType(DTEntryType.EntryType.Directory))
                .put(DTDisplayName.class, new DTDisplayName(b.name))
                .put(DTLastMod.class, new DTLastMod(b.modified * 1000))
                .put(DTRevision.class, new DTRevision(Long.toString(b.modified)))
                .create();
    }

    private DTO entryDTO(MediaStore.Entry e) {
        boolean rotated = e.orientation == 90 || e.orientation == 270;
        var b = DTO.define(DataSourceMediaStore.ID)
                .put(DTId.class, new DTId(mediaId(e.id)))
                .put(DTParentId.class, new DTParentId(Id.create(DataSourceMediaStore.ID, BUCKET, e.bucketId)))
                .put(DTEntryType.class, new DTEntryType(DTEntryType.EntryType.Regular))
                .put(DTDisplayName.class, new DTDisplayName(e.displayName))
                .put(DTMimeType.class, new DTMimeType(e.mediaType == MediaStore.MEDIA_TYPE_VIDEO
                        ? DTMimeType.MimeType.Video : DTMimeType.MimeType.Image))
                .put(DTLastMod.class, new DTLastMod(e.modified * 1000))
                .put(DTRevision.class, new DTRevision(Long.toString(e.modified)))
                .put(DTBlobSize.class, new DTBlobSize(e.size))
                .put(DTTakenAt.class, new DTTakenAt(e.takenAt))
                .put(DTPixelRotatedDimension.class, new DTPixelRotatedDimension(new DTPixelRotatedDimension.Dimension(
                        rotated ? e.height : e.width, rotated ? e.width : e.height)));
        if (e.path != null) {
            b.put(DTLocalFile.class, new DTLocalFile(new File(e.path)));
        }
        return b.create();
    }

    private static Id mediaId(long id) {
        return Id.create(DataSourceMediaStore.ID, MEDIA, Long.toString(id));
    }

    private Result<MediaStore.Entry, DSErr> entry(Id id) {
        if (id.getSegmentCount() == 2 && MEDIA.equals(id.getSegment(0))) {
            try {
                MediaStore.Entry e = store().getEntry(Long.parseLong(id.getSegment(1)));
                if (e != null) {
                    return Result.ok(e);
                }
            } catch (NumberFormatException ignored) {
                // not an id of this store
            }
        }
        return Result.err(new DSErr(DSErr.DSErrType.ResourceNotFound, "no media " + id));
    }

    /** The entry with the id (root, bucket or media). */
    private Result<DTO, DSErr> get(Id id) {
        if (id.isEmpty()) {
            return Result.ok(rootDTO());
        }
        if (id.getSegmentCount() == 2 && BUCKET.equals(id.getSegment(0))) {
            MediaStore.Bucket b = store().getBucket(id.getSegment(1));
            if (b == null) {
                return Result.err(new DSErr(DSErr.DSErrType.ResourceNotFound, "no bucket " + id));
            }
            return Result.ok(bucketDTO(b));
        }
        return entry(id).ifOk(e -> Result.ok(entryDTO(e)));
    }

    /** The children of the root (buckets) or of a bucket (media). */
    private Result<List<DTO>, DSErr> children(Id parent) {
        List<DTO> list = new ArrayList<>();
        if (parent.isEmpty()) {
            for (MediaStore.Bucket b : store().getBuckets()) {
                list.add(bucketDTO(b));
            }
            return Result.ok(list);
        }
        if (parent.getSegmentCount() == 2 && BUCKET.equals(parent.getSegment(0))) {
            for (MediaStore.Entry e : store().getEntries(parent.getSegment(1))) {
                list.add(entryDTO(e));
            }
            return Result.ok(list);
        }
        return Result.ok(list);
    }

    private static Comparator<DTO> byName() {
        return Comparator.comparing(d -> d.get(DTDisplayName.class, "").toLowerCase());
    }

    @Override
    public Result<Capabilities, DSErr> getCapabilities() {
        return Result.ok(mDataSource.getCapabilities());
    }

    @Override
    public <T> Result<T, DSErr> withEntries(Query query, Function<Result<T, DSErr>, Iterator<DTO>> fn) {
        Result<List<DTO>, DSErr> entries;
        var byId = Queries.getMaster(QueryByFilterId.class).apply(query);
        var children = Queries.getMaster(QueryByFilterIdChildren.class).apply(query);
        var childrenAsc = Queries.getMaster(QueryByFilterIdChildrenSortDisplayNameAsc.class).apply(query);
        var childrenDsc = Queries.getMaster(QueryByFilterIdChildrenSortDisplayNameDsc.class).apply(query);
        if (byId.isPresent()) {
            entries = get(byId.get().getId()).ifOk(d -> {
                List<DTO> l = new ArrayList<>();
                l.add(d);
                return Result.ok(l);
            });
        } else if (childrenAsc.isPresent()) {
            entries = children(childrenAsc.get().getParentId()).ifOk(l -> {
                l.sort(byName());
                return Result.ok(l);
            });
        } else if (childrenDsc.isPresent()) {
            entries = children(childrenDsc.get().getParentId()).ifOk(l -> {
                l.sort(byName().reversed());
                return Result.ok(l);
            });
        } else if (children.isPresent()) {
            entries = children(children.get().getParentId());
        } else {
            return Result.err(DSErr.invalidQuery(query));
        }
        return entries.ifOk(l -> fn.apply(DS.iteratorFrom(l)));
    }

    @Override
    public <R> Result<R, DSErr> read(Id id, ExceptionalFunction<Result<R, DSErr>, InputStream, IOException> fn) {
        return entry(id).ifOk(e -> {
            try (InputStream in = store().open(e)) {
                return fn.apply(in);
            } catch (IOException ex) {
                return Result.err(DSErr.channelIoErr("cannot read media " + id, ex));
            }
        });
    }

    @Override
    public Result<File, DSErr> getLocalFile(Id id) {
        return entry(id).ifOk(e -> {
            File f = store().getFile(e);
            if (f == null) {
                return Result.err(new DSErr(DSErr.DSErrType.ResourceNotFound, "no local file of " + id));
            }
            return Result.ok(f);
        });
    }
}
