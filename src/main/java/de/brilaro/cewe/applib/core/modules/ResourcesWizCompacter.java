package de.brilaro.cewe.applib.core.modules;

import com.brilaro.wiz.connector.datasource.WIZDataSource;

import de.brilaro.cewe.applib.core.ui.UIController;

import java.io.IOException;

import org.slf4j.LoggerFactory;

import std.services.Services;

/**
 * Decides whether the resource store (a wiz repository) wants compacting at the app's start, and tells the start
 * that this step is over.
 */
public final class ResourcesWizCompacter {

    /**
     * Provided into the activity's container once the resource store is compacted or needs no compacting; the start
     * of the first real screen waits for it.
     */
    public static final class ResourcesWizCompactingDone {
    }

    private ResourcesWizCompacter() {
    }

    /**
     * @return true when at least as much pack data of the store is unreachable as reachable (the store's
     * fragmentation score is 1), false otherwise or when the store cannot be read
     */
    public static boolean isCompactingNeeded(WIZDataSource resources) {
        if (resources == null) {
            return false;
        }
        try {
            return resources.getWiz().getFragmentation().getScore() >= 1f;
        } catch (IOException e) {
            LoggerFactory.getLogger(ResourcesWizCompacter.class).warn("cannot read the fragmentation of the resources", e);
            return false;
        }
    }

    /**
     * Provides {@link ResourcesWizCompactingDone} into the container of the controller's activity.
     */
    public static void signalCompletion(UIController<?> c) {
        Services.provide(c, new ResourcesWizCompactingDone()).start();
    }
}
