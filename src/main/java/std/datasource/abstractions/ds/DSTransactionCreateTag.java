package std.datasource.abstractions.ds;

import std.None;
import std.Result;
import std.datasource.DSErr;

/**
 * Tags the state the transaction commits.
 */
public interface DSTransactionCreateTag {
    Result<None, DSErr> setTag(String name, String description);
}
