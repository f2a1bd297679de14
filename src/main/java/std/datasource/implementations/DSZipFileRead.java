package std.datasource.implementations;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import std.Destroyable;
import std.ExceptionalFunction;
import std.Function;
import std.Optional;
import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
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
import std.datasource.abstractions.dao.DTParentPath;
import std.datasource.abstractions.dao.DTPath;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;
import std.datasource.abstractions.ds.DSIdRead;
import std.datasource.abstractions.ds.DSPathId;
import std.datasource.abstractions.ds.DSPathRead;
import std.datasource.abstractions.ds.DSQuery;
import std.datasource.cts.Capabilities;
import std.datasource.cts.queries.Queries;
import std.datasource.cts.queries.QueryByFilterId;
import std.datasource.cts.queries.QueryByFilterIdChildren;
import std.datasource.cts.queries.QueryByFilterPath;
import std.datasource.cts.queries.QueryByFilterPathChildren;

/**
 * A zip file (or a folder) as a read-only data source; its ids are its paths. Call
 * {@link #destroy()} to close the file.
 */
public class DSZipFileRead implements DataSource, Destroyable {
    private final String mId;
    private final File mFile;
    private ZipFile mZip;
    private Map<Path, ZipEntry> mEntries;

    /**
     * Opens an existing zip file at once; a file yet to be made is opened on the first read.
     *
     * @throws IOException if the file is no zip file
     */
    public DSZipFileRead(String id, File zipOrDir) throws IOException {
        mId = id;
        mFile = zipOrDir;
        if (zipOrDir.isFile()) {
            open();
        }
    }

    private void open() throws IOException {
        mZip = new ZipFile(mFile);
        Map<Path, ZipEntry> entries = new LinkedHashMap<>();
        Enumeration<? extends ZipEntry> en = mZip.entries();
        while (en.hasMoreElements()) {
            ZipEntry e = en.nextElement();
            Optional<Path> p = Path.parse(e.getName());
            if (p.isPresent() && !p.get().isEmpty()) {
                entries.put(p.get(), e);
            }
        }
        mEntries = entries;
    }

    @Override
    public String getId() {
        return mId;
    }

    @Override
    public synchronized void destroy() {
        if (mZip != null) {
            try {
                mZip.close();
            } catch (IOException e) {
                // nothing left to do with a file being closed
            }
            mZip = null;
            mEntries = null;
        }
    }

    private synchronized Result<Map<Path, ZipEntry>, DSErr> entries() {
        if (mEntries == null) {
            try {
                open();
            } catch (IOException e) {
                return Result.err(DSErr.auto(e));
            }
        }
        return Result.ok(mEntries);
    }

    private File dirFile(Path path) {
        File f = mFile;
        for (int i = 0; i < path.getSegmentCount(); i++) {
            f = new File(f, path.getSegment(i));
        }
        return f;
    }

    private DSErr notFound(Path path) {
        DSErr err = new DSErr(DSErr.DSErrType.ResourceNotFound, "no entry " + path + " in " + mFile);
        err.setPath(path);
        err.setDataSourceId(mId);
        return err;
    }

    <R> Result<R, DSErr> read(Path path, ExceptionalFunction<Result<R, DSErr>, InputStream, IOException> fn) {
        try {
            if (mFile.isDirectory()) {
                File f = dirFile(path);
                if (!f.isFile()) {
                    return Result.err(notFound(path));
                }
                try (InputStream in = new FileInputStream(f)) {
                    return fn.apply(in);
                }
            }
            Result<Map<Path, ZipEntry>, DSErr> entries = entries();
            if (entries.hasErr()) {
                return Result.castErr(entries);
            }
            ZipEntry e = entries.get().get(path);
            if (e == null || e.isDirectory()) {
                return Result.err(notFound(path));
            }
            ZipFile zip;
            synchronized (this) {
                zip = mZip;
            }
            try (InputStream in = zip.getInputStream(e)) {
                return fn.apply(in);
            }
        } catch (IOException ex) {
            return Result.err(DSErr.auto(ex));
        }
    }

    private DTO dto(Path path, boolean dir, long size, long lastMod) {
        DTOBuilder b = DTOBuilder.define(mId);
        b.put(DTId.class, new DTId(Id.create(mId, path)));
        b.put(DTPath.class, new DTPath(path));
        if (path.getParent().isPresent()) {
            b.put(DTParentPath.class, new DTParentPath(path.getParent().get()));
            b.put(DTParentId.class, new DTParentId(Id.create(mId, path.getParent().get())));
        }
        b.put(DTDisplayName.class, new DTDisplayName(path.getName()));
        b.put(DTEntryType.class, new DTEntryType(dir ? DTEntryType.EntryType.Directory : DTEntryType.EntryType.Regular));
        b.put(DTLastMod.class, new DTLastMod(lastMod));
        if (!dir) {
            b.put(DTBlobSize.class, new DTBlobSize(size));
        }
        return b.create();
    }

    /**
     * @return all entries, with the folders zip files leave implicit
     */
    private Result<List<DTO>, DSErr> all() {
        List<DTO> list = new ArrayList<>();
        if (mFile.isDirectory()) {
            addDir(Path.getRoot(), list);
            return Result.ok(list);
        }
        Result<Map<Path, ZipEntry>, DSErr> entries = entries();
        if (entries.hasErr()) {
            return Result.castErr(entries);
        }
        Map<Path, DTO> byPath = new LinkedHashMap<>();
        for (Map.Entry<Path, ZipEntry> e : entries.get().entrySet()) {
            Path p = e.getKey();
            for (Optional<Path> parent = p.getParent(); parent.isPresent() && !parent.get().isEmpty(); parent = parent.get().getParent()) {
                if (!byPath.containsKey(parent.get())) {
                    byPath.put(parent.get(), dto(parent.get(), true, 0, 0));
                }
            }
            byPath.put(p, dto(p, e.getValue().isDirectory(), e.getValue().getSize(), e.getValue().getTime()));
        }
        list.addAll(byPath.values());
        return Result.ok(list);
    }

    private void addDir(Path dir, List<DTO> list) {
        File[] files = dirFile(dir).listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            Path p = dir.concate(Path.create(f.getName()));
            list.add(dto(p, f.isDirectory(), f.length(), f.lastModified()));
            if (f.isDirectory()) {
                addDir(p, list);
            }
        }
    }

    private final class Query implements DSQuery {
        @Override
        public Result<Capabilities, DSErr> getCapabilities() {
            Capabilities.CapabilitiesBuilder b = Capabilities.CapabilitiesBuilder.declare();
            b.addProjection(Capabilities.Cap.guaranteed(DTId.class));
            b.addProjection(Capabilities.Cap.guaranteed(DTPath.class));
            b.addProjection(Capabilities.Cap.guaranteed(DTParentPath.class));
            b.addProjection(Capabilities.Cap.guaranteed(DTDisplayName.class));
            b.addProjection(Capabilities.Cap.guaranteed(DTEntryType.class));
            b.addQuery(Capabilities.Cap.guaranteed(Queries.getMaster(QueryByFilterId.class)));
            b.addQuery(Capabilities.Cap.guaranteed(Queries.getMaster(QueryByFilterIdChildren.class)));
            b.addQuery(Capabilities.Cap.guaranteed(Queries.getMaster(QueryByFilterPath.class)));
            b.addQuery(Capabilities.Cap.guaranteed(Queries.getMaster(QueryByFilterPathChildren.class)));
            b.addIsolation(Capabilities.Cap.guaranteed(IsolationLevel.None));
            b.addIsolation(Capabilities.Cap.guaranteed(IsolationLevel.Default));
            return Result.ok(b.create());
        }

        @Override
        public <T> Result<T, DSErr> withEntries(DSQuery.Query query, Function<Result<T, DSErr>, Iterator<DTO>> fn) {
            Result<List<DTO>, DSErr> all = all();
            if (all.hasErr()) {
                return Result.castErr(all);
            }
            DSQuery.Query q = query;
            if (Queries.getMaster(QueryByFilterId.class).apply(query).isPresent()) {
                q = Queries.getMaster(QueryByFilterPath.class).create(query.getProjection(),
                        Queries.getMaster(QueryByFilterId.class).apply(query).get().getId().toPath());
            } else if (Queries.getMaster(QueryByFilterIdChildren.class).apply(query).isPresent()) {
                q = Queries.getMaster(QueryByFilterPathChildren.class).create(query.getProjection(),
                        Queries.getMaster(QueryByFilterIdChildren.class).apply(query).get().getParentId().toPath());
            }
            if (!Queries.getMaster(QueryByFilterPath.class).apply(q).isPresent()
                    && !Queries.getMaster(QueryByFilterPathChildren.class).apply(q).isPresent()) {
                return Result.err(DSErr.invalidQuery(query));
            }
            return fn.apply(DS.iteratorFrom(DS.evaluate(all.get(), q)));
        }
    }

    @Override
    public <T> Result<T, DSErr> execute(IsolationLevel isolationLevel, Function<Result<T, DSErr>, DataSourceTransaction> fn) {
        return fn.apply(new DataSourceTransaction() {
            @SuppressWarnings("unchecked")
            @Override
            public <A> Result<A, DSErr> getAbstraction(Class<A> abstraction) {
                if (abstraction == DSPathRead.class) {
                    return Result.ok((A) (DSPathRead) DSZipFileRead.this::read);
                }
                if (abstraction == DSIdRead.class) {
                    return Result.ok((A) new DSIdRead() {
                        @Override
                        public <R> Result<R, DSErr> read(Id id, ExceptionalFunction<Result<R, DSErr>, InputStream, IOException> f) {
                            return DSZipFileRead.this.read(id.toPath(), f);
                        }
                    });
                }
                if (abstraction == DSPathId.class) {
                    return Result.ok((A) new DSPathId() {
                    });
                }
                if (abstraction == DSQuery.class) {
                    return Result.ok((A) new Query());
                }
                return Result.err(DSErr.invalidAbstraction(abstraction));
            }
        });
    }
}
