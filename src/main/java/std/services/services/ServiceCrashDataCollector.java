/*
 * Stores diagnostic data for each crash on disk under a base folder, split into one subfolder per
 * CrashDataCategory. Each incident is a folder named by an integer id, and each DataCollector
 * writes into its own subfolder, named by its class, inside it. The constructor registers a
 * listener with the crash handler. On an uncaught crash, or on notifyCrash, the category folders
 * are ensured, an id one above the highest existing one is chosen, a folder is created under
 * Active and every registered collector runs. The query and maintenance methods find incidents by
 * id across categories and run under the same lock; destroy unhooks the listener.
 */
package std.services.services;

import de.brilaro.core.json.JSONObject;

import io.Files;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.annotation.Nullable;

import org.slf4j.LoggerFactory;

import std.Destroyable;
import std.Function;
import std.Lang;
import std.Procedure;

public class ServiceCrashDataCollector implements Destroyable {
    /**
     * Serialises all folder scanning and creation, so two threads crashing together cannot pick
     * the same id.
     */
    private final Object mLock = new Object();
    private final File mBase;
    private final File mActive;
    private final File mIgnored;
    private final File mSent;
    private final ServiceCrashHandler mHandler;
    private final ServiceCrashHandler.UncaughtCrashListener mListener;
    private final List<DataCollector> mDataCollector;

    public ServiceCrashDataCollector(File baseFolder, ServiceCrashHandler handler, DataCollector... collector) {
        mBase = baseFolder;
        mActive = new File(mBase, CrashDataCategory.Active.name());
        mIgnored = new File(mBase, CrashDataCategory.Ignored.name());
        mSent = new File(mBase, CrashDataCategory.Sent.name());
        mHandler = handler;
        // Kept in a field so destroy can hand the very same listener object to removeListener.
        mListener = this::collectCrash;
        mHandler.addListener(mListener);
        // Copy-on-write lets register and unregister run while collect is iterating, without a
        // ConcurrentModificationException; each pass sees a snapshot.
        mDataCollector = new CopyOnWriteArrayList<>();
        for (DataCollector c : collector) {
            register(c);
        }
    }

    /**
     * Id selection and collection share the lock; for example, with folders Active/0 and Sent/3
     * the next crash is stored in Active/4.
     */
    final void collectCrash(Thread t, Throwable e) {
        if (!ensureFolder()) {
            return;
        }

        synchronized (mLock) {
            int id = nextCrashId();
            // -1 means the base folder could not be listed.
            if (id == -1) {
                return;
            }

            collect(t, e, id);
        }
    }

    /**
     * Can be used externally, to ensure a crash logfile, if no uncaught exception occurred
     * @param t the thread, which may be NULL
     * @param e the throwable, which may be NULL
     */
    public void notifyCrash(Thread t, Throwable e){
        // Goes through the same listener as an uncaught crash, so a managed crash is stored the
        // same way; a null thread or throwable is passed on to the collectors unchanged.
        LoggerFactory.getLogger(getClass()).error("notify managed crash: {}",e);
        mListener.onUncaughtCrash(t,e);
    }

    public void register(DataCollector collector) {
        mDataCollector.add(collector);
    }

    public boolean unregister(DataCollector collector) {
        return mDataCollector.remove(collector);
    }

    /**
     * Numeric child folders of each requested category become incidents, and each subfolder
     * becomes a CrashData listing the files directly inside it; non-numeric names are logged and
     * skipped, and entries that cannot be listed are skipped. A category repeated in the arguments
     * is read again, and the order follows listFiles.
     */
    public List<CrashIncident> getCrashIncidents(CrashDataCategory... categories) {
        synchronized (mLock) {
            List<CrashIncident> result = new ArrayList<>();
            for (CrashDataCategory c : categories) {
                File folder = new File(mBase, c.name());
                File[] crashIncidentFolders = folder.listFiles();
                if (crashIncidentFolders != null) {
                    for (File incidentFolder : crashIncidentFolders) {
                        try {
                            int id = Integer.parseInt(incidentFolder.getName());
                            List<CrashData> crashIncidentData = new ArrayList<>();
                            File[] namespaces = incidentFolder.listFiles();
                            if (namespaces == null) {
                                continue;
                            }
                            for (File namespace : namespaces) {
                                List<File> crashData = new ArrayList<>();
                                File[] crashDataFiles = namespace.listFiles();
                                if (crashDataFiles == null) {
                                    continue;
                                }

                                for (File crashDataFile : crashDataFiles) {
                                    crashData.add(crashDataFile);
                                }

                                crashIncidentData.add(new CrashData(namespace.getName(), crashData));
                            }

                            result.add(new CrashIncident(id, c, crashIncidentData));

                        } catch (NumberFormatException e) {
                            Lang.println("cannot parse {}", incidentFolder);
                        }
                    }
                }
            }

            return result;
        }
    }

    public boolean attach(CrashIncident incident, DataCollector collector) {
        return attach(incident.getId(), collector);
    }

    /**
     * Runs one extra collector against an existing incident in any category; it receives the
     * current thread and a newly created exception, not the original crash. It returns false for
     * an unknown id, or when the collector or its context creation throws.
     */
    public boolean attach(int id, DataCollector collector) {
        synchronized (mLock) {
            File folder = getDir(id);
            if (folder == null) {
                return false;
            }
            CollectorContext context = null;
            try {
                context = new CollectorContext(Thread.currentThread(), new RuntimeException("dummy"), folder, collector);
                collector.collect(context);
                Lang.println("collection complete {}", context.mDir);
            } catch (Throwable error) {
                Lang.println("failed to collect data from {}: ", collector);
                error.printStackTrace();
                return false;
            }
            return true;
        }
    }

    /**
     * Finds the incident in any category; an AccessDeniedException from Files.delete is reported
     * as false.
     */
    public boolean deleteCrash(int id) {
        synchronized (mLock) {
            File file = getDir(id);
            if (file == null) {
                return false;
            }

            try {
                Files.delete(file);
            } catch (Files.AccessDeniedException e) {
                return false;
            }
            return true;
        }

    }


    /**
     * A null category visits all categories in enum order, and every entry is passed to op,
     * numeric or not. A false result ends the whole walk, and a missing folder is skipped, but an
     * existing folder that cannot be listed ends it too. Interruption is checked before each entry
     * and leaves the thread's interrupt flag set.
     */
    public void iterateCrashes(@Nullable CrashDataCategory category, Function<Boolean,File> op) throws InterruptedException {
        CrashDataCategory[] arr;
        if (category == null) {
            arr = CrashDataCategory.values();
        } else {
            arr = new CrashDataCategory[] {category};
        }

        synchronized (mLock) {
            for (CrashDataCategory c : arr) {
                File dir = new File(mBase, c.name());
                if (!dir.exists()) {
                    continue;
                }
                File[] childs = dir.listFiles();
                if (childs == null) {
                    return;
                }

                for (File file : childs) {
                    if (Thread.currentThread().isInterrupted()) {
                        throw new InterruptedException();
                    }
                    if (!op.apply(file)) {
                        return;
                    }
                }
            }
        }

    }

    /**
     * Moves the folder to base/category/id under the same id; it returns false for an unknown id
     * or when renameTo fails, for example across file systems or onto an existing folder.
     */
    public boolean changeCategory(int id, CrashDataCategory c) {
        synchronized (mLock) {
            File file = getDir(id);
            if (file == null) {
                return false;
            }
            File dest = new File(mBase, c.name() + "/" + id);
            boolean success = file.renameTo(dest);
            if (!success) {
                Lang.println("not able to move dir {} -> {}", file, dest);
            }
            return success;
        }

    }

    /**
     * Checks exists rather than the result of mkdirs, because mkdirs also returns false when the
     * folder is already there; it gives up at the first folder that is still missing.
     */
    private boolean ensureFolder() {
        if (!mActive.exists()) {
            mActive.mkdirs();
        }

        if (!mActive.exists()) {
            Lang.println("folder not accessible {}", mActive);
            return false;
        }

        if (!mIgnored.exists()) {
            mIgnored.mkdirs();
        }

        if (!mIgnored.exists()) {
            Lang.println("folder not accessible {}", mIgnored);
            return false;
        }

        if (!mSent.exists()) {
            mSent.mkdirs();
        }

        if (!mSent.exists()) {
            Lang.println("folder not accessible {}", mSent);
            return false;
        }

        return true;
    }


    /**
     * Searches every child of the base folder, not only the three categories, and returns the
     * first numeric entry equal to id, or null when there is none or the base folder cannot be
     * listed.
     */
    private File getDir(int id) {
        File[] arr = mBase.listFiles();
        if (arr == null) {
            Lang.println("folder not accessible {}", mBase);
            return null;
        }
        for (File cat : arr) {
            File[] crashes = cat.listFiles();
            if (crashes == null) {
                Lang.println("folder not accessible {}", cat);
                continue;
            }

            for (File f : crashes) {

                try {
                    int curId = Integer.parseInt(f.getName());
                    if (curId == id) {
                        return f;
                    }

                } catch (NumberFormatException e) {
                    Lang.println("cannot parse {}", f);
                }
            }
        }

        return null;
    }

    /**
     * Takes the maximum over numeric names in all categories, so moved incidents still block their
     * ids; with none the result is -1 + 1 = 0. A folder named 2147483647 makes the sum overflow to
     * Integer.MIN_VALUE, and deleting the highest incident lets its id be reused.
     */
    private int nextCrashId() {
        File[] arr = mBase.listFiles();
        if (arr == null) {
            Lang.println("folder not accessible {}", mBase);
            return -1;
        }

        File maxId = null;
        int maxIdNumber = -1;
        for (File cat : arr) {
            File[] crashes = cat.listFiles();
            if (crashes == null) {
                Lang.println("folder not accessible {}", cat);
                continue;
            }

            for (File f : crashes) {
                String name = f.getName();
                try {
                    int value = Integer.parseInt(name);
                    if (maxId == null || value > maxIdNumber) {
                        maxId = f;
                        maxIdNumber = value;
                    }
                } catch (NumberFormatException e) {
                    Lang.println("cannot parse {}", name);
                }
            }
        }

        return maxIdNumber + 1;
    }

    private void collect(Thread t, Throwable e, int id) {
        synchronized (mLock) {
            // The lock is re-entrant, so taking it again inside collectCrash is harmless; mkdirs
            // returns false when the folder already exists, which abandons the collection instead
            // of mixing in new data.
            File dest = new File(mActive, Integer.toString(id));
            boolean created = dest.mkdirs();
            if (!created) {
                Lang.println("failed to create {}", dest);
                return;
            }

            Lang.println("collecting into {}", dest);
            // Each collector runs in its own try, so one that throws is logged and the rest still
            // run.
            for (DataCollector c : mDataCollector) {
                try {
                    CollectorContext context = new CollectorContext(t, e, dest, c);
                    c.collect(context);
                    Lang.println("collection complete {}", context.mDir);
                } catch (Throwable error) {
                    Lang.println("failed to collect data from {}: ", c);
                    error.printStackTrace();
                }
            }

        }

    }

    @Override
    public void destroy() {
        // Only stops new crashes from being recorded; stored incidents stay on disk and the other
        // methods keep working.
        mHandler.removeListener(mListener);
    }

    /**
     * One subfolder of an incident; when this class writes it, the namespace is the collector's
     * class name.
     */
    public static class CrashData {
        private final String mNamespace;
        private final List<File> mData;

        CrashData(String namespace, List<File> data) {
            mNamespace = namespace;
            mData = data;
        }

        public List<File> getData() {
            return mData;
        }

        public String getNamespace() {
            return mNamespace;
        }

        @Override
        public String toString() {
            return "CrashData{" +
                    " mNamespace='" + mNamespace + '\'' +
                    ", mData=" + mData + "}";
        }
    }

    public static class CrashIncident {
        private final CrashDataCategory mCategory;
        private final int mId;
        private final List<CrashData> mCrashData;

        public CrashIncident(int id, CrashDataCategory category, List<CrashData> crashData) {
            mCategory = category;
            mId = id;
            mCrashData = crashData;
        }

        public CrashDataCategory getCategory() {
            return mCategory;
        }

        public List<CrashData> getCrashData() {
            return mCrashData;
        }

        public int getId() {
            return mId;
        }

        @Override
        public String toString() {
            return "CrashIncident{" +
                    "mCategory=" + mCategory +
                    ", mId=" + mId +
                    ", mCrashData=" + mCrashData + "}";
        }
    }


    public interface DataCollector {
        void collect(CollectorContext c);
    }

    /**
     * Each collector's output goes to incident/collector class name, created in the constructor,
     * which throws if it is not a directory; two collectors of the same class share that folder.
     */
    public static class CollectorContext {
        private final File mDir;
        private final Throwable mThrowable;
        private final Thread mThread;

        private CollectorContext(Thread t, Throwable e, File incidentFolder, DataCollector collector) {
            mDir = new File(incidentFolder, collector.getClass().getName());
            mThread = t;
            mThrowable = e;
            mDir.mkdirs();
            if (!mDir.isDirectory()) {
                throw new RuntimeException("not able to create subdir " + mDir);
            }
        }

        public Thread getThread() {
            return mThread;
        }

        public Throwable getThrowable() {
            return mThrowable;
        }

        /**
         * Overwrites any file with the same name; failures are only logged, so the collector never
         * learns that the write failed.
         */
        public void write(String name, JSONObject json) {
            try {
                FileOutputStream fout = new FileOutputStream(new File(mDir, name));
                try {
                    json.write(fout);
                } finally {
                    fout.close();
                }
            } catch (Throwable error) {
                Lang.println("failed to write json");
                error.printStackTrace();
            }
        }

        /**
         * The stream is closed even when op throws, and op's exceptions are swallowed and logged
         * like write errors.
         */
        public void write(String name, Procedure<OutputStream> op) {
            try {
                FileOutputStream fout = new FileOutputStream(new File(mDir, name));
                try {
                    op.apply(fout);
                } finally {
                    fout.close();
                }
            } catch (Throwable error) {
                Lang.println("failed to write json");
                error.printStackTrace();
            }
        }

        /**
         * With move set, a rename is tried first; if that fails, the file is copied in 1024-byte
         * chunks and the source is deleted afterwards. Without move, the file is only copied, and
         * on error a partly written destination may remain.
         */
        public void importFile(String name, File file, boolean move) {
            File destFile = new File(mDir, name);
            if (move) {
                if (file.renameTo(destFile)) {
                    Lang.println("importFile success {}->{}", file, destFile);
                    return;
                }
            }


            try {
                FileInputStream fin = new FileInputStream(file);
                try {
                    FileOutputStream fout = new FileOutputStream(destFile);
                    try {
                        byte[] buf = new byte[1024];
                        int l;
                        while (-1 != (l = fin.read(buf))) {
                            fout.write(buf, 0, l);
                        }
                    } finally {
                        fout.close();
                    }

                } finally {
                    fin.close();
                }
                // the source is only removed after a successful copy
                if (move) {
                    file.delete();
                }

            } catch (Throwable error) {
                Lang.println("failed to write json");
                error.printStackTrace();
            }
        }
    }


    /**
     * The constant names are also the folder names on disk, so renaming a constant hides the
     * incidents already stored under the old name.
     */
    public enum CrashDataCategory {
        Active, Ignored, Sent;
    }
}
