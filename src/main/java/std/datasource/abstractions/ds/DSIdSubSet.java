package std.datasource.abstractions.ds;

import std.Result;
import std.datasource.DSErr;
import std.datasource.DataSource;
import std.datasource.abstractions.dao.Id;

/**
 * Makes a data source of a sub tree.
 */
public interface DSIdSubSet {
    Result<DataSource, DSErr> subset(String subId, Id id);
}
