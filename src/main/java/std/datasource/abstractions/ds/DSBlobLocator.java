package std.datasource.abstractions.ds;

import java.util.List;

import std.Result;
import std.datasource.DSErr;
import std.datasource.DTO;

/**
 * A data source whose blobs can be located: finds its own entries matching a foreign entry.
 */
public interface DSBlobLocator {
    Result<List<DTO>, DSErr> locate(DTO dto, int limit);
}
