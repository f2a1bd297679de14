package std.datasource.abstractions.ds;

import java.io.IOException;
import java.io.OutputStream;

import std.ExceptionalFunction;
import std.Result;
import std.datasource.DSErr;
import std.datasource.abstractions.dao.Path;

/**
 * Writes (creates or replaces) the content of an entry by path.
 */
public interface DSPathWrite {
    <R> Result<R, DSErr> write(Path path, ExceptionalFunction<Result<R, DSErr>, OutputStream, IOException> fn);
}
