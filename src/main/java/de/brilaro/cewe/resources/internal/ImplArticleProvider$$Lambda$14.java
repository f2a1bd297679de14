/*
 * Stateless function that casts its argument to Entry and returns what
 * ImplArticleProvider._lambda$null$16 yields for it.
 */
package de.brilaro.cewe.resources.internal;

import com.brilaro.wiz.relational.Entry;
import com.brilaro.wiz.relational.Function;

final class ImplArticleProvider$$Lambda$14 implements Function {
    /**
     * With no captured state, this single shared instance serves every lambdaFactory$ call.
     */
    private static final ImplArticleProvider$$Lambda$14 instance = new ImplArticleProvider$$Lambda$14();

    private ImplArticleProvider$$Lambda$14() {
    }

    public static Function lambdaFactory$() {
        return instance;
    }

    @Override
    public Object apply(Object o) {
        return ImplArticleProvider._lambda$null$16((Entry) o);
    }
}
