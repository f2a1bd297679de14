package de.brilaro.cewe.applib.core.ui.task.startscreen.debug;

/**
 * Developer switches of the start screen, set from the management console.
 */
public abstract class AbsUISDevelopment {
    /**
     * Shows the info button on product tiles (ViewProduct).
     */
    public static boolean DEBUG_FLIPPING_TILES = false;
}
