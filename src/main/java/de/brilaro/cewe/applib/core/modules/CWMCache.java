package de.brilaro.cewe.applib.core.modules;

import de.brilaro.cewe.app.CWModule;
import de.brilaro.cewe.app.CWModuleManager;
import de.brilaro.cewe.app.CriticalModuleException;
import de.brilaro.core.app.ModuleDependency;

import java.io.File;

/**
 * The module of the app's cache: makes sure the cache folder exists and empties it on request.
 */
public class CWMCache extends CWModule {

    public static final String ID = CWMCache.class.getName();

    private final ServiceCacheObserver mObserver;

    public CWMCache(ServiceCacheObserver observer, ModuleDependency... dependencies) {
        super(ID, dependencies);
        mObserver = observer;
    }

    @Override
    protected void cwModuleCreate(CWModuleManager mgr) throws CriticalModuleException {
        File dir = mObserver.getCacheDir();
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new CriticalModuleException("cannot create the cache folder " + dir);
        }
    }

    @Override
    protected void cwModuleDestroy(CWModuleManager mgr) {
    }

    /**
     * Empties the cache folder (see {@link ServiceCacheObserver#clear()}).
     */
    public void clearCache() {
        mObserver.clear();
    }
}
