package de.brilaro.cewe.applib.core;

import android.content.Context;

/**
 * What the app's modules need of the application object.
 */
public interface IApplicationCewe {

    Context getApplicationContext();

    /**
     * @return milliseconds since the application started (or was last reset)
     */
    long getElapsedTime();
}
