package std.datasource.implementations;


import std.ExceptionalFunction;
import std.Function;
import std.datasource.abstractions.dao.Path;
import std.datasource.abstractions.ds.DSPathRead;

/**
 * Passes each DSPathRead to DataSourceCache.readThumbnail, together with the captured
 * Path and ExceptionalFunction.
 */
final class DataSourceCacheReadThumbnail implements Function {
    private final Path cachePath;
    private final ExceptionalFunction fn;

    private DataSourceCacheReadThumbnail(Path path, ExceptionalFunction exceptionalFunction) {
        this.cachePath = path;
        // The inner function is stored, not called, here. Its exceptions can only arise inside the
        // target method.
        this.fn = exceptionalFunction;
    }

    private static Function create(Path path, ExceptionalFunction exceptionalFunction) {
        return new DataSourceCacheReadThumbnail(path, exceptionalFunction);
    }

    public static Function of(Path path, ExceptionalFunction exceptionalFunction) {
        return new DataSourceCacheReadThumbnail(path, exceptionalFunction);
    }

    @Override
    public Object apply(Object obj) {
        return DataSourceCache.readThumbnail(this.cachePath, this.fn, (DSPathRead) obj);
    }
}
