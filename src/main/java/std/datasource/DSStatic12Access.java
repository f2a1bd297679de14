package std.datasource;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import io.Streams;
import std.ExceptionalFunction;
import std.None;
import std.Result;
import std.datasource.abstractions.dao.Path;
import std.datasource.abstractions.ds.DSPathMkDir;

/**
 * Link of the static facade {@link DS}: path access to a data source.
 */
class DSStatic12Access extends DSStatic11Names {

    /**
     * @return path operations on the data source, each in its own transaction
     */
    public static AccessPath access(DataSource ds) {
        return new AccessPath() {
            @Override
            public <T> Result<T, DSErr> read(Path path, ExceptionalFunction<Result<T, DSErr>, InputStream, IOException> fn) {
                return DS.read(ds, path, fn);
            }

            @Override
            public <T> Result<T, DSErr> write(Path path, ExceptionalFunction<Result<T, DSErr>, OutputStream, IOException> fn) {
                return DS.write(ds, path, fn);
            }

            @Override
            public Result<Long, DSErr> write(Path path, InputStream in) {
                return DS.write(ds, path, out -> Result.ok(Streams.transfer(in, out)));
            }

            @Override
            public Result<None, DSErr> delete(Path path) {
                return DS.delete(ds, path);
            }

            @Override
            public Result<None, DSErr> mkdir(Path path) {
                return modifyTx(ds, tx -> tx.getAbstraction(DSPathMkDir.class).ifOk(m -> m.createDirectory(path)));
            }
        };
    }
}
