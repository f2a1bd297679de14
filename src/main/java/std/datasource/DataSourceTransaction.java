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
 * A transaction offers its operations as abstractions (DSPathRead, DSQuery ...). As a
 * {@link DSHandle} and a {@link DSHandleLocal} it runs everything in itself.
 */
public interface DataSourceTransaction extends DSHandle, DSHandleLocal {
    /**
     * @return the implementation of the abstraction, or the error
     * {@link DSErr.DSErrType#AbstractionNotAvailable}
     */
    <T> Result<T, DSErr> getAbstraction(Class<T> abstraction);

    @Override
    default <T> Result<T, DSErr> execute(Id id, Function<Result<T, DSErr>, DataSourceTransaction> fn) {
        return fn.apply(this);
    }

    @Override
    default <T> Result<T, DSErr> execute(Function<Result<T, DSErr>, DataSourceTransaction> fn) {
        return fn.apply(this);
    }

    @Override
    default <T> Result<T, DSErr> read(Id id, ExceptionalFunction<Result<T, DSErr>, InputStream, IOException> readFn) {
        return DS.read(this, id, readFn);
    }

    @Override
    default Result<String, DSErr> getHash(Id id, HashCalculator.HashAlgorithm algo) {
        return DS.getHash(this, id, algo);
    }

    @Override
    default Result<byte[], DSErr> readBytes(Id id) {
        return DS.readBytes(this, id);
    }

    @Override
    default Result<List<DTO>, DSErr> query(Id id, DSQuery.Query query) {
        return DS.query(this, query);
    }
}
