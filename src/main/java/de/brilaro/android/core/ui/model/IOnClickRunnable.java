package de.brilaro.android.core.ui.model;

/**
 * An entry (e.g. of a menu) that does something when clicked.
 */
public interface IOnClickRunnable {

    void onClick();
}
