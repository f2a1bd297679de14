package de.brilaro.android.core.ui.dialogs.androidstandard.progress;

import android.content.Context;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.concurrent.Future;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.dialogs.DialogTaskProgress;
import de.brilaro.core.concurrent.ListenableFuture;
import de.brilaro.core.concurrent.ListenableProgressFuture;
import de.brilaro.core.concurrent.PostFutureCallback;
import std.Optional;
import std.Result;
import std.concurrent.Exec;
import std.concurrent.Task;
import std.concurrent.TaskWithProgress;

/**
 * The rows of the progress dialog: one numbered row per task or future with its description and
 * a progress bar, and a cancel button for cancelable ones. A row goes when its work is done; when
 * the last row goes, the dialog is dismissed.
 */
public class ViewProgressTaskList extends LinearLayout {

    public enum TaskType {
        CANCELABLE,
        NOT_CANCELABLE
    }

    private DialogTaskProgress mParentDialog;

    public ViewProgressTaskList(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    public void setParentDialog(DialogTaskProgress dialog) {
        mParentDialog = dialog;
    }

    private LinearLayout addRow(Optional<String> description, int number, TaskType type, ProgressBar bar, Runnable cancel) {
        Context ctx = getContext();
        LinearLayout row = new LinearLayout(ctx);
        row.setOrientation(VERTICAL);
        int pad = UIProperties.GetPadding();
        row.setPadding(0, pad / 2, 0, pad / 2);
        TextView text = new TextView(ctx);
        text.setText(number + ". " + description.get(""));
        row.addView(text);
        row.addView(bar);
        if (type == TaskType.CANCELABLE) {
            Button b = new Button(ctx);
            b.setText(android.R.string.cancel);
            b.setOnClickListener(v -> cancel.run());
            row.addView(b);
        }
        addView(row);
        return row;
    }

    private ProgressBar newBar(boolean indeterminate) {
        ProgressBar bar = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleHorizontal);
        bar.setIndeterminate(indeterminate);
        bar.setMax(100);
        return bar;
    }

    private void removeRow(LinearLayout row) {
        removeView(row);
        if (getChildCount() == 0 && mParentDialog != null) {
            mParentDialog.dismiss();
        }
    }

    public void addTask(Optional<String> description, int number, TaskType type, Task<?> task) {
        LinearLayout row = addRow(description, number, type, newBar(true), task::interrupt);
        task.whenDone(Exec.inMain(), r -> {
            removeRow(row);
            return Result.none();
        });
    }

    public void addTaskWithProgress(Optional<String> description, int number, TaskType type, TaskWithProgress<?, Float> task) {
        ProgressBar bar = newBar(false);
        LinearLayout row = addRow(description, number, type, bar, task::interrupt);
        task.withProgress(Exec.inMain(), (i, progress) -> bar.setProgress((int) (progress * 100)));
        task.whenDone(Exec.inMain(), r -> {
            removeRow(row);
            return Result.none();
        });
    }

    public void addTask(Optional<String> description, int number, TaskType type, Future future) {
        LinearLayout row = addRow(description, number, type, newBar(true), () -> future.cancel(true));
        if (future instanceof ListenableFuture) {
            ((ListenableFuture<?>) future).addCallback(new PostFutureCallback() {
                @Override
                public void onFinished() {
                    super.onFinished();
                    removeRow(row);
                }
            });
        }
    }

    public void addTaskWithProgress(Optional<String> description, int number, TaskType type, ListenableProgressFuture future, boolean showDialog) {
        addTask(description, number, type, future);
    }
}
