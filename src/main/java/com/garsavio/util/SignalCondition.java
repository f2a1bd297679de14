/*
 * Waits while a flag is set: signal sets it and reset clears it, so waitWhile returns once the
 * flag is cleared or the wait times out.
 */
package com.garsavio.util;

public class SignalCondition extends ConditionWaiter {
    
    boolean signaled = false;
    
    public SignalCondition(long timeout) {
        super(timeout);
    }

    @Override
    protected boolean shouldWait() {
        return signaled;
    }
    
    public void reset() {
        signaled = false;
    }
    
    public void signal() {
        signaled = true;
    }
    
}
