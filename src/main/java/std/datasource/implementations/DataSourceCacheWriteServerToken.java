package std.datasource.implementations;

import java.io.OutputStream;

import std.ExceptionalFunction;
import std.datasource.abstractions.ds.DSAuthenticationServer;

/**
 * Writes the captured AuthDataServerToken to the OutputStream given to apply, through
 * DataSourceCache.writeServerToken.
 */
final class DataSourceCacheWriteServerToken implements ExceptionalFunction {
    private final DSAuthenticationServer.AuthDataServerToken token;

    private DataSourceCacheWriteServerToken(DSAuthenticationServer.AuthDataServerToken authDataServerToken) {
        this.token = authDataServerToken;
    }

    private static ExceptionalFunction create(DSAuthenticationServer.AuthDataServerToken authDataServerToken) {
        return new DataSourceCacheWriteServerToken(authDataServerToken);
    }

    public static ExceptionalFunction of(DSAuthenticationServer.AuthDataServerToken authDataServerToken) {
        // Every call builds a new instance holding its own token reference.
        return new DataSourceCacheWriteServerToken(authDataServerToken);
    }

    @Override
    public Object apply(Object obj) {
        try {
            return DataSourceCache.writeServerToken(this.token, (OutputStream) obj);
        } catch (Throwable th) {
            // Any throwable, checked or not, propagates unwrapped. rethrow never returns; its
            // return type only lets this line be a throw statement.
            throw rethrow(th);
        }
    }

    // Rethrows any throwable without having to declare it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable x) throws T {
        throw (T) x;
    }
}
