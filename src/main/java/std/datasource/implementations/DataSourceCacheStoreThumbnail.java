package std.datasource.implementations;

import java.io.InputStream;

import std.ExceptionalFunction;
import std.datasource.DataSourceTransaction;
import std.datasource.abstractions.dao.Path;

/**
 * Writes the InputStream given to apply into the cache, through DataSourceCache.storeThumbnail,
 * with the captured transaction and Path.
 */
final class DataSourceCacheStoreThumbnail implements ExceptionalFunction {
    private final DataSourceTransaction cacheTx;
    private final Path cachePath;

    private DataSourceCacheStoreThumbnail(DataSourceTransaction dataSourceTransaction, Path path) {
        this.cacheTx = dataSourceTransaction;
        // Both captured values are fixed per instance. Each call builds a new instance.
        this.cachePath = path;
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
            return DataSourceCache.storeThumbnail(this.cacheTx, this.cachePath, (InputStream) obj);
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
