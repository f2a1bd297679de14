package std.datasource.abstractions.ds;

import java.io.IOException;
import java.io.InputStream;

import std.ExceptionalFunction;
import std.Result;
import std.datasource.DSErr;
import std.datasource.abstractions.dao.Id;

/**
 * Reads the content of an entry by id; the stream is open only while the function runs.
 */
public interface DSIdRead {
    <R> Result<R, DSErr> read(Id id, ExceptionalFunction<Result<R, DSErr>, InputStream, IOException> fn);
}
