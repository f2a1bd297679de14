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
 * Starts activities for a result: the task completes with the result intent when the activity
 * answers RESULT_OK, and fails when it is cancelled or cannot be started.
 */
public class ServiceIntentManager<Act extends Activity> {

    private final ServiceActivityEvents<Act> mEvents;
    private final Map<Integer, Task.SettableTask<Intent>> mPending = new HashMap<>();

    public ServiceIntentManager(ServiceActivityEvents<Act> events) {
        mEvents = events;
        events.register(new ServiceActivityEvents.AbsActivityEventCallback<Act>() {
            @Override
            public void onActivityResult(Act activity, int requestCode, int resultCode, Intent data) {
                Task.SettableTask<Intent> task;
                synchronized (mPending) {
                    task = mPending.remove(requestCode);
                }
                if (task == null) {
                    return;
                }
                if (resultCode == Activity.RESULT_OK) {
                    task.set(Result.ok(data));
                } else {
                    task.set(Result.err(new AsyncErr(AsyncErr.AsyncErrType.Failed, "activity result " + resultCode)));
                }
            }
        });
    }

    public Task<Intent> startActivityForResult(Intent intent, int requestCode) {
        Task.SettableTask<Intent> task = Task.SettableTask.create();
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
