package de.brilaro.supportiety.client;

import java.util.Map;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Records noteworthy app events (with optional error and custom data) for support.
 */
public final class SupportietyTracker {
    private static final Logger LOG = LoggerFactory.getLogger(SupportietyTracker.class);

    private SupportietyTracker() {
    }

    /**
     * Writes the event with its custom data (sorted by key) to the support log.
     */
    public static void logEvent(String event, Throwable error, Map<String, String> customData) {
        Map<String, String> data = customData == null ? new TreeMap<>() : new TreeMap<>(customData);
        if (error != null) {
            LOG.warn("support event: {} {}", event, data, error);
        } else {
            LOG.warn("support event: {} {}", event, data);
        }
    }
}
