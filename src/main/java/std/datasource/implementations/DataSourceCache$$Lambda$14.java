package std.datasource.implementations;

import java.io.InputStream;

import std.ExceptionalFunction;

/**
 * Stateless adapter that reads an InputStream through
 * DataSourceCache.readOAuth2Token. One shared instance serves every caller.
 */
final class DataSourceCache$$Lambda$14 implements ExceptionalFunction {
    private static final DataSourceCache$$Lambda$14 instance = new DataSourceCache$$Lambda$14();

    private DataSourceCache$$Lambda$14() {
    }

    public static ExceptionalFunction lambdaFactory$() {
        return instance;
    }

    @Override
    public Object apply(Object obj) {
        try {
            return DataSourceCache.readOAuth2Token((InputStream) obj);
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
