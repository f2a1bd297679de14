/*
 * A module that depends on the configuration module and owns the active XTCIService. On module
 * creation, and again on invalidateConfiguration, init builds the configuration abstraction over
 * the configuration module's typed map. It then reads server and client data and creates a new
 * XTCIService over a fresh XTCIImpl and the cache made in the constructor. It also attaches debug
 * log callbacks when debug is set, then submits a background task that preloads the ordering
 * details. setDebug only takes effect on the next init.
 */
package de.brilaro.cewe.xtci;

import de.brilaro.cewe.app.CWModule;
import de.brilaro.cewe.app.CWModuleManager;
import de.brilaro.cewe.app.modules.CWMConfiguration;
import de.brilaro.cewe.xtci.internal.ReloadableResourcesCache;
import de.brilaro.cewe.xtci.internal.XTCIImpl;
import de.brilaro.core.app.ModuleDependency;
import de.brilaro.core.concurrent.GCD;

import java.io.File;
import java.util.concurrent.Callable;

import org.slf4j.LoggerFactory;

public class CWMXTCIService extends CWModule
{
   public final static String         ID            = "de.brilaro.cewe.xtci.CWMXTCIService";
   /**
    * the currently active instance
    */
   private                 XTCIService xtci;
   /**
    * the original configuration accessor
    */
   private CWCXTCIService configuration;
   /**
    * Read only inside init.
    */
   private boolean        debug;

   public CWMXTCIService(File reloadableCacheDirectory, ModuleDependency... otherDeps)
   {
      super(ID, ModuleDependency.mergeVar(otherDeps, new ModuleDependency(CWMConfiguration.ID)));
      // The cache is created once here and is kept across every re-init, so all XTCIService
      // instances from this module share it.
      cache = new ReloadableResourcesCache(reloadableCacheDirectory);

   }

   public ReloadableResourcesCache getReloadableResourceCache()
   {
      return cache;
   }

   private ReloadableResourcesCache cache;

   @Override
   protected void cwModuleCreate(CWModuleManager mgr)
   {
      init(mgr);
   }

   private void init(CWModuleManager mgr)
   {
      CWMConfiguration config = mgr.getModule(CWMConfiguration.class);
      configuration = new CWCXTCIService(config.getConfiguration());
      XTCIServerData serverData = configuration.getXTCIServerData();
      XTCIClientData clientData = configuration.getXTCIClientData();
      xtci = new XTCIService(new XTCIImpl(), serverData, clientData, getReloadableResourceCache());
      if(debug)
      {
         xtci.getBackingXTCI().setRequestCallback(new XTCIImpl.DEBUG_Log());
         xtci.getBackingXTCI().setResponseCallback(new XTCIImpl.DEBUG_Log());
      }

      // The task reads the xtci field when it runs, not when it is submitted. If init runs again
      // first, the newer instance is preloaded. Failures are logged and never propagate.
      GCD.submit("preload ordering details", new Callable<Void>()
      {
         @Override
         public Void call() throws Exception
         {
            try
            {
               xtci.getOrderingDetails();
            }
            catch(Exception e)
            {
               LoggerFactory.getLogger(getClass()).warn("not able to preload orderingdetails", e);
            }
            return null;
         }
      });
   }

   @Override
   protected void cwModuleDestroy(CWModuleManager mgr)
   {

   }

   public void setDebug(boolean b)
   {
      debug = b;
   }



   public CWCXTCIService getConfigurationAbstraction()
   {
      return configuration;
   }

   public void invalidateConfiguration(CWModuleManager moduleManager)
   {
      init(moduleManager);
   }


   public XTCIService getXTCI()
   {
      return xtci;
   }

   /**
    * create a new instance of the xtci service sharing the current session info
    */
   public XTCIService createXTCI()
   {
      // Shares the backing implementation, server data, client data, session info and cache of the
      // current instance. init must have run first, because xtci is dereferenced here.
      return new XTCIService(xtci.getBackingXTCI(),xtci.getServerData(),xtci.getClientData(),xtci.getSessionInfo(),getReloadableResourceCache());

   }
}
