package de.brilaro.cewe.app;

import de.brilaro.core.app.ModuleDependency;
import de.brilaro.core.app.ModuleLifecycle;

/**
 * A part of the app started by the {@link CWModuleManager} after the modules it depends on.
 */
public abstract class CWModule {

    private final String mId;
    private final ModuleDependency[] mDependencies;

    protected CWModule(String id, ModuleDependency... dependencies) {
        mId = id;
        mDependencies = dependencies == null ? new ModuleDependency[0] : dependencies;
    }

    public String getId() {
        return mId;
    }

    public ModuleDependency[] getDependencies() {
        return mDependencies;
    }

    /**
     * Among modules ready at the same time, those with higher priority are started first.
     */
    public int getPriority() {
        return 0;
    }

    /**
     * Creates the module through {@link #cwModuleCreate(CWModuleManager)}.
     *
     * @return failed with the {@link CriticalModuleException} if the creation failed
     */
    public ModuleLifecycle onModuleCreate(CWModuleManager mgr) {
        try {
            cwModuleCreate(mgr);
            return ModuleLifecycle.created();
        } catch (CriticalModuleException e) {
            return ModuleLifecycle.failed(e);
        }
    }

    public void onModuleDestroy(CWModuleManager mgr) {
        cwModuleDestroy(mgr);
    }

    /**
     * Called by {@link CWModuleManager#reset()} before the modules are started again.
     */
    public void reset(CWModuleManager mgr) {
    }

    protected abstract void cwModuleCreate(CWModuleManager mgr) throws CriticalModuleException;

    protected abstract void cwModuleDestroy(CWModuleManager mgr);

    @Override
    public String toString() {
        return mId;
    }
}
