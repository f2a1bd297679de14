package de.brilaro.android.core.ui.dialogs.androidstandard.progress;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Future;

import de.brilaro.android.core.ui.dialogs.DialogTaskProgress;
import de.brilaro.core.lang.Pair;
import std.Optional;
import std.concurrent.Task;

/**
 * Registry of the running tasks and futures shown in progress dialogs, and of the one progress
 * dialog per Context.
 */
public class TaskListener {

    private static final TaskListener sInstance = new TaskListener();

    private final List<Pair<Optional<String>, Task<?>>> mTasks   = new ArrayList<>();
    private final List<Pair<Optional<String>, Future>>  mFutures = new ArrayList<>();
    private final Map<Context, DialogTaskProgress>      mDialogs = new WeakHashMap<>();

    public static TaskListener getInstance() {
        return sInstance;
    }

    public synchronized void addTask(Pair<Optional<String>, Task<?>> task) {
        mTasks.add(task);
    }

    /** Removes the entry of the pair's task. */
    public synchronized void removeTask(Pair<Optional<String>, Task<?>> task) {
        mTasks.removeIf(p -> p.getSecond() == task.getSecond());
    }

    public synchronized List<Pair<Optional<String>, Task<?>>> getTasks() {
        return new ArrayList<>(mTasks);
    }

    public synchronized void addFuture(Pair<Optional<String>, Future> future) {
        mFutures.add(future);
    }

    /** Removes the entry of the pair's future. */
    public synchronized void removeFuture(Pair<Optional<String>, Future> future) {
        mFutures.removeIf(p -> p.getSecond() == future.getSecond());
    }

    public synchronized List<Pair<Optional<String>, Future>> getFutures() {
        return new ArrayList<>(mFutures);
    }

    public synchronized DialogTaskProgress getDialogInstance(Context ctx) {
        return mDialogs.get(ctx);
    }

    public synchronized void addDialogInstance(Context ctx, DialogTaskProgress dialog) {
        mDialogs.put(ctx, dialog);
    }

    synchronized void removeDialogInstance(Context ctx, DialogTaskProgress dialog) {
        if (mDialogs.get(ctx) == dialog) {
            mDialogs.remove(ctx);
        }
    }
}
