/*
 * Polls the subclass's shouldWait every 50 ms and returns CONDITION_MATCH once it turns false. It
 * returns TIMEOUT if more than the given time has passed while shouldWait is still true.
 */
package com.garsavio.util;

public abstract class ConditionWaiter {

    long timeout;

    public ConditionWaiter(long timeout) {
        this.timeout = timeout;
    }

    protected void onConditionMet() {
    }

    protected abstract boolean shouldWait();

    public WaitResult waitWhile(long timeout) {
        long startTime = System.currentTimeMillis();
        boolean isTrue = false;

        while (shouldWait()) {
            isTrue = true;

            if (System.currentTimeMillis() - startTime > timeout) {
                return WaitResult.TIMEOUT;
            }

            ThreadUtils.sleepQuietly(50);
        }

        // onConditionMet runs only when the wait blocked at least once; a condition already false
        // on entry returns CONDITION_MATCH without it.
        if (isTrue) {
            onConditionMet();
        }

        return WaitResult.CONDITION_MATCH;
    }

    public long getTimeout() {
        return timeout;
    }

    public WaitResult waitWhileTimeout() {
        return waitWhile(timeout);
    }
}
