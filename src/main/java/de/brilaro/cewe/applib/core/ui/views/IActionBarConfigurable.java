package de.brilaro.cewe.applib.core.ui.views;

/**
 * A view that puts its own items into the action bar while it is in action mode.
 */
public interface IActionBarConfigurable {
    void enterActionMode();

    void exitActionMode();
}
