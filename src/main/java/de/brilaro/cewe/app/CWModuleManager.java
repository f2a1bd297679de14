package de.brilaro.cewe.app;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;

import de.brilaro.core.app.AbsModuleManager;
import de.brilaro.core.app.ModuleDependency;
import de.brilaro.core.app.ModuleLifecycle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Starts the app's modules on a background executor: a module is created once all modules named by its
 * {@link ModuleDependency}s are started; of the modules ready at the same time the ones with higher
 * {@link CWModule#getPriority()} go first, then the given order. When a module fails, no further module is
 * started, its state becomes {@link ModuleState#FAILED} and {@link #onModuleFailed(CWModule, CriticalModuleException)}
 * tells about it.
 */
public class CWModuleManager extends AbsModuleManager {

    private final Logger mLogger = LoggerFactory.getLogger(getClass());
    private final ExecutorService mExecutor;
    private final List<CWModule> mModules;
    private final Set<String> mIds = new HashSet<>();
    private boolean mRunning;
    private boolean mFailed;
    private boolean mDone;
    private int mRunningCount;

    public CWModuleManager(ExecutorService executor, List<CWModule> modules) {
        mExecutor = executor;
        mModules = new ArrayList<>(modules);
        for (CWModule m : mModules) {
            mIds.add(m.getId());
        }
        for (CWModule m : mModules) {
            setModuleState(m.getId(), ModuleState.UNKOWN);
            for (ModuleDependency d : m.getDependencies()) {
                if (!mIds.contains(d.getModuleId())) {
                    mLogger.warn("module {} depends on {}, which is not managed: ignored", m.getId(), d.getModuleId());
                }
            }
        }
    }

    /**
     * Starts the modules in the background; does nothing while a start is running.
     */
    public synchronized void start() {
        if (mRunning) {
            return;
        }
        mRunning = true;
        mFailed = false;
        mDone = false;
        for (CWModule m : mModules) {
            setModuleState(m.getId(), ModuleState.WAITING);
        }
        scheduleReady();
    }

    /**
     * @return true when the last start has ended, with all modules started or with a failure
     */
    public synchronized boolean isDone() {
        return mDone;
    }

    /**
     * @return the first module that is an instance of the class (also of a subclass), or null
     */
    public <T> T getModule(Class<T> clazz) {
        for (CWModule m : mModules) {
            if (clazz.isInstance(m)) {
                return clazz.cast(m);
            }
        }
        return null;
    }

    /**
     * Runs work of a module that need not finish before the start ends; failures are logged.
     */
    public void executeBackground(final String name, final Callable<Void> callable) {
        mExecutor.submit(() -> {
            try {
                callable.call();
            } catch (Exception e) {
                mLogger.warn("background job '{}' failed", name, e);
            }
        });
    }

    /**
     * Resets the modules, so that {@link #start()} starts them again.
     */
    public void reset() {
        List<CWModule> modules;
        synchronized (this) {
            modules = new ArrayList<>(mModules);
            mRunning = false;
            mDone = false;
            mFailed = false;
        }
        for (CWModule m : modules) {
            m.reset(this);
            setModuleState(m.getId(), ModuleState.UNKOWN);
        }
    }

    /**
     * Called once when a module failed, on the thread that created it.
     */
    protected void onModuleFailed(CWModule module, CriticalModuleException failure) {
    }

    /**
     * Called once when all modules are started.
     */
    protected void onModulesStarted() {
    }

    private synchronized void scheduleReady() {
        if (mFailed) {
            return;
        }
        List<CWModule> ready = new ArrayList<>();
        boolean allStarted = true;
        for (CWModule m : mModules) {
            ModuleState s = getModuleState(m.getId());
            if (s != ModuleState.STARTED) {
                allStarted = false;
            }
            if (s == ModuleState.WAITING && dependenciesStarted(m)) {
                ready.add(m);
            }
        }
        if (allStarted) {
            mDone = true;
            mRunning = false;
            notifyAll();
            onModulesStarted();
            return;
        }
        if (ready.isEmpty() && mRunningCount == 0) {
            // the rest waits for each other
            fail(null, new CriticalModuleException("cyclic module dependencies: " + getModuleStates()));
            return;
        }
        ready.sort(Comparator.comparingInt(CWModule::getPriority).reversed());
        for (final CWModule m : ready) {
            setModuleState(m.getId(), ModuleState.STARTING);
            mRunningCount++;
            mExecutor.submit(() -> create(m));
        }
    }

    private boolean dependenciesStarted(CWModule m) {
        for (ModuleDependency d : m.getDependencies()) {
            if (mIds.contains(d.getModuleId()) && getModuleState(d.getModuleId()) != ModuleState.STARTED) {
                return false;
            }
        }
        return true;
    }

    private void create(CWModule m) {
        mLogger.debug("creating module {}", m.getId());
        ModuleLifecycle result;
        try {
            result = m.onModuleCreate(this);
        } catch (RuntimeException | Error e) {
            result = ModuleLifecycle.failed(e);
        }
        synchronized (this) {
            mRunningCount--;
            if (result.isFailed()) {
                Throwable cause = result.getFailure();
                CriticalModuleException failure = cause instanceof CriticalModuleException
                        ? (CriticalModuleException) cause
                        : new CriticalModuleException("module " + m.getId() + " failed", cause);
                fail(m, failure);
                return;
            }
            setModuleState(m.getId(), ModuleState.STARTED);
            mLogger.debug("module {} started", m.getId());
            scheduleReady();
        }
    }

    private void fail(CWModule m, CriticalModuleException failure) {
        boolean first = !mFailed;
        mFailed = true;
        mDone = true;
        mRunning = false;
        if (m != null) {
            setModuleState(m.getId(), ModuleState.FAILED);
        }
        notifyAll();
        if (first) {
            mLogger.error("start of the modules stopped: module {} failed", m == null ? "-" : m.getId(), failure);
            onModuleFailed(m, failure);
        }
    }
}
