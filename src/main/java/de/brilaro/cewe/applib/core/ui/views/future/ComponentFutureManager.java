package de.brilaro.cewe.applib.core.ui.views.future;

import android.view.View;

import java.util.concurrent.Future;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.core.concurrent.FutureManager;

/**
 * Shows futures on one view: the view takes no input while a future runs; a failure is shown as the controller's
 * exception dialog (with the try again and cancel tasks of the future).
 */
public class ComponentFutureManager implements FutureManager {

    private final UIController<?> mController;
    private final View            mComponent;

    public ComponentFutureManager(UIController<?> controller) {
        this(controller, null);
    }

    public ComponentFutureManager(UIController<?> controller, View component) {
        mController = controller;
        mComponent = component;
    }

    private void setBusy(boolean busy) {
        if (mComponent != null) {
            main.run(() -> {
                mComponent.setEnabled(!busy);
                mComponent.setAlpha(busy ? 0.5f : 1f);
            });
        }
    }

    @Override
    public <V> FutureEnvironmentBuilder<V> prepare(Future<V> future) {
        final FutureEnvironmentBuilder<V>[] self = new FutureEnvironmentBuilder[1];
        self[0] = new FutureEnvironmentBuilder<V>(future, new FutureManagerCallback<V>() {
            @Override
            public void onAttached(FutureEnvironmentBuilder<V> builder) {
                setBusy(true);
            }

            @Override
            public void onSuccess(V result) {
                setBusy(false);
            }

            @Override
            public void onFailure(Throwable t) {
                setBusy(false);
                main.run(() -> DefaultFutureManager.showExceptionDialog(mController, t, self[0].getFutureFailedTryAgainTask(),
                        self[0].getFutureFailedCancelTask(), null));
            }

            @Override
            public void onProgress(Object state) {
            }

            @Override
            public void onCancelled(V result) {
                setBusy(false);
            }

            @Override
            public void onErrorIntercepted(Throwable t) {
                setBusy(false);
            }
        }) {
        };
        return self[0];
    }

    @Override
    public void dismiss() {
        setBusy(false);
    }
}
