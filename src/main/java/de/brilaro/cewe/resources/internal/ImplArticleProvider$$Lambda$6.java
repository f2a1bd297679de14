/*
 * Binds a ReloadableResourcesCache and a Keyaccount; apply casts its argument to None and hands
 * all three to ImplArticleProvider._lambda$updateKeyaccountLogos$8, returning that result.
 */
package de.brilaro.cewe.resources.internal;

import de.brilaro.cewe.xtci.internal.ReloadableResourcesCache;
import de.brilaro.cewe.xtci.model.Keyaccount;

import std.Function;
import std.None;

final class ImplArticleProvider$$Lambda$6 implements Function {
    private final ReloadableResourcesCache cache;
    private final Keyaccount keyaccount;

    private ImplArticleProvider$$Lambda$6(ReloadableResourcesCache cache, Keyaccount keyaccount) {
        this.cache = cache;
        this.keyaccount = keyaccount;
    }

    public static Function lambdaFactory$(ReloadableResourcesCache cache, Keyaccount keyaccount) {
        return new ImplArticleProvider$$Lambda$6(cache, keyaccount);
    }

    @Override
    public Object apply(Object o) {
        // A wrong argument type fails this cast with ClassCastException; there is no catch, so it
        // reaches the caller of apply.
        return ImplArticleProvider._lambda$updateKeyaccountLogos$8(this.cache, this.keyaccount, (None) o);
    }
}
