/*
 * Binds a ReloadableResourcesCache and a Keyaccount; apply casts its argument to Long and forwards
 * all three to ImplArticleProvider._lambda$updateKeyaccountLogos$7, returning that result.
 */
package de.brilaro.cewe.resources.internal;

import de.brilaro.cewe.xtci.internal.ReloadableResourcesCache;
import de.brilaro.cewe.xtci.model.Keyaccount;

import std.Function;

final class ImplArticleProvider$$Lambda$5 implements Function {
    private final ReloadableResourcesCache cache;
    private final Keyaccount keyaccount;

    private ImplArticleProvider$$Lambda$5(ReloadableResourcesCache cache, Keyaccount keyaccount) {
        this.cache = cache;
        this.keyaccount = keyaccount;
    }

    /**
     * Each factory call makes a new instance, since the cache and keyaccount it captures can
     * differ from call to call.
     */
    public static Function lambdaFactory$(ReloadableResourcesCache cache, Keyaccount keyaccount) {
        return new ImplArticleProvider$$Lambda$5(cache, keyaccount);
    }

    @Override
    public Object apply(Object o) {
        return ImplArticleProvider._lambda$updateKeyaccountLogos$7(this.cache, this.keyaccount, (Long) o);
    }
}
