package de.brilaro.android.core.ui.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import de.brilaro.android.core.R;
import de.brilaro.android.core.ui.dialogs.androidstandard.progress.TaskListener;
import de.brilaro.android.core.ui.dialogs.fullscreendialog.FullscreenDialogBuilder;
import de.brilaro.android.core.ui.dialogs.androidstandard.progress.ViewProgressTaskList;
import io.SocketErr;
import std.Optional;
import std.Result;
import std.concurrent.Task;
import std.datasource.DSErr;
import std.datasource.abstractions.dao.Path;

/**
 * Message, error and progress dialogs show and dismiss; the waiting dialog counts its references.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DlgTest {

    private static Activity activity() {
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    private static AlertDialog latest() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** All texts shown in the view tree. */
    private static String texts(View v) {
        StringBuilder b = new StringBuilder();
        if (v instanceof TextView) {
            b.append(((TextView) v).getText()).append('|');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                b.append(texts(((ViewGroup) v).getChildAt(i)));
            }
        }
        return b.toString();
    }

    private static String shown(AlertDialog d) {
        return texts(d.getWindow().getDecorView());
    }

    @Test
    public void messageDialogShowsAndDismisses() {
        Activity a = activity();
        DialogMessage d = Dlg.showMessage(a, "Title", "Hello");
        assertTrue(d.isShowing());
        assertTrue(shown(latest()).contains("Hello"));
        boolean[] dismissed = new boolean[1];
        d.setOnDismissListener((dialog, byUser) -> dismissed[0] = true);
        d.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(d.isShowing());
        assertTrue(dismissed[0]);
    }

    @Test
    public void fullscreenDialogsCancelButtonTellsCancelled() {
        Activity a = activity();
        boolean[] cancelled = new boolean[1];
        FullscreenDialogBuilder<?> b = new FullscreenDialogBuilder<>(a, "Title", new View(a));
        b.setCancelButtonVisible(true).setOnDismissListener((dialog, byUser) -> cancelled[0] = byUser).create().show();
        withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), a.getString(android.R.string.cancel)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(cancelled[0]);
    }

    private static View withText(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = withText(((ViewGroup) v).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void errorDialogsByKindOfError() {
        Activity a = activity();

        Dialog internet = Dlg.fixShowError(a, new SocketErr(SocketErr.SocketErrType.UnknownHost, new java.net.UnknownHostException("no host")), Optional.none());
        assertTrue(internet.isShowing());
        assertTrue(shown(latest()).contains(a.getString(R.string.button_opensettings)));
        internet.dismiss();

        Dialog permission = Dlg.fixShowError(a, new DSErr(DSErr.DSErrType.PermissionDenied, "denied"), Optional.none());
        assertTrue(shown(latest()).contains(a.getString(R.string.error_permission_denied_generic)));
        permission.dismiss();

        Dialog file = Dlg.fixShowError(a, DSErr.channelIoErrOther("unreadable", "local-fs", Path.parse("photos/a.jpg").get()), Optional.none());
        assertTrue(shown(latest()).contains(a.getString(R.string.error_file_access_failed, "a.jpg")));
        file.dismiss();

        Dialog other = Dlg.fixShowError(a, new IllegalStateException("broken"), Optional.none());
        assertTrue(shown(latest()).contains("broken"));
        other.dismiss();
    }

    @Test
    public void progressDialogGoesWhenItsTaskIsDone() {
        // the listener is one per process: tasks and futures that earlier tests in this JVM left would number first
        TaskListener listener = TaskListener.getInstance();
        listener.getTasks().forEach(listener::removeTask);
        listener.getFutures().forEach(listener::removeFuture);
        Activity a = activity();
        Task.SettableTask<String> task = Task.SettableTask.create();
        Dialog d = Dlg.showTask(a, Optional.some("Loading photos"), ViewProgressTaskList.TaskType.NOT_CANCELABLE, task);
        assertTrue(d.isShowing());
        assertTrue(shown(latest()).contains("1. Loading photos"));
        task.set(Result.ok("done"));
        // the task's end reaches the dialog asynchronously: up to 5 s
        for (long end = System.currentTimeMillis() + 5000; d.isShowing() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.yield();
        }
        assertFalse(d.isShowing());
    }

    @Test
    public void waitingDialogCountsReferences() {
        Activity a = activity();
        WaitingDialog w = new WaitingDialog(a, true, "Please wait", null);
        AlertDialog d = latest();
        assertTrue(d.isShowing());
        w.addRef();
        w.release();
        assertTrue(d.isShowing());
        w.release();
        assertFalse(d.isShowing());
        assertEquals("Please wait", shadowOf(d).getMessage().toString());
    }

    @Test
    public void waitingDialogReleasedBeforeItsPostedShowStaysHidden() throws InterruptedException {
        Activity a = activity();
        WaitingDialog w = new WaitingDialog(a, true, "Please wait", null);
        AlertDialog d = latest();
        w.release();
        // a worker takes a reference (its show is posted), the main thread releases it at once
        Thread worker = new Thread(w::addRef);
        worker.start();
        worker.join();
        w.release();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(d.isShowing());
    }
}
