/*
 * Sets up fonts for two graphics backends, Skia and Android, when the module is created, and
 * installs the global SVG asset resolver. As the DLC manager's font bindings it adds each later
 * font to both backends. The Services registration is declared in the constructor but started only
 * after font setup succeeds. A setup failure is raised as CriticalModuleException, so the
 * registration is never started.
 */
package de.brilaro.cewe.applib.core.modules;

import android.app.Application;

import com.brilaro.wdg.skia.SkiaGraphics;

import de.brilaro.cewe.app.CWModule;
import de.brilaro.cewe.app.CWModuleManager;
import de.brilaro.cewe.app.CriticalModuleException;
import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.CWSVGAssetResolver;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.renderelements.RE_Svg;
import de.brilaro.cewe.resources.CWFonts;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.resources.dlp.DLCManagerImpl;
import de.brilaro.cewe.resources.provider.fontsprovider.FontsProvider;
import de.brilaro.core.app.ModuleDependency;
import de.brilaro.wdg.android.AndroidGraphics;

import org.slf4j.LoggerFactory;

import std.services.ServiceContainer;
import std.services.Services;

/**
 * Initializes and installs fonts on application start.
 */
@Deprecated
public class CWMFonts extends CWModule implements DLCManagerImpl.FontManagerBindings {

    public static final String ID = CWMFonts.class.getCanonicalName();

    private Application                   mApp;
    private ServiceContainer.DeclaredModule mModule;

    /**
     * The cast requires app to be an AbsApplicationCewe; the registration stays inactive until
     * mModule.start() in cwModuleCreate.
     */
    public CWMFonts(Application app,ModuleDependency... dependencies) {
        super(ID, dependencies);
        mApp=app;
        mModule= Services.provide((AbsApplicationCewe) mApp,this);
    }

    @Override
    protected void cwModuleCreate(CWModuleManager mgr) throws CriticalModuleException {
        LoggerFactory.getLogger(getClass()).debug("heyho vor setupfonts");
        // Any failure is wrapped in CriticalModuleException, so the resolver below is not
        // installed and the registration is not started.
        try {
            CWFonts.setupFonts(mgr.getModule(de.brilaro.cewe.resources.module.CWMResources.class).getFactory(), SkiaGraphics.getInstance(),
                    AndroidGraphics.getInstance());
        }catch (Exception e){
            LoggerFactory.getLogger(getClass()).debug("super exception setupfonts",e);
            throw new CriticalModuleException(e);
        }
        LoggerFactory.getLogger(getClass()).debug("nach setupfonts");

        // Static field, so this resolver applies to every RE_Svg; it is built from the
        // application's assets.
        RE_Svg.sInjectedResolver = new CWSVGAssetResolver(mApp.getAssets());

        mModule.start();
    }

    @Override
    protected void cwModuleDestroy(CWModuleManager mgr) {
        // Clearing the field makes a second destroy call a no-op.
        if (mModule!=null) {
            mModule.remove();
            mModule=null;
        }
    }

    @Override
    public void reset(CWModuleManager mm) {
       super.reset(mm);
        // Unlike destroy, reset only stops the registration and does not remove it.
        mModule.stop();
    }

    /**
     * Each font goes to both backends so that rendering through either one finds it.
     */
    @Override
    public void addFont(FontsProvider.FontDefinition fontDefinition, CWResources resources) {
        CWFonts.addFont(fontDefinition, resources, SkiaGraphics.getInstance());
        CWFonts.addFont(fontDefinition, resources, AndroidGraphics.getInstance());
    }
}
