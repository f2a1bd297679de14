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
 * Reaches entries by id, whichever data source holds them, and runs transactions on the data
 * source an id belongs to.
 */
public interface DSHandle {
    <T> Result<T, DSErr> execute(Id id, Function<Result<T, DSErr>, DataSourceTransaction> fn);

    <T> Result<T, DSErr> read(Id id, ExceptionalFunction<Result<T, DSErr>, InputStream, IOException> readFn);

    Result<String, DSErr> getHash(Id id, HashCalculator.HashAlgorithm algo);

    Result<byte[], DSErr> readBytes(Id id);

    Result<List<DTO>, DSErr> query(Id id, DSQuery.Query query);
}
