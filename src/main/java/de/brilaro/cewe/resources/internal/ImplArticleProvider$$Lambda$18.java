/*
 * Holds one ImplArticleProvider.XtciParameters and, on apply, passes it with the given
 * OutputStream to ImplArticleProvider._lambda$null$3, returning that result.
 */
package de.brilaro.cewe.resources.internal;

import java.io.OutputStream;

import std.ExceptionalFunction;

final class ImplArticleProvider$$Lambda$18 implements ExceptionalFunction {
    private final ImplArticleProvider.XtciParameters parameters;

    private ImplArticleProvider$$Lambda$18(ImplArticleProvider.XtciParameters parameters) {
        this.parameters = parameters;
    }

    /**
     * The constructor is private, so this factory is the only way to create one; each call makes a
     * new instance tied to the given parameters.
     */
    public static ExceptionalFunction lambdaFactory$(ImplArticleProvider.XtciParameters parameters) {
        return new ImplArticleProvider$$Lambda$18(parameters);
    }

    @Override
    public Object apply(Object o) {
        try {
            return ImplArticleProvider._lambda$null$3(this.parameters, (OutputStream) o);
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    // Passes checked exceptions through apply unchanged
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        throw (T) throwable;
    }
}
