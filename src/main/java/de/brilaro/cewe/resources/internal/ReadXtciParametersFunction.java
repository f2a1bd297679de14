/*
 * Adapts EntityCache.readXtciParameters to the ExceptionalFunction interface through one shared
 * instance, taking the input as an InputStream.
 */
package de.brilaro.cewe.resources.internal;

import java.io.InputStream;

import std.ExceptionalFunction;

final class ReadXtciParametersFunction implements ExceptionalFunction {
    private final static ReadXtciParametersFunction instance =new ReadXtciParametersFunction();

    private ReadXtciParametersFunction() {
    }

    public static ExceptionalFunction create() {
        return instance;
    }

    @Override
    public Object apply(Object o) {
        try {
            // A non-stream argument fails the cast and is rethrown like any other failure.
            return ImplArticleProvider.EntityCache.readXtciParameters((InputStream) o);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    // passes checked exceptions through without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast is unchecked, so the original throwable is thrown as is.
        throw (T) thrown;
    }
}
