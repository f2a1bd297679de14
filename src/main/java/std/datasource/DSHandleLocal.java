package std.datasource;

import std.Function;
import std.Result;

/**
 * A handle to a local data source, e.g. the app's own files.
 */
public interface DSHandleLocal {
    <T> Result<T, DSErr> execute(Function<Result<T, DSErr>, DataSourceTransaction> fn);
}
