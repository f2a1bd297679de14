package de.brilaro.cewe.applib.core;

import java.util.Iterator;
import java.util.ServiceLoader;

/**
 * Finds the {@link AppLibSpecifics} of the app: the app names its implementation in
 * {@code META-INF/services/de.brilaro.cewe.applib.core.AppLibSpecifics}.
 */
public final class AppLibSpecificsFactory {

    private static AppLibSpecifics sSpecifics;

    private AppLibSpecificsFactory() {
    }

    /**
     * @throws IllegalStateException if the app names no implementation
     */
    public static synchronized AppLibSpecifics getAppSpecifics() {
        if (sSpecifics == null) {
            Iterator<AppLibSpecifics> it = ServiceLoader.load(AppLibSpecifics.class, AppLibSpecifics.class.getClassLoader()).iterator();
            if (!it.hasNext()) {
                throw new IllegalStateException("no " + AppLibSpecifics.class.getName() + " is named by the app");
            }
            sSpecifics = it.next();
        }
        return sSpecifics;
    }
}
