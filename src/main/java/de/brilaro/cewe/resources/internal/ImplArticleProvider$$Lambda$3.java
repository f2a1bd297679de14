/*
 * Binds a ReloadableResourcesCache and a Keyaccount; apply casts its argument to Long and forwards
 * all three to ImplArticleProvider._lambda$updateKeyaccountLogos$5, returning that result.
 */
package de.brilaro.cewe.resources.internal;

import de.brilaro.cewe.xtci.internal.ReloadableResourcesCache;
import de.brilaro.cewe.xtci.model.Keyaccount;

import std.Function;

final class ImplArticleProvider$$Lambda$3 implements Function {
    private final ReloadableResourcesCache cache;
    private final Keyaccount keyaccount;

    private ImplArticleProvider$$Lambda$3(ReloadableResourcesCache cache, Keyaccount keyaccount) {
        this.cache = cache;
        this.keyaccount = keyaccount;
    }

    public static Function lambdaFactory$(ReloadableResourcesCache cache, Keyaccount keyaccount) {
        return new ImplArticleProvider$$Lambda$3(cache, keyaccount);
    }

    @Override
    public Object apply(Object o) {
        // The argument must be a Long or null; anything else fails this cast with
        // ClassCastException, and nothing here catches it.
        return ImplArticleProvider._lambda$updateKeyaccountLogos$5(this.cache, this.keyaccount, (Long) o);
    }
}
