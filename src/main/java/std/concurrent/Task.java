package std.concurrent;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

import std.Callable;
import std.Err;
import std.Function;
import std.Functions;
import std.Lang;
import std.None;
import std.RefObject;
import std.Result;

/**
 * Wraps execution of a task and reacting to the tasks result outcome.
 * Call whenDone to react whenever a task's result is available.
 * The execution of a task cannot fail - all non-result errors are represented by {@link AsyncErr}
 */
@SuppressWarnings("CodeBlock2Expr")
public class Task<Value> implements Interruptible {
    private final Callable<Result<Value, ? extends Err<?>>> mFunction;
    final InternalFutureTask<Result<Value, ? extends Err<?>>> mFuture;


    /* ctor */
    public static <Value, E extends Err<?>> Task<Value> create(Result<Value, E> result) {
        // Ok results and AsyncErr errors are stored as they are; any other error is wrapped as
        // Failed, so the stored error is always an AsyncErr.
        SettableTask<Value> task = SettableTask.create();
        if (result.isOk()) {
            task.set(Result.castOk(result));
        } else if (result.getErr() instanceof AsyncErr) {
            task.set((Result<Value, AsyncErr>) result);
        } else {
            task.set(Result.err(new AsyncErr(AsyncErr.AsyncErrType.Failed, result.getErr())));
        }
        return task;
    }

    /* ctor */
    public static <Value> Task<Value> create(Executor executor, Callable<Result<Value, ? extends Err<?>>> function) {
        Task<Value> task = new Task<>(function);
        Result<None, AsyncErr> execResult = executor.submit(task.getFuture());
        if (execResult.hasErr()) {
            task.getFuture().setException(execResult.getErr().asException());
        }
        return task;
    }

    /* ctor */
    public static <Value> Task<Value> createIn(Scope scope, Exec.WhenOutOfScope validOnlyIn, Executor executor, Callable<Result<Value, ? extends Err<?>>> function) {
        // With an invalid scope, every mode except Delay returns a task that is already completed
        // as Ignored. Delay falls through and is submitted through the scoped executor.
        if (!scope.isValid()) {
            switch (validOnlyIn) {
                case Discard:
                case Interrupt:
                case Ignore:
                    Task<Value> task = new Task<>(() -> Result.err(new AsyncErr(AsyncErr.AsyncErrType.Ignored)));
                    // The future is completed before it is ever submitted, so its callable never
                    // runs.
                    task.getFuture().set(Result.err(new AsyncErr(AsyncErr.AsyncErrType.Ignored)));
                    return task;
            }
        }
        executor = Exec.inScope(executor, validOnlyIn, scope);
        // The task wraps an InitFunction instead of the function itself, so a Discard can drop the
        // reference to the function through clear().
        InitFunction<Value> fkt = new InitFunction<>();
        Task<Value> task = new Task<>(fkt);
        fkt.init(function);
        Result<None, AsyncErr> execResult = executor.submit(task.getFuture());
        // A failed submit completes the future with an exception, so done() still fires and
        // callbacks see a Failed error instead of waiting forever.
        if (execResult.hasErr()) {
            task.getFuture().setException(execResult.getErr().asException());
        }
        // The listener may fire after the task has already run; clear and interrupt then have no
        // effect on the result.
        scope.addListener(newScope -> {
            if (!newScope.isValid()) switch (validOnlyIn) {
                case Discard:
                    task.interrupt();
                    fkt.clear();
                    break;
                case Interrupt:
                    task.interrupt();
                    break;

                case Ignore:
                case Delay:
                    break;
                default:
                    throw new InternalError();
            }
        });
        return task;
    }


    /**
     * Awaits this Task and prints the error if the Task has an unhandled error.
     * @return this Task to allow call chaining.
     */
    public Task<Value> logErr() {
        whenDone(Exec.inMain(), result -> {
            if (result.hasErr()) {
                result.getErr().print();
            }
            return Result.none();
        });
        return this;
    }

    /**
     * Prints the error if the Task has an unhandled error as soon as possible.
     * @reimplementation Same as {@link #logErr()}.
     * @return this Task to allow call chaining.
     */
    @Deprecated
    public Task<Value> printOnError() {
        return logErr();
    }

    /**
     * Waits synchronous for the Tasks completion.
     * This method should only be used in special cases (e.g. tests).
     * If possible prefer the usage of {@link #whenDone(Executor, Function)} which is never blocking.
     * @return The computation-result wrapped in a Result.
     */
    public Result<Value, AsyncErr> await() {
        try {
            // A stored error is passed through AsyncErr::failed so that the caller always receives
            // an AsyncErr.
            return mFuture.get().ifErr(AsyncErr::failed);
        } catch (InterruptedException | CancellationException e) {
            return Result.err(new AsyncErr(AsyncErr.AsyncErrType.Interrupted, "await has been interrupted - the Task may still be pending", e));
        } catch (ExecutionException e) {
            return Result.err(new AsyncErr(AsyncErr.AsyncErrType.Failed, "the execution failed", e.getCause()));
        }
    }

    /**
     * Waits synchronous for the Tasks completion.
     * This method should only be used in special cases (e.g. tests).
     * If possible prefer the usage of {@link #whenDone(Executor, Function)} which is never blocking.
     * @return The computation-result wrapped in a Result.
     */
    public Result<Value, AsyncErr> await(long timeout, TimeUnit unit) {
        try {
            return mFuture.get(timeout, unit).ifErr(AsyncErr::failed);
        } catch (InterruptedException | CancellationException e) {
            return Result.err(new AsyncErr(AsyncErr.AsyncErrType.Interrupted, "await has been interrupted - the Task may still be pending", e));
        } catch (ExecutionException e) {
            return Result.err(new AsyncErr(AsyncErr.AsyncErrType.Failed, "the execution failed", e.getCause()));
        } catch (TimeoutException e) {
            // A timeout only stops the wait; the task keeps running and can still complete later.
            return Result.err(new AsyncErr(AsyncErr.AsyncErrType.Interrupted, "await got a timeout - the Task may still be pending", e));

        }
    }

    /**
     * Awaits this Task and throws an assertion error if this task has an error.
     * @return this Task to allow call chaining.
     */
    public Task<Value> assertOk() {
        // The call stack is captured on the calling thread, because the callback runs later on the
        // main executor.
        String callStack = Lang.getCallStack();
        whenDone(Exec.inMain(), result -> {
            if (result.hasErr()) {
                Lang.println("assertion violated: ");
                Lang.println(callStack);
                result.getErr().print();
                // The failing assertion is submitted as its own job on the main executor instead
                // of being thrown inside this callback.
                Exec.inMain().submit(result::assertOk);
            }

            return Result.none();
        });

        return this;
    }

    /** A Task which awaits completion of multiple other Tasks.
     * @param executor The {@link Executor} in which the ResultFn will be executed.
     *                 The other Tasks may be executed in any Executor.
     * @param resultFn Calculates a Result from the List of all input Tasks Result.
     * @param tasks The Tasks of which the ResultFn operates on.
     * @return The result calculated from the tasks results.
     */
    @SuppressWarnings("unchecked")
    @SafeVarargs
    public static <Value, CommonType> Task<Value> withAllOfSameType(Executor executor, Function<Result<Value, ? extends Err<?>>, List<Result<CommonType, AsyncErr>>> resultFn, Task<CommonType>... tasks) {
        // The raw cast only widens the list's element type; the results passed in are the same.
        return withAll(executor, (Function) resultFn, tasks);
    }

    /** A Task which awaits completion of multiple other Tasks.
     * @param executor The {@link Executor} in which the ResultFn will be executed.
     *                 The other Tasks may be executed in any Executor.
     * @param resultFn Calculates a Result from the List of all input Tasks Result.
     * @param tasks The Tasks of which the ResultFn operates on.
     * @return The result calculated from the tasks results.
     */
    public static <Value> Task<Value> withAll(Executor executor, Function<Result<Value, ? extends Err<?>>, List<Result<?, AsyncErr>>> resultFn, Task<?>... tasks) {
        // Each callback writes only its own slot. The callback whose increment reaches
        // tasks.length submits the combined task, so resultFn sees every slot filled. Example:
        // with 3 tasks, only the third completion submits.
        Result<?, AsyncErr>[] taskResults = new Result[tasks.length];
        Task<Value> task = new Task<Value>(() -> {
            return resultFn.apply(Arrays.asList(taskResults));
        });
        // With no input tasks nothing would ever reach the count, so the task is submitted at once
        // and resultFn receives an empty list.
        if (taskResults.length == 0) {
            Result<None, AsyncErr> execResult = executor.submit(task.getFuture());
            if (execResult.hasErr()) {
                task.getFuture().setException(execResult.getErr().asException());
            }
            return task;
        }

        AtomicInteger doneCount = new AtomicInteger();
        for (int i = 0; i < tasks.length; i++) {
            int index = i;
            Task<?> subTask = tasks[i];
            subTask.whenDone(Exec.blocking(), result -> {
                taskResults[index] = (Result<?, AsyncErr>) result;
                // The atomic counter makes exactly one callback submit the task, even when sub
                // tasks finish on different threads.
                if (doneCount.incrementAndGet() == tasks.length) {
                    Result<None, AsyncErr> execResult = executor.submit(task.getFuture());
                    if (execResult.hasErr()) {
                        task.getFuture().setException(execResult.getErr().asException());
                    }
                }
                return Result.noValue();
            });
        }
        return task;
    }
    /* internals */

    Task(Callable<Result<Value, ? extends Err<?>>> function) {
        mFunction = function;
        mFuture = new InternalFutureTask<>(function);
    }

    @Override
    public void interrupt() {
        // Cancels with interruption, so the running thread gets an interrupt; afterwards
        // isInterrupted returns true.
        mFuture.cancel(true);
    }

    /**
     * Check whether this Task has been interrupted - use this inside of your Task to allow interruption.
     * @return true if the task has beend interrupted, false otherwise
     */
    public boolean isInterrupted() {
        // This reports cancellation of the future, not the interrupt flag of the current thread.
        return mFuture.isCancelled();
    }

    /* package private */ InternalFutureTask<Result<Value, ? extends Err<?>>> getFuture() {
        return mFuture;
    }

    /**
     * The new task runs on the given executor once this future completes, or immediately if it
     * already has.
     */
    public <NewRes> Task<NewRes> whenDone(Executor executor, Function<Result<NewRes, ? extends Err<?>>, Result<Value, AsyncErr>> resultFn) {
        DoneFunction<NewRes, Value> callable = new DoneFunction<NewRes, Value>();
        Task<NewRes> task = new Task<>(callable);
        callable.init(this, resultFn);
        mFuture.addCallbackTask(executor, task);
        return task;
    }

    protected void futureIsDone() { }

    /**
     * Applies getTaskOrErrFn to the result of this Task and forwards the result of the returned Task.
     * @return The Task which is set to the result of the Task returned by getTaskOrErrFn.
     */
    public <B> Task<B> whenDoneWithTask(Executor executor, Function<Task<B>, Result<Value, AsyncErr>> getTaskOrErrFn) {
        Task.SettableTask<B> task = Task.SettableTask.create();
        // Any exception from getTaskOrErrFn, including a null returned task, is caught and stored
        // as Failed, so the returned task always completes.
        whenDone(executor, result -> {
            try {
                getTaskOrErrFn.apply(result).whenDone(executor, pageDelete -> {
                    task.set(pageDelete);
                    return Result.none();
                });
            } catch (Throwable e) {
                task.set(Result.err(new AsyncErr(AsyncErr.AsyncErrType.Failed, e)));
            }
            return Result.none();
        });
        return task;
    }

    public static <NewRes, A, B> Task<NewRes> withAll(Executor executor, Task<A> taskA, Task<B> taskB, Functions.Function2<Result<NewRes, ? extends Err<?>>, Result<A, AsyncErr>, Result<B, AsyncErr>> theFunction) {
        // Results arrive in argument order, so index 0 belongs to taskA and index 1 to taskB.
        return withAll(executor,
                (List<Result<?, AsyncErr>> results) ->
                        theFunction.apply((Result<A, AsyncErr>) results.get(0), (Result<B, AsyncErr>) results.get(1)),
                taskA, taskB);
    }

    public static class SettableTask<Value> extends Task<Value> {
        SettableTask() {
            // This callable is never submitted; the task completes only through set.
            super(() -> null);
        }

        public static <T> SettableTask<T> create() {
            return new SettableTask<>();
        }

        public void set(Result<Value, AsyncErr> result) {
            mFuture.set(result);
        }
    }

    /**
     * Like Task#whenDone but only executes when output is alive.
     */
    public <NewRes> Task<NewRes> whenDoneIn(Scope scope, Exec.WhenOutOfScope validOnlyIn, Executor executor, Function<Result<NewRes, ? extends Err<?>>, Result<Value, AsyncErr>> resultFn) {
        DoneFunction<NewRes, Value> callable = new DoneFunction<>();
        Task<NewRes> task = new Task<>(callable);
        callable.init(this, resultFn);
        // The executor is wrapped so that running the callback also follows the scope rule of
        // validOnlyIn.
        executor = Exec.inScope(executor, validOnlyIn, scope);
        mFuture.addCallbackTask(executor, task);
        scope.addListener(newScope -> {
            if (newScope.isValid()) return;
            switch (validOnlyIn) {
                // Discard also clears the callback, so the function and the source task are no
                // longer referenced. Interrupt only cancels; Ignore and Delay leave everything to
                // the wrapped executor.
                case Discard:
                    task.interrupt();
                    callable.clear();
                    break;
                case Interrupt:
                    task.interrupt();
                    break;

                case Ignore:
                case Delay:
                    break;
                default:
                    throw new InternalError();
            }
        });
        return task;
    }

    public <NewRes, T> TaskWithProgress<NewRes, T> whenDone(Executor executor, Class<T> progressType, TaskWithProgress.ProgressFunctionWithResult<Result<NewRes, ? extends Err<?>>, Result<Value, AsyncErr>, T> resultFn) {
        // The lambda needs the task it belongs to. The reference is filled before the callback is
        // registered, so it is set by the time the lambda runs.
        RefObject<TaskWithProgress<NewRes, T>> taskRef = new RefObject<>();
        TaskWithProgress<NewRes, T> task = new TaskWithProgress<>(() -> {
            try {
                Result<Value, ? extends Err<?>> result = mFuture.get();
                Result<Value, AsyncErr> asyncResult;
                if (result.hasErr()) {
                    if (result.getErr() instanceof AsyncErr) {
                        asyncResult = (Result<Value, AsyncErr>) result;
                        return resultFn.apply(taskRef.get().getContext(), asyncResult);
                    } else {
                        return resultFn.apply(taskRef.get().getContext(), Result.err(new AsyncErr(AsyncErr.AsyncErrType.Failed, (Err<? extends Exception>) result.getErr())));
                    }
                } else {
                    return resultFn.apply(taskRef.get().getContext(), Result.castOk(result));
                }
            } catch (InterruptedException e) {
                return Result.err(new AsyncErr(AsyncErr.AsyncErrType.Interrupted, e));
            } catch (ExecutionException e) {
                return Result.err(new AsyncErr(AsyncErr.AsyncErrType.Failed, e.getCause()));
            } catch (CancellationException e) {
                // Cancellation of this source is reported as Ignored, matching DoneFunction.
                return Result.err(new AsyncErr(AsyncErr.AsyncErrType.Ignored, e));
            } catch (Throwable e) {
                return Result.err(new AsyncErr(AsyncErr.AsyncErrType.Failed, e));
            }
        }, null);

        taskRef.set(task);
        mFuture.addCallbackTask(executor, task);
        return task;
    }

    class InternalFutureTask<V> extends FutureTask<V> {
        private final DeferredExecutionList mExecutionList = new DeferredExecutionList();
        
        public InternalFutureTask(Callable<V> function) {
            super(function);
        }

        /**
         * FutureTask calls done() once, after a normal result, an exception or a cancel. Callbacks
         * registered through addCallbackTask run here, and futureIsDone comes last.
         */
        @Override
        protected void done() {
            super.done();
            mExecutionList.execute();
            futureIsDone();
        }

        /**
         * If the future has already completed, the sub task is executed right away instead of
         * being queued.
         */
        void addCallbackTask(Executor executor, Task<?> subTask) {
            mExecutionList.addOrExecute(executor, subTask);
        }

        /**
         * set and setException are protected in FutureTask; overriding them in this nested class
         * lets the enclosing Task complete the future directly.
         */
        @Override
        protected void set(V val) {
            super.set(val);
        }

        @Override
        protected void setException(Throwable t) {
            super.setException(t);
        }
    }

    /**
     * wraps a Function in a Callable which can be wrapped with a Task
     * function is deferred and can be cleared or replaced.
     */
    private static final class DoneFunction<NewRes, Value> implements Callable<Result<NewRes, ? extends Err<?>>> {
        private Function<Result<NewRes, ? extends Err<?>>, Result<Value, AsyncErr>> mFunc;
        private Task<Value> mSourceTask;

        void init(Task<Value> forResult, Function<Result<NewRes, ? extends Err<?>>, Result<Value, AsyncErr>> resultFn) {
            mFunc = resultFn;
            mSourceTask = forResult;
        }

        void clear() {
            mFunc = null;
            mSourceTask = null;
        }

        @Override
        public Result<NewRes, ? extends Err<?>> call() {
            Function<Result<NewRes, ? extends Err<?>>, Result<Value, AsyncErr>> func = mFunc;
            Task<Value> task = mSourceTask;
            // Each field is read once into a local, so a concurrent clear() cannot null it between
            // the check and the use. If the function is still set but the source is already gone,
            // the function is still called, with an Ignored error.
            if (func != null && task != null) {
                Result<Value, ? extends Err<?>> result;
                try {
                    // This runs only as a callback after the source future has completed, so get()
                    // returns without blocking.
                    result = task.mFuture.get();
                    // A SettableTask's callable yields null, so a null result is turned into a
                    // Failed error instead of being passed on.
                    if (result == null) {
                        result = Result.err(new AsyncErr(AsyncErr.AsyncErrType.Failed,
                                "the task returned null, which is not allowed"));
                    } else if (result.hasErr() && !(result.getErr() instanceof AsyncErr)) {
                        result = Result.err(new AsyncErr(AsyncErr.AsyncErrType.Failed,
                                (Err<? extends Exception>) result.getErr()));
                    }
                } catch (InterruptedException e) {
                    // An interrupt while waiting returns directly and never calls the function.
                    return Result.err(new AsyncErr(AsyncErr.AsyncErrType.Interrupted, e));
                } catch (ExecutionException e) {
                    // A cancelled source is reported as Ignored, not Failed, whether it arrives
                    // wrapped or thrown directly.
                    if (e.getCause() instanceof CancellationException) {
                        result = Result.err(new AsyncErr(AsyncErr.AsyncErrType.Ignored, e));
                    } else {
                        result = Result.err(new AsyncErr(AsyncErr.AsyncErrType.Failed, e.getCause()));
                    }
                } catch (CancellationException e) {
                    result = Result.err(new AsyncErr(AsyncErr.AsyncErrType.Ignored, e));
                } catch (Throwable e) {
                    result = Result.err(new AsyncErr(AsyncErr.AsyncErrType.Failed, e));
                }

                return func.apply((Result<Value, AsyncErr>) result);
            } else if (func != null) {
                return func.apply(Result.err(new AsyncErr(AsyncErr.AsyncErrType.Ignored, "function has been discarded")));
            } else {
                // the function has been cleared, so there is nothing to apply the error to
                return Result.err(new AsyncErr(AsyncErr.AsyncErrType.Ignored, "function has been discarded"));
            }
        }
    }

    /**
     * wraps a Callable in a Callable which can be wrapped with a Task
     * Callable is deferred and can be cleared or replaced.
     */
    private static final class InitFunction<Value> implements Callable<Result<Value, ? extends Err<?>>> {
        private Callable<Result<Value, ? extends Err<?>>> mDelegate;

        void init(Callable<Result<Value, ? extends Err<?>>> del) {
            mDelegate = del;
        }
        void clear() {
           mDelegate = null;
        }
        @Override
        public Result<Value, ? extends Err<?>> call() {
            Callable<Result<Value, ? extends Err<?>>> del = mDelegate;
            if (del != null) return del.call();
            else return Result.err(new AsyncErr(AsyncErr.AsyncErrType.Ignored, "function has been discarded"));
        }
    }
}
