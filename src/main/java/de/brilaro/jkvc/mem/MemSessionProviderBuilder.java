package de.brilaro.jkvc.mem;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import de.brilaro.jkvc.SessionManager;

/**
 * In-memory key-value stores: named maps that live as long as the process, usable directly or as the store of a
 * {@link SessionManager} alias.
 */
public final class MemSessionProviderBuilder {

    private static final Map<String, Map<String, Object>> sMaps = new ConcurrentHashMap<>();

    private MemSessionProviderBuilder() {
    }

    /**
     * @return the map of the name, created empty on first use
     */
    public static Map<String, Object> getMap(String name) {
        return sMaps.computeIfAbsent(name, k -> new ConcurrentHashMap<>());
    }

    /**
     * Registers the map of the name as the session store of the same alias.
     */
    public static void register(String name) {
        SessionManager.registerSessionProvider(name, getMap(name));
    }
}
