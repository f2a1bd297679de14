package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views;

/**
 * The scrolling page around a teaser; the teaser asks it to bring the choices into view.
 */
public interface IParentScrollController {
    void scrollToChoices();
}
