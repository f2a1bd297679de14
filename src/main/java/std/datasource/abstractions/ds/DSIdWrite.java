package std.datasource.abstractions.ds;

import java.io.IOException;
import java.io.OutputStream;

import std.ExceptionalFunction;
import std.Result;
import std.datasource.DSErr;
import std.datasource.abstractions.dao.Id;

/**
 * Writes (creates or replaces) the content of an entry by id.
 */
public interface DSIdWrite {
    <R> Result<R, DSErr> write(Id id, ExceptionalFunction<Result<R, DSErr>, OutputStream, IOException> fn);
}
