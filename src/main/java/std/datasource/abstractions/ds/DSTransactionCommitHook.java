package std.datasource.abstractions.ds;

import std.None;
import std.Result;
import std.datasource.DSErr;
import std.datasource.abstractions.dao.Snapshot;

/**
 * Calls hooks after the transaction committed.
 */
public interface DSTransactionCommitHook {
    @FunctionalInterface
    interface CommitHook {
        void onCommit(Snapshot snapshot);
    }

    Result<None, DSErr> add(CommitHook hook);

    Result<None, DSErr> remove(CommitHook hook);
}
