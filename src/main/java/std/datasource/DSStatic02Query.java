package std.datasource;

import java.util.ArrayList;
import java.util.List;

import std.Function;
import std.Result;
import std.datasource.abstractions.ds.DSQuery;

/**
 * Link of the static facade {@link DS}: queries.
 */
class DSStatic02Query extends DSStatic01Transaction {

    /**
     * @return all entries the iterator still has
     */
    public static <T> Result<List<T>, DSErr> collect(Iterator<T> it) {
        List<T> list = new ArrayList<>();
        while (true) {
            Result<Long, DSErr> moved = it.move(1);
            if (moved.hasErr()) {
                return Result.castErr(moved);
            }
            if (moved.get() <= 0) {
                return Result.ok(list);
            }
            Result<T, DSErr> cur = it.getCurrent();
            if (cur.hasErr()) {
                return Result.castErr(cur);
            }
            list.add(cur.get());
        }
    }

    /**
     * Runs the query and hands the entries to fn, whose result (any Result) is handed back.
     */
    @SuppressWarnings("unchecked")
    public static <T> Result<T, DSErr> query(DataSourceTransaction tx, DSQuery.Query query, Function<? extends Result, Iterator<DTO>> fn) {
        return tx.getAbstraction(DSQuery.class).ifOk(q -> q.withEntries(query, it -> (Result<T, DSErr>) fn.apply(it)));
    }

    public static Result<List<DTO>, DSErr> query(DataSourceTransaction tx, DSQuery.Query query) {
        return tx.getAbstraction(DSQuery.class).ifOk(q -> q.withEntries(query, DSStatic02Query::collect));
    }

    public static <T> Result<T, DSErr> query(DataSource ds, DSQuery.Query query, Function<? extends Result, Iterator<DTO>> fn) {
        return readTx(ds, tx -> query(tx, query, fn));
    }

    public static Result<List<DTO>, DSErr> query(DataSource ds, DSQuery.Query query) {
        return readTx(ds, tx -> query(tx, query));
    }
}
