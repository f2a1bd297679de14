package de.brilaro.android.core.app2.service;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

import de.brilaro.android.core.R;
import de.brilaro.android.core.ui.dialogs.Dlg;
import std.Err;
import std.Result;
import std.concurrent.AsyncErr;
import std.concurrent.Exec;
import std.concurrent.Executor;
import std.concurrent.Task;
import std.services.services.ServiceCrashDataCollector;

/**
 * Reports crashes: the crash data is collected, then (after asking the user, or silently) every
 * stored crash incident is handed to the submission engine; submitted incidents are deleted.
 */
public class ServiceAndroidCrashUI {

    /** Sends one crash incident to where reports are kept; gives the submission's id. */
    public interface SubmissionEngine {
        Result<Submission, Err<?>> submit(ServiceCrashDataCollector.CrashIncident incident);
    }

    /** A submitted report. */
    public static final class Submission {
        private final String mId;

        public Submission(String id) {
            mId = id;
        }

        public String getId() {
            return mId;
        }
    }

    private final Activity mActivity;
    /** the module's executor (the container's for the module, not the main thread's): reports are made on it */
    private final Executor mExecutor;
    private final SubmissionEngine mEngine;
    private final ServiceCrashDataCollector mCollector;

    public ServiceAndroidCrashUI(Activity activity, Executor executor, SubmissionEngine engine, ServiceCrashDataCollector collector) {
        mActivity = activity;
        mExecutor = executor;
        mEngine = engine;
        mCollector = collector;
    }

    /** Collects the crash and submits all stored incidents without asking. */
    public Task<List<Submission>> submitSilently(Thread thread, Throwable throwable) {
        return Task.create(mExecutor, () -> {
            mCollector.notifyCrash(thread, throwable);
            List<Submission> done = new ArrayList<>();
            for (ServiceCrashDataCollector.CrashIncident incident : mCollector.getCrashIncidents(ServiceCrashDataCollector.CrashDataCategory.Active)) {
                Result<Submission, Err<?>> r = mEngine.submit(incident);
                if (r.hasErr()) {
                    return Result.err(new AsyncErr(AsyncErr.AsyncErrType.Failed, r.getErr()));
                }
                done.add(r.get());
                mCollector.deleteCrash(incident.getId());
            }
            return Result.ok(done);
        });
    }

    /** Asks the user whether to send a report of the crash; without consent nothing is sent. */
    public Task<List<Submission>> submit(Thread thread, Throwable throwable) {
        Task.SettableTask<List<Submission>> result = Task.SettableTask.create();
        Exec.inMain().submit(() -> Dlg.buildMessage(mActivity)
                .setMessage(R.string.libwdy1_CrashHandler_question)
                .addButton(R.string.libwdy1_CrashHandler_send_now, d -> {
                    d.dismiss();
                    submitSilently(thread, throwable).whenDone(Exec.inMain(), r -> {
                        result.set(r);
                        return Result.none();
                    });
                })
                .addButtonCancel(d -> {
                    d.dismiss();
                    result.set(Result.ok(new ArrayList<>()));
                })
                .setCancelable(false)
                .create().show());
        return result;
    }
}
