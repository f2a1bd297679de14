/*
 * Makes a span of work take at least a set time: start records the moment, and waitRemaining
 * sleeps only for what is left, e.g. a 500 ms delay with 120 ms elapsed sleeps 380.
 */
package com.garsavio.util;

public class MinimumDelay {
    
    long delayMillis;
    long startTime = 0;

    public MinimumDelay(long delayMillis) {
        this.delayMillis = delayMillis;
    }

    public void start() {
        startTime = System.currentTimeMillis();
    }
    
    public void waitRemaining() {
        long elapsed = System.currentTimeMillis() - startTime;
        long toWait = delayMillis - elapsed;
        
        if (toWait > 0)
            ThreadUtils.sleepQuietly(toWait);
    }
    
}
