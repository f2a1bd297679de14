package com.garsavio.android.elementtree.tasks;

import com.garsavio.android.UiElement;
import com.garsavio.util.ErrorLog;
import com.garsavio.util.UiTask;

/**
 * Manages the repeating highlights 
 *
 */
class UIHilightTask$HilightControlerTask implements Runnable {
    volatile boolean finished = false;
    volatile boolean stopRequested = false;
    int repeatCount = 1;
    int stepDuration;
    UiElement element;

    /**
     * Each highlight cycle lasts at least 1000 ms.
     */
    public UIHilightTask$HilightControlerTask(UiElement element, int duration) {
        this.stepDuration = Math.max(duration, 1000);
        this.element = element;
    }

    public boolean isFinished() {
        return finished;
    }

    public void requestStop() {
        stopRequested = true;
    }

    @Override
    public void run() {
        try {
            finished = false;
            UIHilightTask$HilightTask task = new UIHilightTask$HilightTask(element);
            // The same task is posted twice per repeat, and each run toggles between adding and
            // removing the overlay. With 1000 ms and one repeat, each half is 500 ms, slept as ten
            // 50 ms slices.
            for (int step = 0; step < repeatCount * 2; step++) {
                UiTask.postWait(element.getView(), task);
                int halfStepDuration = stepDuration / (repeatCount * 2);
                int numberOfSplits = 10;
                for (int i = 0; i < numberOfSplits; i++) {
                    // we need to sleep in small slices so we are able to handle "stop"requests immediately
                    Thread.sleep(halfStepDuration / numberOfSplits);							
                    if (stopRequested) { break; }
                }
            }
            // Forces the last run to remove the overlay, whatever state the toggling ended in.
            task.requestRemoval();
            UiTask.postWait(element.getView(), task);
        } catch (Exception e) {
            ErrorLog.log(e);
        } finally {
            // Set in finally so pollers see completion even after an error.
            finished = true;
        }
    }
}
