package std.datasource.implementations;

import java.io.InputStream;
import java.io.OutputStream;

import std.ExceptionalFunction;

/**
 * Passes the captured InputStream and the OutputStream given to apply to
 * DataSourceCache.transferStream.
 */
final class DataSourceCacheTransferStream implements ExceptionalFunction {
    private final InputStream in;

    private DataSourceCacheTransferStream(InputStream inputStream) {
        // The stream is only held here. It is neither read nor closed by this class.
        this.in = inputStream;
    }

    private static ExceptionalFunction create(InputStream inputStream) {
        return new DataSourceCacheTransferStream(inputStream);
    }

    public static ExceptionalFunction of(InputStream inputStream) {
        return new DataSourceCacheTransferStream(inputStream);
    }

    @Override
    public Object apply(Object obj) {
        try {
            return DataSourceCache.transferStream(this.in, (OutputStream) obj);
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
