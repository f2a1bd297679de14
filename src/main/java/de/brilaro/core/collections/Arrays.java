package de.brilaro.core.collections;

import java.util.ArrayList;
import java.util.List;

public final class Arrays {

    private Arrays() {
    }

    /**
     * @return a new modifiable list of the items
     */
    @SafeVarargs
    public static <T> List<T> asList(T... items) {
        List<T> list = new ArrayList<>(items.length);
        for (T t : items) {
            list.add(t);
        }
        return list;
    }

    public static <T> boolean contains(T[] array, T item) {
        if (array == null) {
            return false;
        }
        for (T t : array) {
            if (java.util.Objects.equals(t, item)) {
                return true;
            }
        }
        return false;
    }

    public static boolean contains(int[] array, int item) {
        if (array == null) {
            return false;
        }
        for (int v : array) {
            if (v == item) {
                return true;
            }
        }
        return false;
    }
}
