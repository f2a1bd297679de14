package std.datasource.abstractions.ds;

import std.Result;
import std.datasource.abstractions.dao.Path;

/**
 * Adds a path to the roots a transaction covers.
 */
public interface DSPathTransactionRoot {
    Result addRoot(Path path);
}
