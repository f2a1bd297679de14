package de.brilaro.core.lang;

/**
 * Receives the progress of a long operation and tells it whether it should stop.
 *
 * @param <T> the progress type, e.g. a Float from 0 to 1
 */
public interface ProgressCallback<T> extends Interruptable {

    void notifyProgress(T progress);
}
