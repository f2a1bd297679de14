package std.datasource.implementations;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import io.Files;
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
import std.datasource.abstractions.dao.DTBlobSize;
import std.datasource.abstractions.dao.DTDisplayName;
import std.datasource.abstractions.dao.DTEntryType;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.DTLastMod;
import std.datasource.abstractions.dao.DTLocalFile;
import std.datasource.abstractions.dao.DTMimeType;
import std.datasource.abstractions.dao.DTParentId;
import std.datasource.abstractions.dao.DTParentPath;
import std.datasource.abstractions.dao.DTPath;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;
import std.datasource.abstractions.ds.DSIdDelete;
import std.datasource.abstractions.ds.DSIdMirroredLocalFileSystem;
import std.datasource.abstractions.ds.DSIdMkDir;
import std.datasource.abstractions.ds.DSIdRead;
import std.datasource.abstractions.ds.DSIdWrite;
import std.datasource.abstractions.ds.DSPathDelete;
import std.datasource.abstractions.ds.DSPathId;
import std.datasource.abstractions.ds.DSPathMirroredLocalFileSystem;
import std.datasource.abstractions.ds.DSPathMkDir;
import std.datasource.abstractions.ds.DSPathMove;
import std.datasource.abstractions.ds.DSPathRead;
import std.datasource.abstractions.ds.DSPathSubSet;
import std.datasource.abstractions.ds.DSPathWrite;
import std.datasource.abstractions.ds.DSPathWriteFSync;
import std.datasource.abstractions.ds.DSQuery;
import std.datasource.cts.Capabilities;
import std.datasource.cts.queries.Queries;
import std.datasource.cts.queries.QueryByFilterId;
import std.datasource.cts.queries.QueryByFilterIdChildren;
import std.datasource.cts.queries.QueryByFilterPath;
import std.datasource.cts.queries.QueryByFilterPathChildren;

/**
 * The local file system as a data source with the id "local-fs": a path is the absolute file
 * name, an id is the data source id with the path's segments. Writes go straight to the files.
 */
public class VFSUnix implements DataSource {
    public static final String ID = "local-fs";

    private final ProviderLocalChildren mProvider;

    public VFSUnix(ProviderLocalChildren provider) {
        mProvider = provider;
    }

    @Override
    public String getId() {
        return ID;
    }

    @Override
    public <T> Result<T, DSErr> execute(IsolationLevel isolationLevel, Function<Result<T, DSErr>, DataSourceTransaction> fn) {
        return fn.apply(new Transaction());
    }

    static File toFile(Path path) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < path.getSegmentCount(); i++) {
            sb.append(File.separatorChar).append(path.getSegment(i));
        }
        return new File(sb.length() == 0 ? File.separator : sb.toString());
    }

    private static DSErr notFound(Path path) {
        DSErr err = new DSErr(DSErr.DSErrType.ResourceNotFound, "no such file: " + path);
        err.setPath(path);
        err.setDataSourceId(ID);
        return err;
    }

    private DTO toDTO(File file, Path path) {
        DTOBuilder b = DTOBuilder.define(ID);
        b.put(DTId.class, new DTId(Id.create(ID, path)));
        b.put(DTPath.class, new DTPath(path));
        if (path.getParent().isPresent()) {
            b.put(DTParentPath.class, new DTParentPath(path.getParent().get()));
            b.put(DTParentId.class, new DTParentId(Id.create(ID, path.getParent().get())));
        }
        b.put(DTDisplayName.class, new DTDisplayName(file.getName()));
        boolean dir = file.isDirectory();
        b.put(DTEntryType.class, new DTEntryType(dir ? DTEntryType.EntryType.Directory : DTEntryType.EntryType.Regular));
        b.put(DTLastMod.class, new DTLastMod(file.lastModified()));
        b.put(DTLocalFile.class, new DTLocalFile(file));
        if (!dir) {
            b.put(DTBlobSize.class, new DTBlobSize(file.length()));
            DTMimeType.MimeType mime = DTMimeType.MimeType.guess(file.getName());
            if (mime != null) {
                b.put(DTMimeType.class, new DTMimeType(mime));
            }
        }
        return b.create();
    }

    private Result<List<DTO>, DSErr> entry(Path path) {
        File file = toFile(path);
        List<DTO> list = new ArrayList<>();
        if (path.isEmpty() || file.exists()) {
            list.add(toDTO(file, path));
        }
        return Result.ok(list);
    }

    private Result<List<DTO>, DSErr> children(Path path) {
        List<File> files = new ArrayList<>();
        if (path.isEmpty()) {
            files.addAll(mProvider.getRootChildren());
        } else {
            File dir = toFile(path);
            File[] children = dir.listFiles();
            if (children == null) {
                if (!dir.exists()) {
                    return Result.err(notFound(path));
                }
            } else {
                for (File child : children) {
                    files.add(child);
                }
            }
        }
        files.sort((a, b) -> a.getName().compareTo(b.getName()));
        List<DTO> list = new ArrayList<>(files.size());
        for (File f : files) {
            list.add(toDTO(f, Path.fromFile(f)));
        }
        return Result.ok(list);
    }

    private static Result<None, DSErr> io(IOExceptionAction action) {
        try {
            action.run();
            return Result.none();
        } catch (IOException e) {
            return Result.err(DSErr.auto(e));
        }
    }

    private interface IOExceptionAction {
        void run() throws IOException;
    }

    private static Path toPath(Id id) {
        return id.toPath();
    }

    private final class Transaction implements DataSourceTransaction {

        <R> Result<R, DSErr> read(Path path, ExceptionalFunction<Result<R, DSErr>, InputStream, IOException> fn) {
            File file = toFile(path);
            if (!file.isFile()) {
                return Result.err(notFound(path));
            }
            try (InputStream in = new FileInputStream(file)) {
                return fn.apply(in);
            } catch (IOException e) {
                return Result.err(DSErr.auto(e));
            }
        }

        <R> Result<R, DSErr> write(Path path, ExceptionalFunction<Result<R, DSErr>, OutputStream, IOException> fn) {
            File file = toFile(path);
            try {
                File parent = file.getParentFile();
                if (parent != null) {
                    Files.mkdirs(parent);
                }
                try (FileOutputStream out = new FileOutputStream(file)) {
                    Result<R, DSErr> res = fn.apply(out);
                    out.flush();
                    out.getFD().sync();
                    return res;
                }
            } catch (IOException e) {
                return Result.err(DSErr.auto(e));
            }
        }

        Result<None, DSErr> delete(Path path) {
            File file = toFile(path);
            if (!file.exists()) {
                return Result.err(notFound(path));
            }
            return io(() -> Files.delete(file));
        }

        Result<None, DSErr> mkdir(Path path) {
            return io(() -> Files.mkdirs(toFile(path)));
        }

        Result<None, DSErr> move(Path src, Path dst, DSPathMove.CopyOption... options) {
            File from = toFile(src);
            File to = toFile(dst);
            if (!from.exists()) {
                return Result.err(notFound(src));
            }
            boolean replace = false;
            for (DSPathMove.CopyOption o : options) {
                replace |= o == DSPathMove.StandardCopyOption.ReplaceExisting;
            }
            if (to.exists() && !replace) {
                DSErr err = new DSErr(DSErr.DSErrType.NotUnique, "target exists: " + dst);
                err.setPath(dst);
                return Result.err(err);
            }
            return io(() -> Files.move(from, to, Files.MoveOption.MoveOrReplace));
        }

        Result<File, DSErr> localFile(Path path) {
            return Result.ok(toFile(path));
        }

        @SuppressWarnings("unchecked")
        @Override
        public <T> Result<T, DSErr> getAbstraction(Class<T> abstraction) {
            Object impl = null;
            if (abstraction == DSPathRead.class) {
                impl = (DSPathRead) this::read;
            } else if (abstraction == DSIdRead.class) {
                impl = new DSIdRead() {
                    @Override
                    public <R> Result<R, DSErr> read(Id id, ExceptionalFunction<Result<R, DSErr>, InputStream, IOException> fn) {
                        return Transaction.this.read(toPath(id), fn);
                    }
                };
            } else if (abstraction == DSPathWrite.class || abstraction == DSPathWriteFSync.class) {
                impl = new DSPathWriteFSync() {
                    @Override
                    public <R> Result<R, DSErr> write(Path path, ExceptionalFunction<Result<R, DSErr>, OutputStream, IOException> fn) {
                        return Transaction.this.write(path, fn);
                    }
                };
            } else if (abstraction == DSIdWrite.class) {
                impl = new DSIdWrite() {
                    @Override
                    public <R> Result<R, DSErr> write(Id id, ExceptionalFunction<Result<R, DSErr>, OutputStream, IOException> fn) {
                        return Transaction.this.write(toPath(id), fn);
                    }
                };
            } else if (abstraction == DSPathDelete.class) {
                impl = (DSPathDelete) this::delete;
            } else if (abstraction == DSIdDelete.class) {
                impl = (DSIdDelete) id -> delete(toPath(id));
            } else if (abstraction == DSPathMkDir.class) {
                impl = (DSPathMkDir) this::mkdir;
            } else if (abstraction == DSIdMkDir.class) {
                impl = (DSIdMkDir) id -> mkdir(toPath(id));
            } else if (abstraction == DSPathMove.class) {
                impl = (DSPathMove) this::move;
            } else if (abstraction == DSPathId.class) {
                impl = new DSPathId() {
                };
            } else if (abstraction == DSPathMirroredLocalFileSystem.class) {
                impl = (DSPathMirroredLocalFileSystem) this::localFile;
            } else if (abstraction == DSIdMirroredLocalFileSystem.class) {
                impl = (DSIdMirroredLocalFileSystem) id -> localFile(toPath(id));
            } else if (abstraction == DSPathSubSet.class) {
                impl = (DSPathSubSet) (subId, path) -> Result.ok(new VFSSubPath(subId, VFSUnix.this, path));
            } else if (abstraction == DSQuery.class) {
                impl = new Query();
            }
            if (impl == null) {
                return Result.err(DSErr.invalidAbstraction(abstraction));
            }
            return Result.ok((T) impl);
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
            b.addProjection(Capabilities.Cap.guaranteed(DTLastMod.class));
            b.addProjection(Capabilities.Cap.guaranteed(DTLocalFile.class));
            b.addProjection(Capabilities.Cap.optional(DTBlobSize.class, "files only"));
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
            Result<List<DTO>, DSErr> entries;
            if (Queries.getMaster(QueryByFilterId.class).apply(query).isPresent()) {
                entries = entry(toPath(Queries.getMaster(QueryByFilterId.class).apply(query).get().getId()));
            } else if (Queries.getMaster(QueryByFilterPath.class).apply(query).isPresent()) {
                entries = entry(Queries.getMaster(QueryByFilterPath.class).apply(query).get().getPath());
            } else if (Queries.getMaster(QueryByFilterIdChildren.class).apply(query).isPresent()) {
                entries = children(toPath(Queries.getMaster(QueryByFilterIdChildren.class).apply(query).get().getParentId()));
            } else if (Queries.getMaster(QueryByFilterPathChildren.class).apply(query).isPresent()) {
                entries = children(Queries.getMaster(QueryByFilterPathChildren.class).apply(query).get().getParentPath());
            } else {
                return Result.err(DSErr.invalidQuery(query));
            }
            if (entries.hasErr()) {
                return Result.castErr(entries);
            }
            return fn.apply(DS.iteratorFrom(DS.evaluate(entries.get(), DSQuery.Query.create(query.getProjection(),
                    DSQuery.FilterBuilder.none(), query.getSorting()))));
        }
    }
}
