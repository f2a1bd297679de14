package std.datasource.abstractions.ds;

import java.io.File;

import std.Result;
import std.datasource.DSErr;
import std.datasource.abstractions.dao.Path;

/**
 * Gives the local file that holds an entry.
 */
public interface DSPathMirroredLocalFileSystem {
    Result<File, DSErr> getLocalFile(Path path);
}
