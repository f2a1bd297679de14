package std.datasource.implementations;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import std.ExceptionalFunction;
import std.Function;
import std.Result;
import std.datasource.DSErr;
import std.datasource.DataSource;
import std.datasource.DataSourceTransaction;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.DTParentId;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.ds.DSIdDelete;
import std.datasource.abstractions.ds.DSIdMirroredLocalFileSystem;
import std.datasource.abstractions.ds.DSIdMkDir;
import std.datasource.abstractions.ds.DSIdRead;
import std.datasource.abstractions.ds.DSIdWrite;

/**
 * The sub tree of a data source below an id, as a data source of its own id: its ids are those of
 * the parent without the root's segments.
 */
public class VFSSubId implements DataSource {
    private final String mId;
    private final DataSource mDelegate;

    public VFSSubId(String id, DataSource parent, Id root) {
        mId = id;
        String parentId = parent.getId();
        Function<Id, Id> in = sub -> {
            List<String> segs = new ArrayList<>(root.getSegments());
            segs.addAll(sub.getSegments());
            return Id.create(parentId, segs);
        };
        Function<Id, Id> out = full -> {
            List<String> segs = full.getSegments();
            if (!full.getDataSourceId().equals(parentId) || segs.size() < root.getSegmentCount()
                    || !segs.subList(0, root.getSegmentCount()).equals(root.getSegments())) {
                throw new IllegalArgumentException(full + " is not below " + root);
            }
            return Id.create(id, segs.subList(root.getSegmentCount(), segs.size()));
        };
        PipedDataSourceBuilder b = PipedDataSourceBuilder.createPipe(parent);
        b.pipeInField(DTId.class, in);
        b.pipeOutField(DTId.class, out);
        b.pipeInField(DTParentId.class, in);
        b.pipeOutField(DTParentId.class, out);
        b.pipeAbstraction(DSIdRead.class, o -> new DSIdRead() {
            @Override
            public <R> Result<R, DSErr> read(Id i, ExceptionalFunction<Result<R, DSErr>, InputStream, IOException> fn) {
                return ((DSIdRead) o).read(in.apply(i), fn);
            }
        });
        b.pipeAbstraction(DSIdWrite.class, o -> new DSIdWrite() {
            @Override
            public <R> Result<R, DSErr> write(Id i, ExceptionalFunction<Result<R, DSErr>, OutputStream, IOException> fn) {
                return ((DSIdWrite) o).write(in.apply(i), fn);
            }
        });
        b.pipeAbstraction(DSIdDelete.class, o -> (DSIdDelete) i -> ((DSIdDelete) o).delete(in.apply(i)));
        b.pipeAbstraction(DSIdMkDir.class, o -> (DSIdMkDir) i -> ((DSIdMkDir) o).createDirectory(in.apply(i)));
        b.pipeAbstraction(DSIdMirroredLocalFileSystem.class, o -> (DSIdMirroredLocalFileSystem) i -> ((DSIdMirroredLocalFileSystem) o).getLocalFile(in.apply(i)));
        mDelegate = b.create();
    }

    @Override
    public String getId() {
        return mId;
    }

    @Override
    public <T> Result<T, DSErr> execute(IsolationLevel isolationLevel, Function<Result<T, DSErr>, DataSourceTransaction> fn) {
        return mDelegate.execute(isolationLevel, fn);
    }
}
