package std.datasource.abstractions.ds;

import std.None;
import std.Result;
import std.datasource.DSErr;

/**
 * Sets the message the transaction is committed with.
 */
public interface DSTransactionUpdateMessage {
    Result<None, DSErr> setMessage(String msg);
}
