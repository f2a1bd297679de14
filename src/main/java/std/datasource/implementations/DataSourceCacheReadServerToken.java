package std.datasource.implementations;

import java.io.InputStream;

import std.ExceptionalFunction;

/**
 * Stateless adapter that reads an InputStream through
 * DataSourceCache.readServerToken. It holds no state, so one shared instance
 * serves every caller.
 */
final class DataSourceCacheReadServerToken implements ExceptionalFunction {
    private static final DataSourceCacheReadServerToken instance = new DataSourceCacheReadServerToken();

    private DataSourceCacheReadServerToken() {
    }

    public static ExceptionalFunction of() {
        return instance;
    }

    @Override
    public Object apply(Object obj) {
        try {
            return DataSourceCache.readServerToken((InputStream) obj);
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
