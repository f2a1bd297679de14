package de.brilaro.cewe.applib.core.ui.views.future;

import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import de.brilaro.core.concurrent.FutureManager;

/**
 * A future manager that shows nothing: failures are only logged.
 */
public class SilentFutureManager implements FutureManager {
    private static final Logger LOG = LoggerFactory.getLogger(SilentFutureManager.class);

    @Override
    public <V> FutureEnvironmentBuilder<V> prepare(Future<V> future) {
        return new FutureEnvironmentBuilder<V>(future, new FutureManagerCallback<V>() {
            @Override
            public void onAttached(FutureEnvironmentBuilder<V> builder) {
            }

            @Override
            public void onSuccess(V result) {
            }

            @Override
            public void onFailure(Throwable t) {
                LOG.warn("future failed", t);
            }

            @Override
            public void onProgress(Object state) {
            }

            @Override
            public void onCancelled(V result) {
            }

            @Override
            public void onErrorIntercepted(Throwable t) {
            }
        }) {
        };
    }

    @Override
    public void dismiss() {
    }
}
