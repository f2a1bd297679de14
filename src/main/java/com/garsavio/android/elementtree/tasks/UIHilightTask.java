package com.garsavio.android.elementtree.tasks;

import com.garsavio.android.UiElement;

/**
 * Shows a blinking red frame over an element for a while (at least a second), one at a time.
 */
public class UIHilightTask {
    private static UIHilightTask$HilightControlerTask current;

    public static synchronized void highlight(UiElement element, int duration) {
        if (current != null && !current.isFinished())
            current.requestStop();
        current = new UIHilightTask$HilightControlerTask(element, duration);
        Thread t = new Thread(current, "UIHilightTask");
        t.setDaemon(true);
        t.start();
    }
}
