package de.brilaro.cewe.applib.core;

import de.brilaro.core.app.Build;

/**
 * The facts of one app built on the app library (its flavor, version, build, folder name), found by
 * {@link AppLibSpecificsFactory}.
 */
public interface AppLibSpecifics {

    String getBuildFlavor();

    String getCEWEVersionName();

    /**
     * @return the name of the folder the app exports its projects to on the external storage
     */
    String getProjectsFolder();

    Build getBuild();
}
