package de.brilaro.cewe.applib.core;

import java.util.concurrent.Executors;

import de.brilaro.core.concurrent.ListeningExecutorService;
import de.brilaro.core.concurrent.MoreExecutors;
import de.brilaro.core.concurrent.NamedThreadFactory;

/**
 * Executors shared by the app's screens.
 */
public final class Globals {

    /** Background work a screen waits for (previews, generated projects), one job at a time. */
    public static final ListeningExecutorService UIExecutor = MoreExecutors.listeningDecorator(
            Executors.newSingleThreadExecutor(new NamedThreadFactory("ui-executor", Thread.NORM_PRIORITY)));

    /** Small background jobs (removing projects and the like), one job at a time. */
    public static final ListeningExecutorService MiscExecutor = MoreExecutors.listeningDecorator(
            Executors.newSingleThreadExecutor(new NamedThreadFactory("misc-executor", Thread.MIN_PRIORITY)));

    private Globals() {
    }
}
