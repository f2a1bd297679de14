package de.brilaro.jkvc;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Opens sessions on the stores registered under aliases.
 */
public final class SessionManager {

    private static final Map<String, Map<String, Object>> sStores = new ConcurrentHashMap<>();

    private SessionManager() {
    }

    /**
     * Registers the map as the store of the alias.
     */
    public static void registerSessionProvider(String alias, Map<String, Object> store) {
        sStores.put(alias, store);
    }

    public static boolean hasSessionProvider(String alias) {
        return alias != null && sStores.containsKey(alias);
    }

    /**
     * @throws IllegalArgumentException if no store is registered for the alias
     */
    public static Session createSession(String alias) {
        Map<String, Object> store = alias == null ? null : sStores.get(alias);
        if (store == null) {
            throw new IllegalArgumentException("no session provider for " + alias);
        }
        return new Session(store);
    }
}
