/*
 * Binds a ReloadableResourcesCache and a Keyaccount; apply casts its argument to Long and forwards
 * all three to ImplArticleProvider._lambda$updateKeyaccountLogos$9, returning that result.
 */
package de.brilaro.cewe.resources.internal;

import de.brilaro.cewe.xtci.internal.ReloadableResourcesCache;
import de.brilaro.cewe.xtci.model.Keyaccount;

import std.Function;

final class ImplArticleProvider$$Lambda$7 implements Function {
    private final ReloadableResourcesCache cache;
    private final Keyaccount keyaccount;

    private ImplArticleProvider$$Lambda$7(ReloadableResourcesCache cache, Keyaccount keyaccount) {
        this.cache = cache;
        this.keyaccount = keyaccount;
    }

    /**
     * The constructor is private, so instances come only from this factory, each tied to one cache
     * and one keyaccount.
     */
    public static Function lambdaFactory$(ReloadableResourcesCache cache, Keyaccount keyaccount) {
        return new ImplArticleProvider$$Lambda$7(cache, keyaccount);
    }

    @Override
    public Object apply(Object o) {
        return ImplArticleProvider._lambda$updateKeyaccountLogos$9(this.cache, this.keyaccount, (Long) o);
    }
}
