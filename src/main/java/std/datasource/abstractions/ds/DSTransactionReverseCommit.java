package std.datasource.abstractions.ds;

import std.None;
import std.Result;
import std.datasource.DSErr;
import std.datasource.abstractions.dao.Snapshot;

/**
 * Goes back to an earlier snapshot.
 */
public interface DSTransactionReverseCommit {
    Result<None, DSErr> reverseCommit(Snapshot snapshot);

    Result<Snapshot, DSErr> getCurrent();
}
