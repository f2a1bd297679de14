/*
 * Extends the shared resources module so that it also registers with Services once the parent's
 * creation has run. The registration is removed on reset and on destroy. The null check covers the
 * case where creation never ran.
 */
package de.brilaro.cewe.applib.core.modules;

import de.brilaro.cewe.app.CWModuleManager;
import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.resources.dlp.DLCManager;
import de.brilaro.core.app.ModuleDependency;
import de.brilaro.core.app.ModuleLifecycle;

import std.services.ServiceContainer;
import std.services.Services;

public class CWMResources extends de.brilaro.cewe.resources.module.CWMResources {
    private final AbsApplicationCewe mApp;
    private ServiceContainer.DeclaredModule mRef;

    public CWMResources(AbsApplicationCewe app, de.brilaro.cewe.resources.module.CWMResources.ResourceDatabase dbCallback, DLCManager dlcManager, ModuleDependency... dependencies) {
        super(dbCallback, dlcManager, dependencies);
        mApp = app;
    }

    @Override
    public ModuleLifecycle onModuleCreate(CWModuleManager mgr) {
        // The parent creates its resources before the module is provided, and its lifecycle result
        // is returned unchanged.
        ModuleLifecycle result=super.onModuleCreate(mgr);

        mRef=Services.provide(mApp,this);
        mRef.start();
        return result;
    }

    @Override
    public void reset(CWModuleManager mm) {
       super.reset(mm);
        if (mRef!=null) {
            mRef.remove();
        }
    }

    @Override
    public void onModuleDestroy(CWModuleManager mgr) {
        super.onModuleDestroy(mgr);
        if (mRef!=null) {
            mRef.remove();
        }
    }
}
