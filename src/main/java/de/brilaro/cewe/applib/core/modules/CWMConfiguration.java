package de.brilaro.cewe.applib.core.modules;

import android.content.Context;

import de.brilaro.cewe.app.CWModuleManager;
import de.brilaro.cewe.app.CriticalModuleException;
import de.brilaro.core.app.ModuleDependency;

import java.io.File;

import std.services.ServiceContainer;
import std.services.ServiceContainerHolder;
import std.services.Services;

/**
 * The app's configuration module: the configuration file of {@link de.brilaro.cewe.app.modules.CWMConfiguration},
 * exported into the application's service container once created (the activity waits for it there).
 */
public class CWMConfiguration extends de.brilaro.cewe.app.modules.CWMConfiguration {

    private final Context mContext;
    private ServiceContainer.DeclaredModule mService;

    public CWMConfiguration(Context context, File file, ModuleDependency... dependencies) {
        super(file, dependencies);
        mContext = context;
    }

    @Override
    protected void cwModuleCreate(CWModuleManager mgr) throws CriticalModuleException {
        super.cwModuleCreate(mgr);
        Context app = mContext.getApplicationContext();
        if (mService == null && app instanceof ServiceContainerHolder) {
            mService = Services.provide((ServiceContainerHolder) app, this);
            mService.start();
        }
    }

    @Override
    protected void cwModuleDestroy(CWModuleManager mgr) {
        super.cwModuleDestroy(mgr);
        if (mService != null) {
            mService.remove();
            mService = null;
        }
    }
}
