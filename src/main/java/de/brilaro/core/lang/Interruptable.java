package de.brilaro.core.lang;

/**
 * Something that can be asked to stop.
 */
public interface Interruptable {

    void interrupt();

    boolean isInterrupted();
}
