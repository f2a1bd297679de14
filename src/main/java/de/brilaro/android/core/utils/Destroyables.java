package de.brilaro.android.core.utils;

import java.util.ArrayList;
import java.util.List;

import std.concurrent.Task;

/**
 * Collects running tasks of a view so they can all be interrupted together, e.g. when the view
 * leaves the window.
 */
public class Destroyables {

    private final List<Task<?>> mTasks = new ArrayList<>();

    public synchronized void addTask(Task<?> task) {
        mTasks.add(task);
    }

    /** Interrupts every task added so far and forgets them. */
    public synchronized void destroy() {
        for (Task<?> t : mTasks) {
            t.interrupt();
        }
        mTasks.clear();
    }
}
