package std.datasource.implementations;

import java.io.InputStream;

import std.ExceptionalFunction;
import std.datasource.DataSourceTransaction;
import std.datasource.abstractions.dao.Path;

/**
 * Reads the InputStream given to apply through DataSourceCache.storeThumbnail, with the
 * captured transaction and Path.
 */
final class DataSourceCacheStoreThumbnail implements ExceptionalFunction {
    private final DataSourceTransaction arg$1;
    private final Path arg$2;

    private DataSourceCacheStoreThumbnail(DataSourceTransaction dataSourceTransaction, Path path) {
        this.arg$1 = dataSourceTransaction;
        // Both captured values are fixed per instance. Each call builds a new instance.
        this.arg$2 = path;
    }

    private static ExceptionalFunction create(DataSourceTransaction dataSourceTransaction, Path path) {
        return new DataSourceCacheStoreThumbnail(dataSourceTransaction, path);
    }

    public static ExceptionalFunction of(DataSourceTransaction dataSourceTransaction, Path path) {
        return new DataSourceCacheStoreThumbnail(dataSourceTransaction, path);
    }

    @Override
    public Object apply(Object obj) {
        try {
            return DataSourceCache.storeThumbnail(this.arg$1, this.arg$2, (InputStream) obj);
        } catch (Throwable th) {
            // Any throwable, checked or not, propagates unwrapped. rethrow never returns; its
            // return type only makes the throw compile.
            throw rethrow(th);
        }
    }

    // Rethrows any throwable without having to declare it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable x) throws T {
        throw (T) x;
    }
}
