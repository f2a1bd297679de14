package de.brilaro.core.app;

/**
 * Names a module that must be started before the module declaring the dependency.
 */
public class ModuleDependency {
    private final String mModuleId;

    public ModuleDependency(String moduleId) {
        mModuleId = moduleId;
    }

    public String getModuleId() {
        return mModuleId;
    }

    /**
     * @return the dependencies of the array (may be null) followed by the further ones
     */
    public static ModuleDependency[] mergeVar(ModuleDependency[] deps, ModuleDependency... more) {
        int n = deps == null ? 0 : deps.length;
        ModuleDependency[] all = new ModuleDependency[n + more.length];
        if (n > 0) {
            System.arraycopy(deps, 0, all, 0, n);
        }
        System.arraycopy(more, 0, all, n, more.length);
        return all;
    }

    @Override
    public String toString() {
        return mModuleId;
    }
}
