package de.brilaro.core.app;

/**
 * The outcome of creating a module: created, or failed with a cause.
 */
public final class ModuleLifecycle {
    private static final ModuleLifecycle CREATED = new ModuleLifecycle(null);
    private final Throwable mFailure;

    private ModuleLifecycle(Throwable failure) {
        mFailure = failure;
    }

    public static ModuleLifecycle created() {
        return CREATED;
    }

    public static ModuleLifecycle failed(Throwable cause) {
        return new ModuleLifecycle(cause);
    }

    public boolean isFailed() {
        return mFailure != null;
    }

    /**
     * @return the cause of the failure, or null
     */
    public Throwable getFailure() {
        return mFailure;
    }
}
