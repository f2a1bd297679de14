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
    private final Path arg$1;
    private final InputStream arg$2;

    private DataSourceCacheWriteStream(Path path, InputStream inputStream) {
        this.arg$1 = path;
        // The stream is only held here. It is neither read nor closed by this class.
        this.arg$2 = inputStream;
    }

    private static Function create(Path path, InputStream inputStream) {
        return new DataSourceCacheWriteStream(path, inputStream);
    }

    public static Function of(Path path, InputStream inputStream) {
        return new DataSourceCacheWriteStream(path, inputStream);
    }

    @Override
    public Object apply(Object obj) {
        return DataSourceCache.writeStream(this.arg$1, this.arg$2, (DSPathWrite) obj);
    }
}
