package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model;

/**
 * A view that builds its content in the background.
 */
public interface IAsyncLoader {
    /**
     * Blocks until the content is built.
     */
    void isLoaded();
}
