package de.brilaro.android.core.app2.service;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

import de.brilaro.android.core.concurrent.main;
import std.Result;
import std.concurrent.AsyncErr;
import std.concurrent.Task;

/**
 * Starts activities for a result: the task completes with the activity's answer (result code and
 * data), and fails when the activity cannot be started.
 */
public class ServiceIntentManager<Act extends Activity> {

    private final ServiceActivityEvents<Act> mEvents;
    /** The answer of an activity. */
    public static final class ActivityResult {
        public final int    resultCode;
        public final Intent data;

        ActivityResult(int resultCode, Intent data) {
            this.resultCode = resultCode;
            this.data = data;
        }
    }

    private final Map<Integer, Task.SettableTask<ActivityResult>> mPending = new HashMap<>();

    public ServiceIntentManager(ServiceActivityEvents<Act> events) {
        mEvents = events;
        events.register(new ServiceActivityEvents.AbsActivityEventCallback<Act>() {
            @Override
            public void onActivityResult(Act activity, int requestCode, int resultCode, Intent data) {
                Task.SettableTask<ActivityResult> task;
                synchronized (mPending) {
                    task = mPending.remove(requestCode);
                }
                if (task == null) {
                    return;
                }
                task.set(Result.ok(new ActivityResult(resultCode, data)));
            }
        });
    }

    public Task<ActivityResult> startActivityForResult(Intent intent, int requestCode) {
        Task.SettableTask<ActivityResult> task = Task.SettableTask.create();
        synchronized (mPending) {
            mPending.put(requestCode, task);
        }
        main.run(() -> {
            try {
                mEvents.getActivity().startActivityForResult(intent, requestCode);
            } catch (ActivityNotFoundException e) {
                synchronized (mPending) {
                    mPending.remove(requestCode);
                }
                task.set(Result.err(new AsyncErr(AsyncErr.AsyncErrType.Failed, e)));
            }
        });
        return task;
    }
}
