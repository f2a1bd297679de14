/*
 * Toggles an atomic flag each time it runs and reports the new state in a short toast; each
 * console model builds its own instance.
 */
package de.brilaro.cewe.applib.core.ui.task.developercfg;

import android.widget.Toast;

import java.util.concurrent.atomic.AtomicBoolean;

import de.brilaro.cewe.applib.core.ui.UIController;

/**
 * Toggles the logging of the data disk usage.
 */
class DataLogAction implements Runnable {
    private final UIController mController;
    private final AtomicBoolean mLogOn = new AtomicBoolean(false);

    DataLogAction(UIController controller){
        mController = controller;
    }

    @Override
    public void run() {
        // compareAndSet succeeds only if the flag was off, so on is true exactly when this run
        // switched it on; otherwise the flag is cleared instead.
        boolean on = mLogOn.compareAndSet(false, true);
        if(!on){
            mLogOn.set(false);
        }
        Toast.makeText(mController.getContext(), "Data log " + (on ? "on" : "off"), Toast.LENGTH_SHORT).show();
    }
}
