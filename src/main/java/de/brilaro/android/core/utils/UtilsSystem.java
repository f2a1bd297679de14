package de.brilaro.android.core.utils;

/**
 * System facts.
 */
public final class UtilsSystem {

    /** Number of processors available to the VM. */
    public static final int PROCESSORS = Runtime.getRuntime().availableProcessors();

    private UtilsSystem() {
    }
}
