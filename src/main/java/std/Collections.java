package std;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.Objects;

public final class Collections {
    private Collections() {
    }

    /**
     * @return a new mutable list of the given values
     */
    @SafeVarargs
    public static <T> java.util.List<T> list(T... values) {
        java.util.List<T> list = new ArrayList<>(values.length);
        for (T v : values) {
            list.add(v);
        }
        return list;
    }

    /**
     * Adds fn(element) of each source element to dst.
     */
    public static <R, A> void map(Iterable<A> src, Collection<R> dst, Function<R, A> fn) {
        for (A a : src) {
            dst.add(fn.apply(a));
        }
    }

    /**
     * Deep equality of two maps: same keys, values equal (arrays by content).
     */
    public static boolean equals(Map<?, ?> lhs, Map<?, ?> rhs) {
        if (lhs == rhs) {
            return true;
        }
        if (lhs == null || rhs == null || lhs.size() != rhs.size()) {
            return false;
        }
        for (Map.Entry<?, ?> e : lhs.entrySet()) {
            if (!rhs.containsKey(e.getKey()) || !Objects.deepEquals(e.getValue(), rhs.get(e.getKey()))) {
                return false;
            }
        }
        return true;
    }
}
