package std.datasource.abstractions.ds;

import java.io.File;

import std.Result;
import std.datasource.DSErr;
import std.datasource.abstractions.dao.Id;

/**
 * Gives the local file that holds an entry.
 */
public interface DSIdMirroredLocalFileSystem {
    Result<File, DSErr> getLocalFile(Id id);
}
