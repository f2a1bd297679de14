package de.brilaro.core.collections;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * Small helpers over collections and iterables.
 */
public final class Collections {

    private Collections() {
    }

    /**
     * @return a new modifiable list of the items, or null if no item or only a single null is given
     */
    @SafeVarargs
    public static <T> List<T> asList(T... items) {
        if (items == null || (items.length == 1 && items[0] == null)) {
            return null;
        }
        List<T> list = new ArrayList<>(items.length);
        for (T t : items) {
            list.add(t);
        }
        return list;
    }

    public static <T> List<T> filter(Iterable<T> src, Predicate<? super T> predicate) {
        List<T> list = new ArrayList<>();
        for (T t : src) {
            if (predicate.test(t)) {
                list.add(t);
            }
        }
        return list;
    }

    public static <T> boolean any(Iterable<T> src, Predicate<? super T> predicate) {
        for (T t : src) {
            if (predicate.test(t)) {
                return true;
            }
        }
        return false;
    }

    public static <T> boolean all(Iterable<T> src, Predicate<? super T> predicate) {
        for (T t : src) {
            if (!predicate.test(t)) {
                return false;
            }
        }
        return true;
    }

    /**
     * @return the first element matching the predicate, or null
     */
    public static <T> T first(Iterable<T> src, Predicate<? super T> predicate) {
        for (T t : src) {
            if (predicate.test(t)) {
                return t;
            }
        }
        return null;
    }

    public static <A, R> List<R> map(Iterable<A> src, Function<? super A, ? extends R> fn) {
        List<R> list = new ArrayList<>();
        map(src, list, fn);
        return list;
    }

    /**
     * Adds the mapped elements of src to dst.
     */
    public static <A, R> Collection<R> map(Iterable<A> src, Collection<R> dst, Function<? super A, ? extends R> fn) {
        for (A a : src) {
            dst.add(fn.apply(a));
        }
        return dst;
    }

    /**
     * @return true if the item was not null and was added
     */
    public static <T> boolean addIfNotNull(Collection<T> dst, T item) {
        return item != null && dst.add(item);
    }
}
