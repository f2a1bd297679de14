package std.datasource.cts.queries;

import java.util.concurrent.ConcurrentHashMap;

import std.Panic;
import std.datasource.cts.QueryMaster;

/**
 * Hands out the one instance of each query kind.
 */
public final class Queries {
    private static final ConcurrentHashMap<Class<?>, QueryMaster> sMasters = new ConcurrentHashMap<>();

    private Queries() {
    }

    @SuppressWarnings("unchecked")
    public static <Q extends QueryMaster> Q getMaster(Class<Q> type) {
        return (Q) sMasters.computeIfAbsent(type, t -> {
            try {
                java.lang.reflect.Constructor<?> c = t.getDeclaredConstructor();
                c.setAccessible(true);
                return (QueryMaster) c.newInstance();
            } catch (ReflectiveOperationException e) {
                throw new Panic(e);
            }
        });
    }
}
