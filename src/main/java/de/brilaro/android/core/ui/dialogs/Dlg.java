/*
 * Static entry points that build and show dialogs through the builders from DialogBuilderFactory.
 * The error methods log where they were called, print the error, publish its text on the standard
 * broadcasting bus, and then build and show an error dialog. showTask and showFuture share one
 * progress dialog per context through the TaskListener singleton. Each call records its task or
 * future there first. If a dialog is already registered for the context, the call adds one row to
 * it. Otherwise it builds a non-cancelable dialog, registers it, and fills it with every recorded
 * future and then every recorded task. Completion callbacks remove each entry from the listener
 * again.
 */
package de.brilaro.android.core.ui.dialogs;

import android.content.Context;
import android.view.Gravity;

import de.brilaro.android.core.R;
import de.brilaro.android.core.error.ErrorBroadcast;
import de.brilaro.android.core.ui.TextRes;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.dialogs.androidstandard.progress.DefaultDialogTaskProgress;
import de.brilaro.android.core.ui.dialogs.androidstandard.progress.TaskListener;
import de.brilaro.android.core.ui.dialogs.androidstandard.progress.ViewProgressTaskList;
import de.brilaro.core.concurrent.ListenableFuture;
import de.brilaro.core.concurrent.ListenableProgressFuture;
import de.brilaro.core.concurrent.PostFutureCallback;
import de.brilaro.core.lang.Pair;
import de.brilaro.core.mbus.MessageBusFactory;

import java.util.List;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import std.Err;
import std.Function;
import std.Optional;
import std.Result;
import std.concurrent.Exec;
import std.concurrent.Task;
import std.concurrent.TaskWithProgress;

/**
 * This class contains only static methods which offer a high level api
 * for several dialogs styles.
 */
public class Dlg {

    private Dialog mDialog;

    private Dlg(Dialog d) {
        mDialog = d;
    }

    /**
     * Passes a null title to the (Context, TextRes, TextRes) overload, which is the only one that
     * accepts a TextRes third argument, so the message is shown without a title.
     */
    public static DialogMessage showMessage(Context ctx, int resId) {
        return showMessage(ctx, null, TextRes.from(resId));
    }

    /**
     * The string is wrapped as a TextRes message, and the title stays null as in the int overload.
     */
    public static DialogMessage showMessage(Context ctx, String resId) {
        return showMessage(ctx, null, TextRes.from(resId));
    }

    public static DialogMessage showMessage(Context ctx, TextRes msg) {
        return showMessage(ctx, null, msg);
    }

    /**
     * The first resource id becomes the title and the second the message, passed to
     * createMessageDialog in that order; the dialog is shown before it is returned.
     */
    public static DialogMessage showMessage(Context ctx, int resId, int resId1) {
        return buildMessage(ctx)
                .createMessageDialog(TextRes.from(resId), TextRes.from(resId1)).show();
    }

    public static DialogMessage showMessage(Context ctx, String resId, String msg) {
        return buildMessage(ctx)
                .createMessageDialog(TextRes.from(resId), TextRes.from(msg)).show();
    }

    /**
     * Every showMessage overload ends in this builder chain, so callers always receive a dialog on
     * which show() has already been called.
     */
    public static DialogMessage showMessage(Context ctx, TextRes resId, TextRes msg) {
        return buildMessage(ctx)
                .createMessageDialog(resId, msg).show();
    }

    /**
     * Logs the call site of a dialog request: the local exception is thrown and caught so its
     * stack trace starts here, and it is logged at debug level only, so nothing appears unless
     * debug logging is on for Dlg.
     */
    protected static void printStackTrace() {
        class DialogShownAtException extends Exception {
        }
        try {
            throw new DialogShownAtException();
        } catch (DialogShownAtException exeption) {
            Logger logger = LoggerFactory.getLogger(Dlg.class);
            logger.debug("Dialog shown here", exeption);
        }
    }

    /**
     * These steps are shared by each error variant below: log the call site, let the error print
     * itself, publish its toString text through ErrorBroadcast.onShowError, then build, show and
     * return the error dialog. The broadcast happens before the builder is created, so listeners
     * are told of the error even if building the dialog throws.
     */
    public static Dialog fixShowError(Context ctx, Err<?> err, Optional<ISourceNameProvider> sourceName) {
        printStackTrace();
        err.print();
        MessageBusFactory.getStandardBroadcastingBus().publish("erb", ErrorBroadcast.class).onShowError(err.toString());
        return DialogBuilderFactory.getInstance().newDialogBuilderError(ctx)
                .setError(err)
                .setSourceNameProvider(sourceName)
                .create().show();
    }

    /**
     * Same steps as the variant above, with the optional internet-error callback added to the
     * builder chain.
     */
    public static Dialog fixShowError(Context ctx, Err<?> err, Optional<ISourceNameProvider> sourceName, Optional<IInternetErrorCallback> internetErrorCallback) {
        printStackTrace();
        err.print();
        MessageBusFactory.getStandardBroadcastingBus().publish("erb", ErrorBroadcast.class).onShowError(err.toString());
        return DialogBuilderFactory.getInstance().newDialogBuilderError(ctx)
                .setError(err)
                .setSourceNameProvider(sourceName)
                .setInternetErrorCallback(internetErrorCallback)
                .create().show();
    }

    /**
     * Throwable variant: the stack trace goes to standard error through printStackTrace, and the
     * broadcast text is throwable.toString(), which for a plain Throwable is the class name
     * followed by the message.
     */
    public static Dialog fixShowError(Context ctx, Throwable throwable, Optional<ISourceNameProvider> sourceName) {
        printStackTrace();
        throwable.printStackTrace();
        MessageBusFactory.getStandardBroadcastingBus().publish("erb", ErrorBroadcast.class).onShowError(throwable.toString());
        return DialogBuilderFactory.getInstance().newDialogBuilderError(ctx)
                .setThrowable(throwable)
                .setSourceNameProvider(sourceName)
                .create().show();
    }

    /**
     * Same as the Throwable variant above, with the internet-error callback also passed to the
     * builder.
     */
    public static Dialog fixShowError(Context ctx, Throwable throwable, Optional<ISourceNameProvider> sourceName, Optional<IInternetErrorCallback> internetErrorCallback) {
        printStackTrace();
        throwable.printStackTrace();
        MessageBusFactory.getStandardBroadcastingBus().publish("erb", ErrorBroadcast.class).onShowError(throwable.toString());
        return DialogBuilderFactory.getInstance().newDialogBuilderError(ctx)
                .setThrowable(throwable)
                .setSourceNameProvider(sourceName)
                .setInternetErrorCallback(internetErrorCallback)
                .create().show();
    }

    /**
     * The TextRes named title goes to setMessage, so it becomes the dialog's message, shown
     * together with the details of err.
     */
    public static Dialog fixShowError(Context ctx, TextRes title, Err<?> err, Optional<ISourceNameProvider> sourceName) {
        printStackTrace();
        err.print();
        MessageBusFactory.getStandardBroadcastingBus().publish("erb", ErrorBroadcast.class).onShowError(err.toString());
        return DialogBuilderFactory.getInstance().newDialogBuilderError(ctx)
                .setMessage(title)
                .setError(err)
                .setSourceNameProvider(sourceName)
                .create().show();
    }

    /**
     * Wraps the string with TextRes.from before setMessage; the rest matches the TextRes title
     * variant.
     */
    public static Dialog fixShowError(Context ctx, String title, Err<?> err, Optional<ISourceNameProvider> sourceName) {
        printStackTrace();
        err.print();
        MessageBusFactory.getStandardBroadcastingBus().publish("erb", ErrorBroadcast.class).onShowError(err.toString());
        return DialogBuilderFactory.getInstance().newDialogBuilderError(ctx)
                .setMessage(TextRes.from(title))
                .setError(err)
                .setSourceNameProvider(sourceName)
                .create().show();
    }

    /**
     * Adds a retry action and a close callback. Per the builder's contract, a non-null onRetry is
     * what makes a retry button appear, and close receives a boolean when the user finishes.
     */
    public static Dialog fixShowError(Context ctx, Err<?> err, Runnable onRetry, DialogBuilderError.RunClose close, Optional<ISourceNameProvider> sourceName) {
        printStackTrace();
        err.print();
        MessageBusFactory.getStandardBroadcastingBus().publish("erb", ErrorBroadcast.class).onShowError(err.toString());
        return DialogBuilderFactory.getInstance().newDialogBuilderError(ctx)
                .setError(err)
                .setRetry(onRetry)
                .setClose(close)
                .setSourceNameProvider(sourceName)
                .create().show();
    }

    /**
     * Retry and close variant that also forwards the internet-error callback.
     */
    public static Dialog fixShowError(Context ctx, Err<?> err, Runnable onRetry, DialogBuilderError.RunClose close, Optional<ISourceNameProvider> sourceName, Optional<IInternetErrorCallback> internetErrorCallback) {
        printStackTrace();
        err.print();
        MessageBusFactory.getStandardBroadcastingBus().publish("erb", ErrorBroadcast.class).onShowError(err.toString());
        return DialogBuilderFactory.getInstance().newDialogBuilderError(ctx)
                .setError(err)
                .setRetry(onRetry)
                .setClose(close)
                .setSourceNameProvider(sourceName)
                .setInternetErrorCallback(internetErrorCallback)
                .create().show();
    }


    /**
     * Combines the string title with the retry and close callbacks; unlike the two retry variants
     * above it, it does not set an internet-error callback.
     */
    public static Dialog fixShowError(Context ctx, String title, Err<?> err, Runnable onRetry, DialogBuilderError.RunClose close, Optional<ISourceNameProvider> sourceName) {
        printStackTrace();
        err.print();
        MessageBusFactory.getStandardBroadcastingBus().publish("erb", ErrorBroadcast.class).onShowError(err.toString());
        return DialogBuilderFactory.getInstance().newDialogBuilderError(ctx)
                .setMessage(TextRes.from(title))
                .setError(err)
                .setSourceNameProvider(sourceName)
                .setRetry(onRetry)
                .setClose(close)
                .create().show();
    }

    /**
     * Show dialog with at least one task. Can be a TaskWithProgress task, which can also be handled.
     *
     * @param ctx         Activity context, apparently.
     * @param description Description of the task, show in the list.
     * @param type        Type of the task, show dialog or just an overview window.
     * @param task        Calculated task.
     * @return Created and returned dialog.
     */
    public static Dialog showTaskWithProgress(Context ctx, Optional<String> description, ViewProgressTaskList.TaskType type, TaskWithProgress<?, Float> task) {
        // A TaskWithProgress is a Task, so the instanceof checks in showTask give it a progress
        // row; this overload only narrows the accepted type.
        return showTask(ctx, description, type, task);
    }

    /**
     * Show dialog with at least one task.
     *
     * @param ctx         Activity context, apparently.
     * @param description Description of the task, show in the list.
     * @param type        Type of the task, show dialog or just an overview window.
     * @param task        Calculated task.
     * @return Created and returned dialog.
     */
    public static Dialog showTask(Context ctx, Optional<String> description, ViewProgressTaskList.TaskType type, Task<?> task) {
        // Assigned in exactly one branch; only a newly created dialog reaches the show() call at
        // the end.
        final DialogTaskProgress dlg;
        // Shared singleton that holds pending tasks, pending futures and one dialog per context,
        // so state recorded here is also seen by showFuture.
        final TaskListener listener = TaskListener.getInstance();
        // The task is recorded before the list is read, so tasks already contains it; in the
        // new-dialog branch it gets its row from the task loop below.
        listener.addTask(Pair.of(description, task));
        List<Pair<Optional<String>, Task<?>>> tasks = listener.getTasks();
        // A dialog already registered for this context is reused instead of opening a second one.
        if (listener.getDialogInstance(ctx) != null) {
            LoggerFactory.getLogger(Dlg.class).info("### use existing dialog instance");
            dlg = listener.getDialogInstance(ctx);
            ViewProgressTaskList taskList = dlg.getCurrentView();

            // Row number for the new entry, computed after addTask: if getTasks returns three
            // entries, the row number is 4.
            int size = tasks.size() + 1;
            // The unchecked cast assumes this TaskWithProgress reports Float progress, as the
            // signature of showTaskWithProgress declares.
            if (task instanceof TaskWithProgress) {
                TaskWithProgress<?, Float> taskWithProgress = (TaskWithProgress<?, Float>) task;
                taskList.addTaskWithProgress(description, size, type, taskWithProgress);
            } else {
                taskList.addTask(description, size, type, task);
            }
            // On completion, run through Exec.inMain(), the task is removed from the listener
            // using a new pair built from the same description and task.
            task.whenDone(Exec.inMain(), result -> {
                listener.removeTask(Pair.of(description, task));
                return Result.none();
            }).logErr();
            // the existing dialog is already shown
            return dlg;
        } else {
            // No dialog exists for this context yet: build one, register it, and list every
            // pending future and task in it.
            LoggerFactory.getLogger(Dlg.class).info("### create dialog instance");
            // create a new single instance
            // normal dialog builder to show a busy dialog with a list of futures by type (view/dialog)
            final ViewProgressTaskList taskList = new ViewProgressTaskList(ctx);
            DialogBuilderContent builder = DialogBuilderFactory
                    .getInstance()
                    .newDialogBuilderContent(ctx);
            // Width weight for the dialog: 0.6 when UIProperties.IsScreenSmarphone() is true, 0.4
            // otherwise.
            final float windowRatio = UIProperties.IsScreenSmarphone() ? 0.6f : 0.4f;
            builder.setSizeSpec(DialogBuilderContent.SizeSpecDlg.weightWidth(windowRatio));
            // The dialog is built as non-cancelable; entries leave the listener only through the
            // completion callbacks below.
            builder.setCancelable(false);
            builder.setContent(taskList, Gravity.FILL);
            builder.setTitle(TextRes.from(R.string.libwdy_pleasewait));

            DialogContent content = builder.create();
            dlg = new DefaultDialogTaskProgress(content, taskList);
            // Registered under ctx before any rows are added, so a later showTask or showFuture
            // for the same context takes the reuse branch.
            listener.addDialogInstance(ctx, dlg);
            taskList.setParentDialog(dlg);

            // Rows are numbered from 1, futures first and tasks after: two futures and one task
            // give rows 1, 2 and 3.
            int taskNumber = 1;

            List<Pair<Optional<String>, Future>> futures = listener.getFutures();
            for (final Pair<Optional<String>, Future> pair : futures) {
                // Each stored Future must be a ListenableFuture, or this cast throws
                // ClassCastException; showFuture records only ListenableFuture instances.
                final ListenableFuture listenableFuture = (ListenableFuture) pair.getSecond();
                if (listenableFuture instanceof ListenableProgressFuture) {
                    ListenableProgressFuture progressFuture = (ListenableProgressFuture) listenableFuture;
                    // Progress futures listed from this method always get false for showDialog,
                    // because showTask has no such parameter.
                    taskList.addTaskWithProgress(pair.getFirst(), taskNumber, type, progressFuture, false);
                } else {
                    taskList.addTask(pair.getFirst(), taskNumber, type, listenableFuture);
                }
                // Each future removes its own pair from the listener when it finishes;
                // super.onFinished() runs first so the base callback still does its work.
                listenableFuture.addCallback(new PostFutureCallback() {
                    @Override
                    public void onFinished() {
                        super.onFinished();
                        listener.removeFuture(pair);
                    }
                });
                taskNumber++;
            }

            // show all collected tasks after the collected futures
            for (final Pair<Optional<String>, Task<?>> taskPair : tasks) {
                Task<?> listenableFuture = taskPair.getSecond();
                // Same dispatch as for the new task: progress tasks get a progress row, all others
                // a plain row.
                if (listenableFuture instanceof TaskWithProgress) {
                    TaskWithProgress<?, Float> progressTask = (TaskWithProgress<?, Float>) listenableFuture;
                    taskList.addTaskWithProgress(taskPair.getFirst(), taskNumber, type, progressTask);
                } else {
                    taskList.addTask(taskPair.getFirst(), taskNumber, type, listenableFuture);
                }
                ((Task) listenableFuture).whenDone(Exec.inMain(), (Function<Result, Result>) result -> {
                    listener.removeTask(taskPair);
                    return Result.none();
                }).logErr();
                taskNumber++;
            }
        }
        // Only the new-dialog branch reaches this line; the reuse branch returns without calling
        // show() again.
        return dlg.show();
    }

    /**
     * Counterpart of showTask for a ListenableFuture. The future is recorded first, then either
     * added to the context's existing dialog or listed, together with all recorded futures and
     * tasks, in a new one.
     */
    public static Dialog showFuture(Context ctx, Optional<String> description, ViewProgressTaskList.TaskType type, ListenableFuture future, boolean showDialog) {
        final DialogTaskProgress dlg;
        final TaskListener listener = TaskListener.getInstance();
        listener.addFuture(Pair.of(description, future));

        List<Pair<Optional<String>, Future>> futures = listener.getFutures();

        if (listener.getDialogInstance(ctx) != null) {
            LoggerFactory.getLogger(Dlg.class).info("### use existing dialog instance");
            dlg = listener.getDialogInstance(ctx);
            ViewProgressTaskList taskList = dlg.getCurrentView();

            // Computed after addFuture: if getFutures returns two entries, the new row number is
            // 3.
            int size = futures.size() + 1;
            // In an existing dialog a progress future also gets a progress row, with showDialog
            // passed through.
            if (future instanceof ListenableProgressFuture) {
                // In an existing dialog, showDialog is applied only to this one future's row.
                taskList.addTaskWithProgress(description, size, type, (ListenableProgressFuture) future, showDialog);
            } else {
                taskList.addTask(description, size, type, future);
            }

            // The callback captures the effectively final description and future, and removes a
            // pair built from those same values.
            future.addCallback(new PostFutureCallback() {
                @Override
                public void onFinished() {
                    super.onFinished();
                    listener.removeFuture(Pair.of(description, future));
                }
            });
            // the existing dialog is already shown
            return dlg;
        } else {
            LoggerFactory.getLogger(Dlg.class).info("### create dialog instance");
            // create a new single instance
            // normal dialog builder to show a busy dialog with a list of futures by type (view/dialog)
            final ViewProgressTaskList taskList = new ViewProgressTaskList(ctx);
            DialogBuilderContent builder = DialogBuilderFactory
                    .getInstance()
                    .newDialogBuilderContent(ctx);
            final float windowRatio = UIProperties.IsScreenSmarphone() ? 0.6f : 0.4f;
            builder.setSizeSpec(DialogBuilderContent.SizeSpecDlg.weightWidth(windowRatio));
            builder.setCancelable(false);
            builder.setContent(taskList, Gravity.FILL);
            builder.setTitle(TextRes.from(R.string.libwdy_pleasewait));

            DialogContent content = builder.create();
            dlg = new DefaultDialogTaskProgress(content, taskList);
            listener.addDialogInstance(ctx, dlg);
            taskList.setParentDialog(dlg);

            int taskNumber = 1;


            // The futures list already contains this call's future, so it is listed here along
            // with the earlier ones.
            for (final Pair<Optional<String>, Future> pair : futures) {
                final ListenableFuture listenableFuture = (ListenableFuture) pair.getSecond();
                if (listenableFuture instanceof ListenableProgressFuture) {
                    ListenableProgressFuture progressFuture = (ListenableProgressFuture) listenableFuture;
                    // In a new dialog, this call's showDialog is applied to every recorded
                    // progress future, earlier ones included.
                    taskList.addTaskWithProgress(pair.getFirst(), taskNumber, type, progressFuture, showDialog);
                } else {
                    taskList.addTask(pair.getFirst(), taskNumber, type, listenableFuture);
                }
                listenableFuture.addCallback(new PostFutureCallback() {
                    @Override
                    public void onFinished() {
                        super.onFinished();
                        listener.removeFuture(pair);
                    }
                });
                taskNumber++;
            }

            // show all collected tasks after the collected futures
            for (final Pair<Optional<String>, Task<?>> taskPair : listener.getTasks()) {
                Task<?> listenableFuture = taskPair.getSecond();
                if (listenableFuture instanceof TaskWithProgress) {
                    TaskWithProgress<?, Float> progressTask = (TaskWithProgress<?, Float>) listenableFuture;
                    taskList.addTaskWithProgress(taskPair.getFirst(), taskNumber, type, progressTask);
                } else {
                    taskList.addTask(taskPair.getFirst(), taskNumber, type, listenableFuture);
                }
                ((Task) listenableFuture).whenDone(Exec.inMain(), (Function<Result, Result>) result -> {
                    listener.removeTask(taskPair);
                    return Result.none();
                }).logErr();
                taskNumber++;
            }
        }
        // Reached only when the dialog was created here; a reused dialog was returned above
        // without being shown again.
        return dlg.show();
    }

    /**
     * Each build method returns an unconfigured builder from the factory singleton; the caller
     * sets it up, then calls create() and show().
     */
    public static DialogBuilderMessage buildMessage(Context ctx) {
        return DialogBuilderFactory.getInstance().newDialogBuilderMessage(ctx);
    }

    public static DialogBuilderContent buildContent(Context ctx) {
        return DialogBuilderFactory.getInstance().newDialogBuilderContent(ctx);
    }

    public static <Type> DialogBuilderArray buildArray(Context ctx) {
        return DialogBuilderFactory.getInstance().newDialogBuilderArray(ctx);
    }

    public static DialogBuilderNumber buildNumber(Context ctx) {
        return DialogBuilderFactory.getInstance().newDialogBuilderNumber(ctx);
    }


}
