package de.brilaro.cewe.applib.core.utils;

/**
 * Small helpers for optional callbacks.
 */
public final class Runnables {

    private Runnables() {
    }

    public static void runIfNotNull(Runnable r) {
        if (r != null) {
            r.run();
        }
    }
}
