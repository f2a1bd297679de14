package std.datasource.implementations;

import java.io.OutputStream;

import std.ExceptionalFunction;
import std.datasource.abstractions.ds.DSAuthenticationOAuth2;

/**
 * Writes the captured OAuth2 Token to the OutputStream given to apply, through
 * DataSourceCache.writeOAuth2Token.
 */
final class DataSourceCacheWriteOAuth2Token implements ExceptionalFunction {
    private final DSAuthenticationOAuth2.Token token;

    private DataSourceCacheWriteOAuth2Token(DSAuthenticationOAuth2.Token token) {
        this.token = token;
    }

    private static ExceptionalFunction create(DSAuthenticationOAuth2.Token token) {
        return new DataSourceCacheWriteOAuth2Token(token);
    }

    /**
     * Every call builds a new instance holding its own token reference.
     */
    public static ExceptionalFunction of(DSAuthenticationOAuth2.Token token) {
        return new DataSourceCacheWriteOAuth2Token(token);
    }

    @Override
    public Object apply(Object obj) {
        try {
            return DataSourceCache.writeOAuth2Token(this.token, (OutputStream) obj);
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
