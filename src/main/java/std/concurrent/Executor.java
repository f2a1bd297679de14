package std.concurrent;

import std.None;
import std.Result;

/**
 * Runs tasks; a rejected task gives an error instead of an exception.
 */
@FunctionalInterface
public interface Executor {
    Result<None, AsyncErr> submit(Runnable runnable);
}
