package std.datasource.abstractions.ds;

import std.Result;
import std.datasource.DSErr;
import std.datasource.DataSource;
import std.datasource.abstractions.dao.Path;

/**
 * Makes a data source of a sub tree.
 */
public interface DSPathSubSet {
    Result<DataSource, DSErr> subset(String subId, Path path);
}
