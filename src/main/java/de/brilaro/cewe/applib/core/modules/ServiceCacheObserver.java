package de.brilaro.cewe.applib.core.modules;

import android.app.Application;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Watches over the app's cache folder: {@link #clear()} empties it and tells the listeners, so that holders of
 * in-memory copies of cached data drop them too.
 */
public class ServiceCacheObserver {

    private final Logger mLogger = LoggerFactory.getLogger(getClass());
    private final Application mApplication;
    private final List<Runnable> mListeners = new CopyOnWriteArrayList<>();

    public ServiceCacheObserver(Application application) {
        mApplication = application;
    }

    /**
     * @return the app's cache folder
     */
    public File getCacheDir() {
        return mApplication.getCacheDir();
    }

    /**
     * @param listener run after each {@link #clear()}
     */
    public void addListener(Runnable listener) {
        mListeners.add(listener);
    }

    /**
     * Deletes the content of the cache folder and tells the listeners.
     *
     * @return the number of files that could not be deleted
     */
    public int clear() {
        int failed = deleteContent(getCacheDir());
        if (failed > 0) {
            mLogger.warn("{} files in the cache could not be deleted", failed);
        }
        for (Runnable l : mListeners) {
            l.run();
        }
        return failed;
    }

    private static int deleteContent(File dir) {
        int failed = 0;
        File[] files = dir == null ? null : dir.listFiles();
        if (files == null) {
            return 0;
        }
        for (File f : files) {
            if (f.isDirectory()) {
                failed += deleteContent(f);
            }
            if (!f.delete()) {
                failed++;
            }
        }
        return failed;
    }
}
