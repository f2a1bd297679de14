package std.datasource;

import java.util.List;

import std.None;
import std.Result;
import std.datasource.abstractions.dao.DTEntryType;
import std.datasource.abstractions.dao.DTPath;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;
import std.datasource.abstractions.ds.DSQuery;
import std.datasource.cts.queries.Queries;
import std.datasource.cts.queries.QueryByFilterIdChildren;
import std.datasource.cts.queries.QueryByFilterPathChildren;

/**
 * Link of the static facade {@link DS}: listings.
 */
class DSStatic04List extends DSStatic03Get {

    public static Result<List<DTO>, DSErr> list(DataSourceTransaction tx, Id parent) {
        return query(tx, Queries.getMaster(QueryByFilterIdChildren.class).create(DSQuery.ProjectionBuilder.all(), parent));
    }

    public static Result<List<DTO>, DSErr> list(DataSourceTransaction tx, Path parent) {
        return query(tx, Queries.getMaster(QueryByFilterPathChildren.class).create(DSQuery.ProjectionBuilder.all(), parent));
    }

    public static Result<List<DTO>, DSErr> list(DataSourceTransaction tx, DSQuery.Query query) {
        return query(tx, query);
    }

    public static Result<List<DTO>, DSErr> list(DataSource ds, Id parent) {
        return readTx(ds, tx -> list(tx, parent));
    }

    public static Result<List<DTO>, DSErr> list(DataSource ds, Path parent) {
        return readTx(ds, tx -> list(tx, parent));
    }

    public static Result<List<DTO>, DSErr> list(DataSource ds, DSQuery.Query query) {
        return query(ds, query);
    }

    public static Result<List<DTO>, DSErr> list(DSHandle handle, Id parent) {
        return handle.execute(parent, tx -> list(tx, parent));
    }

    /**
     * Adds all entries below the path to the list, each folder before its content.
     */
    public static Result<None, DSErr> listRecursive(DataSourceTransaction tx, Path path, List<DTO> all) {
        Result<List<DTO>, DSErr> children = list(tx, path);
        if (children.hasErr()) {
            return Result.castErr(children);
        }
        for (DTO child : children.get()) {
            all.add(child);
            if (child.get(DTEntryType.class, DTEntryType.EntryType.Regular) == DTEntryType.EntryType.Directory) {
                Result<Path, DSErr> childPath = child.get(DTPath.class);
                if (childPath.hasErr()) {
                    return Result.castErr(childPath);
                }
                Result<None, DSErr> res = listRecursive(tx, childPath.get(), all);
                if (res.hasErr()) {
                    return res;
                }
            }
        }
        return Result.none();
    }

    public static Result<None, DSErr> listRecursive(DataSource ds, Path path, List<DTO> all) {
        return readTx(ds, tx -> listRecursive(tx, path, all));
    }
}
