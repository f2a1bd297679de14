package de.brilaro.cewe.applib.core.utils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Simple performance counter: a measure starts with {@link #startMeasure()} and its elapsed time is logged with
 * {@link #stopMeasure(String, long)}.
 */
public final class PerfCtr {

    private static final Logger LOG = LoggerFactory.getLogger(PerfCtr.class);

    private PerfCtr() {
    }

    /**
     * @return the start of a measure, in nanoseconds of {@link System#nanoTime()}
     */
    public static long startMeasure() {
        return System.nanoTime();
    }

    /**
     * Logs the time since {@code start} under {@code name}.
     *
     * @return the elapsed time in milliseconds
     */
    public static long stopMeasure(String name, long start) {
        long millis = (System.nanoTime() - start) / 1_000_000L;
        LOG.debug("{}: {} ms", name, millis);
        return millis;
    }
}
