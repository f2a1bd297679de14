package std.datasource.implementations;

import java.io.OutputStream;

import std.ExceptionalFunction;
import std.datasource.abstractions.ds.DSAuthenticationToken;

/**
 * Writes the captured AuthDataToken to the OutputStream given to apply, through
 * DataSourceCache.writeAuthDataToken.
 */
final class DataSourceCacheWriteAuthDataToken implements ExceptionalFunction {
    private final DSAuthenticationToken.AuthDataToken token;

    private DataSourceCacheWriteAuthDataToken(DSAuthenticationToken.AuthDataToken authDataToken) {
        this.token = authDataToken;
    }

    private static ExceptionalFunction create(DSAuthenticationToken.AuthDataToken authDataToken) {
        return new DataSourceCacheWriteAuthDataToken(authDataToken);
    }

    /**
     * Every call builds a new instance, because the token is held per instance. The reference is
     * stored as given.
     */
    public static ExceptionalFunction of(DSAuthenticationToken.AuthDataToken authDataToken) {
        return new DataSourceCacheWriteAuthDataToken(authDataToken);
    }

    @Override
    public Object apply(Object obj) {
        try {
            return DataSourceCache.writeAuthDataToken(this.token, (OutputStream) obj);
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
