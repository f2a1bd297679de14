/*
 * Holds one AddOn and, on apply, hands it with the given OutputStream to
 * ImplArticleProvider._lambda$insertAddons$14, returning whatever that method returns.
 */
package de.brilaro.cewe.resources.internal;

import de.brilaro.cewe.xtci.model.AddOn;

import java.io.OutputStream;

import std.ExceptionalFunction;

final class ImplArticleProvider$$Lambda$11 implements ExceptionalFunction {
    private final AddOn addon;

    private ImplArticleProvider$$Lambda$11(AddOn addon) {
        this.addon = addon;
    }

    public static ExceptionalFunction lambdaFactory$(AddOn addon) {
        return new ImplArticleProvider$$Lambda$11(addon);
    }

    @Override
    public Object apply(Object o) {
        try {
            return ImplArticleProvider._lambda$insertAddons$14(this.addon, (OutputStream) o);
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    // Passes checked exceptions through apply unchanged
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        // The cast to T is erased at run time, so the throwable leaves with its own type; the
        // RuntimeException return type only lets callers write throw before the call.
        throw (T) throwable;
    }
}
