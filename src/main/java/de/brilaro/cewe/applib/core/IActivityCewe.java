package de.brilaro.cewe.applib.core;

import de.brilaro.cewe.app.CWModuleManager;

/**
 * An activity of the app that reaches the app's module manager.
 */
public interface IActivityCewe {

    /**
     * @return the module manager of the app, or null before the app started its modules
     */
    CWModuleManager getCEWE();
}
