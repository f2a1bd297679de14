package std.datasource.implementations;

import java.io.InputStream;

import std.ExceptionalFunction;

/**
 * Stateless adapter that reads an InputStream through
 * DataSourceCache.readAuthDataToken. One shared instance serves every
 * caller.
 */
final class DataSourceCacheReadAuthDataToken implements ExceptionalFunction {
    private static final DataSourceCacheReadAuthDataToken instance = new DataSourceCacheReadAuthDataToken();

    private DataSourceCacheReadAuthDataToken() {
    }

    public static ExceptionalFunction of() {
        return instance;
    }

    @Override
    public Object apply(Object obj) {
        try {
            return DataSourceCache.readAuthDataToken((InputStream) obj);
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
