package std.datasource;

import java.io.IOException;
import java.io.InputStream;

import std.ExceptionalFunction;
import std.Result;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.DTPath;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;
import std.datasource.abstractions.ds.DSIdRead;
import std.datasource.abstractions.ds.DSPathRead;

/**
 * Link of the static facade {@link DS}: reading content.
 */
class DSStatic05Read extends DSStatic04List {

    public static <R> Result<R, DSErr> read(DataSourceTransaction tx, Id id, ExceptionalFunction<Result<R, DSErr>, InputStream, IOException> fn) {
        return tx.getAbstraction(DSIdRead.class).ifOk(r -> r.read(id, fn));
    }

    public static <R> Result<R, DSErr> read(DataSourceTransaction tx, Path path, ExceptionalFunction<Result<R, DSErr>, InputStream, IOException> fn) {
        return tx.getAbstraction(DSPathRead.class).ifOk(r -> r.read(path, fn));
    }

    /**
     * Reads the entry by its path, or by its id if it has no path.
     */
    public static <R> Result<R, DSErr> read(DataSourceTransaction tx, DTO dto, ExceptionalFunction<Result<R, DSErr>, InputStream, IOException> fn) {
        Result<Path, DSErr> path = dto.get(DTPath.class);
        if (path.isOk()) {
            return read(tx, path.get(), fn);
        }
        return dto.get(DTId.class).ifOk(id -> read(tx, id, fn));
    }

    public static <R> Result<R, DSErr> read(DataSource ds, Id id, ExceptionalFunction<Result<R, DSErr>, InputStream, IOException> fn) {
        return readTx(ds, tx -> read(tx, id, fn));
    }

    public static <R> Result<R, DSErr> read(DataSource ds, Path path, ExceptionalFunction<Result<R, DSErr>, InputStream, IOException> fn) {
        return readTx(ds, tx -> read(tx, path, fn));
    }

    public static <R> Result<R, DSErr> read(DataSource ds, DTO dto, ExceptionalFunction<Result<R, DSErr>, InputStream, IOException> fn) {
        return readTx(ds, tx -> read(tx, dto, fn));
    }

    public static <R> Result<R, DSErr> read(DSHandle access, Id id, ExceptionalFunction<Result<R, DSErr>, InputStream, IOException> fn) {
        return access.read(id, fn);
    }

    public static <R> Result<R, DSErr> read(DSHandleLocal handle, Path path, ExceptionalFunction<Result<R, DSErr>, InputStream, IOException> fn) {
        return handle.execute(tx -> read(tx, path, fn));
    }
}
