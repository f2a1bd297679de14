package com.brilaro.wiz;

/**
 * How much of a repository's pack data no ref reaches any more.
 */
public final class Fragmentation {
    private final long reachableBytes;
    private final long unreachableBytes;

    Fragmentation(long reachableBytes, long unreachableBytes) {
        this.reachableBytes = reachableBytes;
        this.unreachableBytes = unreachableBytes;
    }

    /**
     * Unreachable bytes per reachable byte, capped at 1: 0 when nothing is wasted, 1 when at least
     * as much data is unreachable as reachable.
     */
    public float getScore() {
        if (unreachableBytes == 0) {
            return 0f;
        }
        return (float) Math.min(1.0, unreachableBytes / (double) Math.max(1, reachableBytes));
    }
}
