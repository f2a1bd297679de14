package std.datasource.implementations;

import java.io.InputStream;

import std.Function;
import std.datasource.abstractions.dao.Path;
import std.datasource.abstractions.ds.DSPathWrite;

/**
 * Passes each DSPathWrite to DataSourceCache.writeStream, together with the captured Path and
 * InputStream.
 */
final class DataSourceCacheWriteStream implements Function {
    private final Path cachePath;
    private final InputStream in;

    private DataSourceCacheWriteStream(Path path, InputStream inputStream) {
        this.cachePath = path;
        // The stream is only held here. It is neither read nor closed by this class.
        this.in = inputStream;
    }

    private static Function create(Path path, InputStream inputStream) {
        return new DataSourceCacheWriteStream(path, inputStream);
    }

    public static Function of(Path path, InputStream inputStream) {
        return new DataSourceCacheWriteStream(path, inputStream);
    }

    @Override
    public Object apply(Object obj) {
        return DataSourceCache.writeStream(this.cachePath, this.in, (DSPathWrite) obj);
    }
}
