package std.datasource.abstractions.ds;

import java.io.IOException;
import java.io.InputStream;

import std.ExceptionalFunction;
import std.Result;
import std.datasource.DSErr;
import std.datasource.abstractions.dao.Path;

/**
 * Reads the content of an entry by path; the stream is open only while the function runs.
 */
public interface DSPathRead {
    <R> Result<R, DSErr> read(Path path, ExceptionalFunction<Result<R, DSErr>, InputStream, IOException> fn);
}
