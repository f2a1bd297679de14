package std.datasource.abstractions.ds;

import std.None;
import std.Result;
import std.datasource.DSErr;
import std.datasource.abstractions.dao.Path;

/**
 * Moves an entry to another path.
 */
@FunctionalInterface
public interface DSPathMove {
    interface CopyOption {
    }

    enum StandardCopyOption implements CopyOption {
        /**
         * an existing destination is replaced
         */
        ReplaceExisting
    }

    Result<None, DSErr> move(Path source, Path destination, CopyOption... options);
}
