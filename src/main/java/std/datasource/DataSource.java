package std.datasource;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import std.ExceptionalFunction;
import std.Function;
import std.HashCalculator;
import std.Result;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.ds.DSQuery;

/**
 * A store of entries (files, photos, records ...) reached through transactions. As a
 * {@link DSHandle} it serves the ids of its own id.
 */
public interface DataSource extends DSHandle {

    enum IsolationLevel {
        /**
         * no isolation, e.g. for single reads
         */
        None,
        /**
         * the data source's usual level
         */
        Default,
        /**
         * the strongest level the data source has
         */
        Best,
        MVCC,
        RepeatableRead,
        Serializable
    }

    String getId();

    /**
     * Runs fn in a transaction; the transaction is valid only while fn runs.
     */
    <T> Result<T, DSErr> execute(IsolationLevel isolationLevel, Function<Result<T, DSErr>, DataSourceTransaction> fn);

    /**
     * Runs fn in a transaction of the usual level if the id belongs to this data source.
     */
    @Override
    default <T> Result<T, DSErr> execute(Id id, Function<Result<T, DSErr>, DataSourceTransaction> fn) {
        if (!getId().equals(id.getDataSourceId())) {
            return Result.err(new DSErr(DSErr.DSErrType.ResourceNotFound, "no datasource to resolve " + id));
        }
        return DS.executeTransaction(this, IsolationLevel.Default, fn);
    }

    @Override
    default <T> Result<T, DSErr> read(Id id, ExceptionalFunction<Result<T, DSErr>, InputStream, IOException> readFn) {
        return execute(id, tx -> DS.read(tx, id, readFn));
    }

    @Override
    default Result<String, DSErr> getHash(Id id, HashCalculator.HashAlgorithm algo) {
        return execute(id, tx -> DS.getHash(tx, id, algo));
    }

    @Override
    default Result<byte[], DSErr> readBytes(Id id) {
        return execute(id, tx -> DS.readBytes(tx, id));
    }

    @Override
    default Result<List<DTO>, DSErr> query(Id id, DSQuery.Query query) {
        return execute(id, tx -> DS.query(tx, query));
    }
}
