package std.datasource.implementations;

import java.io.InputStream;

import std.ExceptionalFunction;

/**
 * Stateless adapter that reads an InputStream through DataSourceCache.readIteratorJson. One
 * shared instance serves every caller.
 */
final class DataSourceCacheReadIteratorJson implements ExceptionalFunction {
    private static final DataSourceCacheReadIteratorJson instance = new DataSourceCacheReadIteratorJson();

    private DataSourceCacheReadIteratorJson() {
    }

    public static ExceptionalFunction of() {
        return instance;
    }

    @Override
    public Object apply(Object obj) {
        try {
            return DataSourceCache.readIteratorJson((InputStream) obj);
        } catch (Throwable th) {
            // Checked exceptions leave apply unwrapped, so callers see the original throwable
            // type.
            throw rethrow(th);
        }
    }

    // Rethrows any throwable without having to declare it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable x) throws T {
        throw (T) x;
    }
}
