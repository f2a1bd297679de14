package std.concurrent;

/**
 * Receives the progress of a piece of work, which asks it whether to stop.
 */
public interface Progress<T> {
    void publishProgress(T progress);

    boolean isInterrupted();
}
