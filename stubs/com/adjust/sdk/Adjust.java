package com.adjust.sdk;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Adjust attribution SDK (com.adjust.sdk, not on Maven Central): nothing is sent anywhere; the
 * tracked events are kept in memory while the SDK is created and resumed.
 */
public final class Adjust {

    private static AdjustConfig sConfig;
    private static boolean sResumed;
    private static final List<AdjustEvent> sTracked = new ArrayList<>();

    private Adjust() {
    }

    public static synchronized void onCreate(AdjustConfig config) {
        sConfig = config;
    }

    public static synchronized void onResume() {
        sResumed = true;
    }

    public static synchronized void onPause() {
        sResumed = false;
    }

    /**
     * Keeps the event if the SDK was created and is resumed; otherwise drops it.
     */
    public static synchronized void trackEvent(AdjustEvent event) {
        if (sConfig != null && sResumed) {
            sTracked.add(event);
        }
    }
}
