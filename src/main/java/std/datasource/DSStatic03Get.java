package std.datasource;

import java.util.List;

import std.Result;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;
import std.datasource.abstractions.ds.DSQuery;
import std.datasource.cts.queries.Queries;
import std.datasource.cts.queries.QueryByFilterId;
import std.datasource.cts.queries.QueryByFilterPath;

/**
 * Link of the static facade {@link DS}: single entries.
 */
class DSStatic03Get extends DSStatic02Query {

    private static Result<DTO, DSErr> single(Result<List<DTO>, DSErr> list, Object what) {
        if (list.hasErr()) {
            return Result.castErr(list);
        }
        if (list.get().isEmpty()) {
            return Result.err(new DSErr(DSErr.DSErrType.ResourceNotFound, String.valueOf(what)));
        }
        if (list.get().size() > 1) {
            return Result.err(new DSErr(DSErr.DSErrType.NotUnique, String.valueOf(what)));
        }
        return Result.ok(list.get().get(0));
    }

    public static Result<DTO, DSErr> get(DataSourceTransaction tx, Id id) {
        return single(query(tx, Queries.getMaster(QueryByFilterId.class).create(DSQuery.ProjectionBuilder.all(), id)), id);
    }

    public static Result<DTO, DSErr> get(DataSourceTransaction tx, Path path) {
        return single(query(tx, Queries.getMaster(QueryByFilterPath.class).create(DSQuery.ProjectionBuilder.all(), path)), path);
    }

    public static Result<DTO, DSErr> get(DataSource ds, Id id) {
        return readTx(ds, tx -> get(tx, id));
    }

    public static Result<DTO, DSErr> get(DataSource ds, Path path) {
        return readTx(ds, tx -> get(tx, path));
    }

    public static Result<DTO, DSErr> get(DSHandle handle, Id id) {
        return handle.execute(id, tx -> get(tx, id));
    }

    public static Result<Boolean, DSErr> exists(DataSourceTransaction tx, Id id) {
        return exists(get(tx, id));
    }

    public static Result<Boolean, DSErr> exists(DataSourceTransaction tx, Path path) {
        return exists(get(tx, path));
    }

    public static Result<Boolean, DSErr> exists(DataSource ds, Id id) {
        return readTx(ds, tx -> exists(tx, id));
    }

    public static Result<Boolean, DSErr> exists(DataSource ds, Path path) {
        return readTx(ds, tx -> exists(tx, path));
    }

    private static Result<Boolean, DSErr> exists(Result<DTO, DSErr> entry) {
        if (entry.isOk()) {
            return Result.ok(true);
        }
        if (entry.isErr(DSErr.DSErrType.ResourceNotFound)) {
            return Result.ok(false);
        }
        return Result.castErr(entry);
    }
}
