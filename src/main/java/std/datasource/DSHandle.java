package std.datasource;

import std.Function;
import std.Result;
import std.datasource.abstractions.dao.Id;

/**
 * Runs transactions on the data source an id belongs to.
 */
public interface DSHandle extends AccessId {
    <T> Result<T, DSErr> execute(Id id, Function<Result<T, DSErr>, DataSourceTransaction> fn);
}
