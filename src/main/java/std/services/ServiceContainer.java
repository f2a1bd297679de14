package std.services;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import std.Err;
import std.Features;

/**
 * Holds modules ({@link ServiceDSL.Module}) and starts them in the order of their dependencies:
 * a module starts when the modules exporting what it requires run.
 */
public interface ServiceContainer {

    /**
     * @return a new, empty container
     */
    static ServiceContainer create() {
        return new ImplServiceContainer();
    }

    DeclaredModule declare(ServiceDSL.Module module);

    /**
     * Starts the modules exporting the type, with what they depend on.
     */
    void start(Class<?> requiredType);

    void start(DeclaredModule module);

    void stop(Object object);

    void remove(Object object);

    void remove(Object object, boolean withTreeChildren);

    void clear();

    boolean isDeclared(Class<?> type);

    void proxy(Class<?> exportedType);

    List<DeclaredModule> getModules();

    void setTracking(boolean enabled);

    List<ModuleTrackings> getTrackings();

    void registerModuleStatusReceiver(ModuleStatusReceiver receiver);

    void unregisterModuleStatusReceiver(ModuleStatusReceiver receiver);

    void shutdown();

    enum ServiceStatus {
        Stopped,
        Starting,
        Running,
        Stopping,
        Failed
    }

    enum FeaturesContainer implements Features.Feature {
        /**
         * logs what the container does
         */
        Debug;

        @Override
        public boolean isActive() {
            return Features.isActive(this);
        }
    }

    /**
     * A module as the container holds it.
     */
    interface DeclaredModule {
        boolean exportsType(Class<?> type);

        List<Class<?>> getExportedTypes();

        ServiceStatus getStatus();

        StackTraceElement getDeclaredAt();

        Object getModule();

        ServiceContainer getContainer();

        ServiceContext getContext();

        /**
         * @return the errors of the module, newest first
         */
        List<ModuleError> getErrors();

        void clearErrors();

        void start();

        void stop();

        void remove();
    }

    /**
     * What a module sees of the container.
     */
    interface ServiceContext {
        /**
         * Records the object as used by the module while tracking is on.
         *
         * @return the object
         */
        <T> T track(T object);

        DeclaredModule getModule();
    }

    @FunctionalInterface
    interface ModuleStatusReceiver {
        void onModuleStatusChanged(DeclaredModule module);
    }

    /**
     * An error of a module, handled when a handler took care of it.
     */
    final class ModuleError {
        private final Err<?> mError;
        private volatile boolean mHandled;

        public ModuleError(Err<?> error) {
            mError = error;
        }

        public Err<?> getError() {
            return mError;
        }

        public boolean isHandled() {
            return mHandled;
        }

        public void setHandled(boolean handled) {
            mHandled = handled;
        }

        @Override
        public String toString() {
            return (mHandled ? "handled " : "") + mError;
        }
    }

    /**
     * A weak reference to an object a module imported, exported, ran or tracked.
     */
    final class TrackedReference extends WeakReference<Object> {
        private final String mDescription;

        public TrackedReference(Object object) {
            super(object);
            mDescription = String.valueOf(object);
        }

        @Override
        public String toString() {
            return mDescription + (get() == null ? " (gone)" : "");
        }
    }

    /**
     * What a module used, while tracking is on.
     */
    final class ModuleTrackings {
        private final StackTraceElement mDeclaredAt;
        private final Object mModule;
        private final List<TrackedReference> mImported = new ArrayList<>();
        private final List<TrackedReference> mExported = new ArrayList<>();
        private final List<TrackedReference> mRunOnce = new ArrayList<>();
        private final List<TrackedReference> mTracked = new ArrayList<>();
        private volatile boolean mModuleDestroyed;

        public ModuleTrackings(StackTraceElement declaredAt, Object module) {
            mDeclaredAt = declaredAt;
            mModule = module;
        }

        public StackTraceElement getDeclaredAt() {
            return mDeclaredAt;
        }

        public Object getModule() {
            return mModule;
        }

        public List<TrackedReference> getImported() {
            return mImported;
        }

        public List<TrackedReference> getExported() {
            return mExported;
        }

        public List<TrackedReference> getRunOnce() {
            return mRunOnce;
        }

        public List<TrackedReference> getTracked() {
            return mTracked;
        }

        public boolean isModuleDestroyed() {
            return mModuleDestroyed;
        }

        public void setModuleDestroyed(boolean destroyed) {
            mModuleDestroyed = destroyed;
        }
    }
}
