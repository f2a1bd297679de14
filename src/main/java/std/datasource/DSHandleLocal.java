package std.datasource;

import std.Function;
import std.Result;

/**
 * Something path operations run on, e.g. a transaction.
 */
public interface DSHandleLocal {
    <T> Result<T, DSErr> execute(Function<Result<T, DSErr>, DataSourceTransaction> fn);
}
