package std.concurrent;

public interface Interruptible {
    void interrupt();
}
