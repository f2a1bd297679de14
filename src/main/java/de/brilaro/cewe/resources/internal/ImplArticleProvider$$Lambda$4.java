/*
 * Binds a ReloadableResourcesCache and a Keyaccount; apply casts its argument to None and passes
 * all three to ImplArticleProvider._lambda$updateKeyaccountLogos$6, returning its result.
 */
package de.brilaro.cewe.resources.internal;

import de.brilaro.cewe.xtci.internal.ReloadableResourcesCache;
import de.brilaro.cewe.xtci.model.Keyaccount;

import std.Function;
import std.None;

final class ImplArticleProvider$$Lambda$4 implements Function {
    /**
     * Both fields are final and set once, so repeated applies on one instance reuse the same cache
     * and keyaccount.
     */
    private final ReloadableResourcesCache cache;
    private final Keyaccount keyaccount;

    private ImplArticleProvider$$Lambda$4(ReloadableResourcesCache cache, Keyaccount keyaccount) {
        this.cache = cache;
        this.keyaccount = keyaccount;
    }

    public static Function lambdaFactory$(ReloadableResourcesCache cache, Keyaccount keyaccount) {
        return new ImplArticleProvider$$Lambda$4(cache, keyaccount);
    }

    @Override
    public Object apply(Object o) {
        return ImplArticleProvider._lambda$updateKeyaccountLogos$6(this.cache, this.keyaccount, (None) o);
    }
}
