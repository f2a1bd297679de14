package std.datasource;

import java.util.List;

import std.Function;
import std.Result;
import std.datasource.abstractions.ds.DSQuery;
import std.datasource.cts.Capabilities;

/**
 * Link of the static facade {@link DS}: transactions, capabilities, iterators.
 */
class DSStatic01Transaction extends DSStatic00PublicDeclarations {

    static <T> Result<T, DSErr> readTx(DataSource ds, Function<Result<T, DSErr>, DataSourceTransaction> fn) {
        return DS.executeTransaction(ds, DataSource.IsolationLevel.None, fn);
    }

    static <T> Result<T, DSErr> modifyTx(DataSource ds, Function<Result<T, DSErr>, DataSourceTransaction> fn) {
        return DS.executeTransaction(ds, DataSource.IsolationLevel.Default, fn);
    }

    public static Result<Capabilities, DSErr> getCapabilities(DataSource ds) {
        return readTx(ds, tx -> getCapabilities(tx));
    }

    public static Result<Capabilities, DSErr> getCapabilities(DataSourceTransaction tx) {
        return tx.getAbstraction(DSQuery.class).ifOk(DSQuery::getCapabilities);
    }

    public static <T> Iterator<T> iteratorFrom(List<T> list) {
        return new ListIterator<>(list);
    }
}
