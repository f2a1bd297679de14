/*
 * Opens the project workspace in the configured project folder, registers the project model
 * classes listed in a string-array resource, and loads or creates the shopping cart from a private
 * cart.xml. It then publishes both the workspace and a ServiceProjects built from workspace and
 * cart through the application's service container. The workspace is built only once per instance;
 * a later create only attaches the current resource factory to it. Any failure during the first
 * creation is wrapped in CriticalModuleException.
 */
package de.brilaro.cewe.cewefotowelt.modules;

import android.content.Context;
import android.provider.Settings;

import de.brilaro.cewe.app.CWModuleManager;
import de.brilaro.cewe.app.CriticalModuleException;
import de.brilaro.cewe.applib.core.modules.AbsCWMWorkspace;
import de.brilaro.cewe.applib.core.modules.CWMConfiguration;
import de.brilaro.cewe.applib.core.modules.CWMCustomization;
import de.brilaro.cewe.applib.core.modules.ICWMWorkspace;
import de.brilaro.cewe.project.CWWorkspace.PhotoworldProjectType;
import de.brilaro.cewe.applib.core.service.projects.ServiceProjects;
import de.brilaro.cewe.cewefotowelt.ApplicationCeweFotowelt;
import de.brilaro.cewe.cewefotowelt.R;
import de.brilaro.cewe.project.CWWorkspace;
import de.brilaro.cewe.resources.CWResourcesFactory;
import de.brilaro.cewe.resources.module.CWMResources;
import de.brilaro.core.app.ModuleDependency;
import de.brilaro.core.concurrent.Forked;
import de.brilaro.shoppingcart.Cart;

import java.io.File;

import org.slf4j.LoggerFactory;

import std.concurrent.Exec;
import std.concurrent.Executor;
import std.services.ServiceDSL;
import std.services.Services;

public class CWMWorkspace extends AbsCWMWorkspace implements ICWMWorkspace {

	private CWWorkspace mWorkspace;
	private Cart mCart;
	private ApplicationCeweFotowelt mApp;
	private ServiceProjects mServiceWorkspace;

	/**
	 * ID is the module ID inherited from the base class. The app supplies the content resolver,
	 * VFS pool, resources and service container used during creation.
	 */
	public CWMWorkspace(ApplicationCeweFotowelt app, ModuleDependency... deps) {
		super(ID, deps);
		mApp = app;
	}

	@Override
	protected void cwModuleCreate(CWModuleManager manager) throws CriticalModuleException {
		// This path is taken on every create after the first successful one, because mWorkspace is
		// private and never cleared here. It keeps the existing workspace and only hands it the
		// factory of the current resources module.
		if (mWorkspace != null) {
			CWResourcesFactory factory = manager.getModule(CWMResources.class).getFactory();
			mWorkspace.setCWResources(factory);
			LoggerFactory.getLogger(getClass()).info("will not create the workspace again");
			return;
		}

		try {
			final CWMCustomization cwmCustomization = manager.getModule(CWMCustomization.class);
			CWMResources cwmResources = manager.getModule(CWMResources.class);
			CWResourcesFactory factory = cwmResources.getFactory();
			CWMConfiguration cwmConfiguration = manager.getModule(CWMConfiguration.class);
			final File projectFolder = cwmConfiguration.getPhotoworldConfiguration().getProjectFolder();
			File file = new File(projectFolder, "import");
			// The ANDROID_ID secure setting is passed as the device id, and get() blocks until the
			// workspace has finished opening.
			String deviceId = Settings.Secure.getString(mApp.getContentResolver(), Settings.Secure.ANDROID_ID);
			mWorkspace = CWWorkspace.open(projectFolder, factory, mApp.getVFSPool(), deviceId).get();

			// Each entry must be a fully qualified class name; an unknown name makes Class.forName
			// throw, which ends up as a CriticalModuleException.
			String[] types = mApp.getResources().getStringArray(R.array.cwm_workspace_supported_project_types);
			Class[] kinds = new Class[types.length];
			for (int i = 0; i < types.length; i++) {
				kinds[i] = Class.forName(types[i]);
			}
			mWorkspace.addProjectModelKinds(kinds);

			file.mkdirs();
			// The workspace is published before the module declared below, which requires a
			// CWWorkspace from the container.
			Services.provide(mApp, mWorkspace).start();

			// The cart file lives in the private directory of the app-level CWMConfiguration, a
			// different class from the applib one used above, hence the full name.
			final File cartfile = new File(manager.getModule(de.brilaro.cewe.app.modules.CWMConfiguration.class).getConfigurationAbstraction().getPrivateDirectory(), "cart.xml");
			mCart = Cart.loadOrCreate(cartfile);

			// The anonymous DSL module declares a required CWWorkspace, a main-thread executor and
			// an exported ServiceProjects. The export lambda also stores its result in
			// mServiceWorkspace, so getServiceWorkspace returns null until the container has run
			// it.
			mApp.getServiceContainer().declare(new ServiceDSL.Module() {

				ServiceDSL.require<CWWorkspace> workspace;

				Executor is = Exec.inMain();

				ServiceDSL.export<ServiceProjects> service = () -> {
						mServiceWorkspace = new ServiceProjects(workspace.require(), mCart, mApp.getDir("tmpOnlineProjects", Context.MODE_PRIVATE));
						return mServiceWorkspace;
					};
			}).start();

			// warm up cache
			Forked.fork(() -> mWorkspace.getIndex());

		} catch (Exception e) {
			// Checked failures are wrapped as well, including an interrupted or failed open,
			// reflection errors and cart loading.
			throw new CriticalModuleException(e);
		}
	}

	@Override
	protected void cwModuleDestroy(CWModuleManager manager) {

	}

	@Override
	public Cart getCart() {
		return mCart;
	}

	@Override
	public ServiceProjects getServiceWorkspace() {
		return mServiceWorkspace;
	}

	@Override
	public void reset(CWModuleManager manager) {
		// Only logs beyond the base reset; mWorkspace and mCart stay set, so the next create takes
		// the early path.
		super.reset(manager);
		LoggerFactory.getLogger(getClass()).info("reseted CWMWorkspace");
	}

	@Override
	public CWWorkspace getWorkspace() {
		return mWorkspace;
	}

	@Override
	public CWWorkspace getProjectManagerByType(PhotoworldProjectType photoworldProjectType) {
		// The same single workspace is returned for every project type.
		return mWorkspace;
	}
}
