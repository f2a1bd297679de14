package de.brilaro.core.collections;

import java.util.LinkedHashMap;
import java.util.Map;

public final class Maps {

    private Maps() {
    }

    /**
     * @param keysAndValues key, value, key, value ...
     * @return a new map in the given order
     */
    @SafeVarargs
    public static <T> Map<T, T> mapOf(T... keysAndValues) {
        if (keysAndValues.length % 2 != 0) {
            throw new IllegalArgumentException("odd number of keys and values");
        }
        Map<T, T> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }
}
