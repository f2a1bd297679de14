package de.brilaro.cewe.applib.core;

import java.util.List;
import java.util.concurrent.ExecutorService;

import de.brilaro.cewe.app.CWModule;
import de.brilaro.cewe.app.CWModuleManager;
import de.brilaro.cewe.app.CriticalModuleException;
import de.brilaro.core.mbus.MessageBusFactory;
import de.brilaro.core.mbus.meta.BufferedInvocation;

/**
 * The app's module manager: starts the modules like {@link CWModuleManager} and, when a module fails, tells the
 * {@link CWStartupFailService} registered on the standard message bus under {@link #STARTUPFAIL_SERVICE} (the app's
 * UIController). The call waits in the bus until such a service is registered.
 */
public class CFWModuleManager extends CWModuleManager {

    /**
     * The name the start failure service is registered under on the standard bus.
     */
    public static final String STARTUPFAIL_SERVICE = "STARTUPFAIL_SERVICE";

    public CFWModuleManager(ExecutorService executor, List<CWModule> modules) {
        super(executor, modules);
    }

    @Override
    protected void onModuleFailed(CWModule module, CriticalModuleException failure) {
        super.onModuleFailed(module, failure);
        MessageBusFactory.getStandardBus().getService(STARTUPFAIL_SERVICE, CWStartupFailService.class)
                .onStartupFailed(module == null ? null : module.getId(), failure);
    }

    /**
     * Told when the start of the modules stopped because a module failed.
     */
    public interface CWStartupFailService {
        /**
         * @param moduleId the failed module, null when the modules wait for each other
         * @param failure  why
         */
        @BufferedInvocation
        void onStartupFailed(String moduleId, CriticalModuleException failure);
    }
}
