/*
 * Builds the download manager that fetches fonts, clipart and designs, wiring it from modules
 * already loaded in the app. The client that identifies the app to the content server is built
 * from the service module's client data. The second overload builds that client first and then
 * delegates to the first, which takes a ready client.
 */
package de.brilaro.cewe.applib.core.dlc;

import de.brilaro.cewe.applib.core.modules.CWMConfiguration;
import de.brilaro.cewe.applib.core.modules.CWMFonts;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.cmp.CWVersion;
import de.brilaro.cewe.resources.CWResourcesFactory;
import de.brilaro.cewe.resources.dlp.DLCManager;
import de.brilaro.cewe.resources.dlp.DLCManagerImpl;
import de.brilaro.cewe.resources.module.CWMResources;
import de.brilaro.cewe.xtci.CWMXTCIService;
import de.brilaro.cewe.xtci.XTCIClientData;
import de.brilaro.ds.onlineassets.CWClient;

import java.io.File;

public class DLCManagerFactory {
    public static DLCManager createDLCManager(UIController uiController, CWClient client) {

        // The cache directory comes from the photo world configuration, while the fonts module and
        // the client are passed through unchanged.
        File cacheDir = uiController.getCEWE().getModule(CWMConfiguration.class).getPhotoworldConfiguration().getCacheDir();
        CWResourcesFactory resourcesFactory = uiController.getCEWE().getModule(CWMResources.class).getFactory();
        return new DLCManagerImpl(cacheDir, resourcesFactory, uiController.getCEWE().getModule(CWMFonts.class), client);

    }

    public static DLCManager createDLCManager(UIController uiController) {
        return createDLCManager(uiController, createCWClient(uiController));
    }

    public static CWClient createCWClient(UIController uiController) {
        final XTCIClientData clientData = uiController.getCEWE().getModule(CWMXTCIService.class).getConfigurationAbstraction().getXTCIClientData();
        final int clientId = clientData.getClientId();
        // Parses the client version string and keeps only its numeric part.
        final CWVersion.VersionNumber versionNumber = CWVersion.parse(clientData.getClientVersion()).getNumber();
        // encode the version as major * 1000000 + minor * 1000 + micro
        final int version = versionNumber.getMajor() * 1000000 + versionNumber.getMinor() * 1000 + versionNumber.getMicro();
        // Only the lowercased language code of the locale is sent, not the country.
        final String language = clientData.getLocale().getLanguage().toLowerCase();
        final int keyAccount = clientData.getKeyaccountId();
        CWClient c = new CWClient(clientId, version, language, keyAccount);

        // The server address from the configuration is set as the client's alternate API link.
        c.setAlternateAPILink(uiController.getCEWE().getModule(CWMConfiguration.class).getPhotoworldConfiguration().getDlpServer());

        return c;

    }
}
