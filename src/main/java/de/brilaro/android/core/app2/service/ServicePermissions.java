package de.brilaro.android.core.app2.service;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.HashMap;
import java.util.Map;

import de.brilaro.android.core.R;
import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.dialogs.Dlg;
import std.None;
import std.Result;
import std.concurrent.AsyncErr;
import std.concurrent.Exec;
import std.concurrent.Task;
import std.datasource.DSErr;

/**
 * Runtime permissions of an activity as a service. A request gives a task that completes with
 * none once the permission of the feature is granted, or with an error wrapping a DSErr
 * PermissionDenied when the user refuses.
 */
public class ServicePermissions<Act extends Activity> {

    /** A device feature and the permission it needs. */
    public enum Feature {
        ReadExternalStorage(Manifest.permission.READ_EXTERNAL_STORAGE),
        AccessCoarseLocation(Manifest.permission.ACCESS_COARSE_LOCATION),
        AccessFineLocation(Manifest.permission.ACCESS_FINE_LOCATION);

        private final String mPermissionId;

        Feature(String permissionId) {
            mPermissionId = permissionId;
        }

        public String getPermissionId() {
            return mPermissionId;
        }
    }

    /**
     * Explains to the user why a feature is needed before its permission is requested. Returns
     * true when it shows the explanation; the request then waits until it sets the task.
     */
    public interface ShowRationaleForFeature {
        boolean show(Feature feature, Task.SettableTask<None> settableTask);
    }

    private static final int REQUEST_BASE = 0x5e00;

    private final ServiceActivityEvents<Act> mEvents;
    private final Map<Integer, Task.SettableTask<None>> mPending = new HashMap<>();
    private int     mNextRequest = REQUEST_BASE;
    private boolean mShowDialogOnFails;

    public ServicePermissions(ServiceActivityEvents<Act> events) {
        mEvents = events;
        events.register(new ServiceActivityEvents.AbsActivityEventCallback<Act>() {
            @Override
            public void onActivityRequestPermissionsResult(Act activity, int requestCode, String[] permissions, int[] grantResults) {
                Task.SettableTask<None> task;
                synchronized (mPending) {
                    task = mPending.remove(requestCode);
                }
                if (task != null) {
                    boolean granted = grantResults.length > 0;
                    for (int g : grantResults) {
                        granted &= g == PackageManager.PERMISSION_GRANTED;
                    }
                    finish(task, granted, permissions.length > 0 ? permissions[0] : "");
                }
            }
        });
    }

    public Act getActivity() {
        return mEvents.getActivity();
    }

    /** With true, a refused permission shows a message to the user. */
    public void setShowDialogOnFails(boolean show) {
        mShowDialogOnFails = show;
    }

    public boolean isGranted(Feature feature) {
        return ContextCompat.checkSelfPermission(getActivity(), feature.getPermissionId()) == PackageManager.PERMISSION_GRANTED;
    }

    /** Requests the permission of the feature, asking the rationale first when Android advises it. */
    public Task<None> request(Feature feature, ShowRationaleForFeature rationale, boolean showDialogOnFail) {
        if (isGranted(feature)) {
            return Task.create(Result.none());
        }
        Task.SettableTask<None> result = Task.SettableTask.create();
        main.run(() -> {
            if (rationale != null && ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), feature.getPermissionId())) {
                Task.SettableTask<None> shown = Task.SettableTask.create();
                if (rationale.show(feature, shown)) {
                    shown.whenDone(Exec.inMain(), r -> {
                        ask(feature, result, showDialogOnFail);
                        return Result.none();
                    });
                    return;
                }
            }
            ask(feature, result, showDialogOnFail);
        });
        return result;
    }

    public Task<None> request(Feature feature) {
        return request(feature, null, mShowDialogOnFails);
    }

    /** Requests every feature in turn; fails with the first one refused. */
    public Task<None> requireFeatures(Feature... features) {
        Task<None> chain = Task.create(Result.none());
        for (Feature f : features) {
            chain = chain.whenDoneWithTask(Exec.inMain(), r -> r.isOk() ? request(f) : Task.create(r));
        }
        return chain;
    }

    public Task<None> requestFeatureLocationNetwork() {
        return request(Feature.AccessCoarseLocation);
    }

    public Task<None> requestFeatureLocationGPS() {
        return request(Feature.AccessFineLocation);
    }

    private final Map<Task.SettableTask<None>, Boolean> mDialogOnFail = new HashMap<>();

    private void ask(Feature feature, Task.SettableTask<None> task, boolean showDialogOnFail) {
        int code;
        synchronized (mPending) {
            code = mNextRequest++;
            mPending.put(code, task);
            mDialogOnFail.put(task, showDialogOnFail);
        }
        ActivityCompat.requestPermissions(getActivity(), new String[]{feature.getPermissionId()}, code);
    }

    private void finish(Task.SettableTask<None> task, boolean granted, String permission) {
        Boolean dialog;
        synchronized (mPending) {
            dialog = mDialogOnFail.remove(task);
        }
        if (granted) {
            task.set(Result.none());
            return;
        }
        if (Boolean.TRUE.equals(dialog)) {
            Dlg.showMessage(getActivity(), R.string.error_permission_denied_generic);
        }
        task.set(Result.err(new AsyncErr(AsyncErr.AsyncErrType.Failed,
                new DSErr(DSErr.DSErrType.PermissionDenied, "permission refused: " + permission))));
    }
}
