package de.brilaro.cewe.cewefotowelt;

import de.brilaro.cewe.applib.core.AppLibSpecifics;
import de.brilaro.core.app.Build;

/**
 * The {@link AppLibSpecifics} of this app, from its {@link BuildConfig} and {@link GlobalConfig}
 * (named in META-INF/services).
 */
public class AppLibSpecificsFotowelt implements AppLibSpecifics {

    @Override
    public String getBuildFlavor() {
        return BuildConfig.FLAVOR;
    }

    @Override
    public String getCEWEVersionName() {
        return GlobalConfig.getCEWE_VERSION_NAME();
    }

    @Override
    public String getProjectsFolder() {
        return BuildConfig.PROJECTS_FOLDER;
    }

    @Override
    public Build getBuild() {
        return GlobalConfig.BUILD;
    }
}
