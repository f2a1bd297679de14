package std.datasource;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import std.ExceptionalFunction;
import std.None;
import std.Result;
import std.datasource.abstractions.dao.Path;

/**
 * Path operations on one data source, each in a transaction of its own.
 */
public interface AccessPath {
    <T> Result<T, DSErr> read(Path path, ExceptionalFunction<Result<T, DSErr>, InputStream, IOException> fn);

    <T> Result<T, DSErr> write(Path path, ExceptionalFunction<Result<T, DSErr>, OutputStream, IOException> fn);

    /**
     * Writes what the stream holds; the stream stays open.
     *
     * @return the number of bytes written
     */
    Result<Long, DSErr> write(Path path, InputStream in);

    Result<None, DSErr> delete(Path path);

    Result<None, DSErr> mkdir(Path path);
}
