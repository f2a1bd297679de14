package std.concurrent;

/**
 * What a running task with progress sees of itself.
 */
public interface TaskContext<P> extends Progress<P> {
}
