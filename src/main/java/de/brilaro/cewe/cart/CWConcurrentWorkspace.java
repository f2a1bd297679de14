package de.brilaro.cewe.cart;

import de.brilaro.core.concurrent.ListenableFuture;
import de.brilaro.core.concurrent.ListeningExecutorService;
import de.brilaro.core.concurrent.MoreExecutors;
import de.brilaro.projectmanager.ProjectWorkspace;

import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

/**
 * The workspace of the older project managers with its operations run one after another on a
 * thread of their own; callers get futures.
 */
public class CWConcurrentWorkspace {
    private final ProjectWorkspace mWorkspace;
    private final ListeningExecutorService mExecutor = MoreExecutors.listeningDecorator(Executors.newSingleThreadExecutor());

    public CWConcurrentWorkspace(ProjectWorkspace workspace) {
        mWorkspace = workspace;
    }

    public ProjectWorkspace getWorkspace() {
        return mWorkspace;
    }

    public <T> ListenableFuture<T> submit(Callable<T> operation) {
        return mExecutor.submit(operation);
    }

    public void shutdown() {
        mExecutor.shutdown();
    }
}
