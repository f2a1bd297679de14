package std.datasource.implementations;

import java.io.OutputStream;

import std.ExceptionalFunction;
import std.Result;

/**
 * Writes the captured Result to the OutputStream given to apply, through
 * DataSourceCache.writeIteratorJson.
 */
final class DataSourceCacheWriteIteratorJson implements ExceptionalFunction {
    private final Result json;

    private DataSourceCacheWriteIteratorJson(Result result) {
        this.json = result;
    }

    private static ExceptionalFunction create(Result result) {
        return new DataSourceCacheWriteIteratorJson(result);
    }

    public static ExceptionalFunction of(Result result) {
        return new DataSourceCacheWriteIteratorJson(result);
    }

    @Override
    public Object apply(Object obj) {
        try {
            return DataSourceCache.writeIteratorJson(this.json, (OutputStream) obj);
        } catch (Throwable th) {
            // Any throwable, checked or not, propagates unwrapped. rethrow never returns normally.
            throw rethrow(th);
        }
    }

    // Rethrows any throwable without having to declare it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable x) throws T {
        throw (T) x;
    }
}
