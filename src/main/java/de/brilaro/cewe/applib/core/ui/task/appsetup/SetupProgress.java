package de.brilaro.cewe.applib.core.ui.task.appsetup;

import de.brilaro.cewe.app.CWModuleManager;
import de.brilaro.core.app.AbsModuleManager;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Progress of the app's setup while the start screens wait: the states of the module manager's modules, joined
 * with the states of services outside it that report themselves as modules ("fake" modules).
 */
public final class SetupProgress {

    /**
     * Why the setup runs again; no kind means a plain start.
     */
    public enum SetupKind {
        CHANGED_PARTNER
    }

    private static CWModuleManager sModuleManager;
    private static final Map<String, AbsModuleManager.ModuleState> sFakeStates = new LinkedHashMap<>();
    private static SetupKind sSetupKind;
    private static boolean sRunning;
    private static boolean sIndeterminate;

    private SetupProgress() {
    }

    public static synchronized void setModuleManager(CWModuleManager moduleManager) {
        sModuleManager = moduleManager;
    }

    /**
     * Sets the state of a service that counts as a module of the setup.
     */
    public static synchronized void setFakeModuleState(String moduleId, AbsModuleManager.ModuleState state) {
        sFakeStates.put(moduleId, state);
    }

    public static synchronized void setSetupKind(SetupKind kind) {
        sSetupKind = kind;
    }

    public static synchronized SetupKind getSetupKind() {
        return sSetupKind;
    }

    /**
     * Starts a setup operation.
     *
     * @param indeterminate true when the operation has no measurable progress
     */
    public static synchronized void startOperation(boolean indeterminate) {
        sRunning = true;
        sIndeterminate = indeterminate;
    }

    /**
     * Ends the setup operation; the setup kind it ran for is done with it.
     */
    public static synchronized void stopOperation() {
        sRunning = false;
        sSetupKind = null;
    }

    public static synchronized boolean isRunning() {
        return sRunning;
    }

    /**
     * @return the share of started modules (module manager and fake modules) from 0 to 1, or -1 when no operation
     * runs, the operation is indeterminate or no module is known yet
     */
    public static synchronized float getProgress() {
        if (!sRunning || sIndeterminate) {
            return -1f;
        }
        Map<String, AbsModuleManager.ModuleState> states = new LinkedHashMap<>();
        if (sModuleManager != null) {
            states.putAll(sModuleManager.getModuleStates());
        }
        states.putAll(sFakeStates);
        if (states.isEmpty()) {
            return -1f;
        }
        int started = 0;
        for (AbsModuleManager.ModuleState s : states.values()) {
            if (s == AbsModuleManager.ModuleState.STARTED) {
                started++;
            }
        }
        return started / (float) states.size();
    }
}
