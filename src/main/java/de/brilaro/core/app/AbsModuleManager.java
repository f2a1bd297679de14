package de.brilaro.core.app;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Base of module managers: keeps the state of each module by its id.
 */
public abstract class AbsModuleManager {

    public enum ModuleState {
        /**
         * not (yet) known to a start
         */
        UNKOWN,
        /**
         * waits for its dependencies
         */
        WAITING,
        STARTING,
        STARTED,
        FAILED
    }

    private final Map<String, ModuleState> mStates = new LinkedHashMap<>();

    protected synchronized void setModuleState(String moduleId, ModuleState state) {
        mStates.put(moduleId, state);
    }

    public synchronized ModuleState getModuleState(String moduleId) {
        ModuleState s = mStates.get(moduleId);
        return s == null ? ModuleState.UNKOWN : s;
    }

    /**
     * @return a snapshot of the states in the order the modules were given
     */
    public synchronized Map<String, ModuleState> getModuleStates() {
        return new LinkedHashMap<>(mStates);
    }
}
