package de.brilaro.cewe.applib.core.ui.task.developercfg;

import android.os.Build;
import android.os.StatFs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.cewe.applib.core.modules.CWCCustomization;
import de.brilaro.cewe.applib.core.modules.CWMAnalytics;
import de.brilaro.cewe.applib.core.modules.CWMCustomization;
import de.brilaro.cewe.applib.core.modules.CWMCart;
import de.brilaro.cewe.applib.core.modules.CWMConfiguration;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.project.CWWorkspace;
import de.brilaro.core.concurrent.GCD;
import de.brilaro.core.concurrent.ListenableFuture;
import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.DataSource;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.ds.DSQuery;

/**
 * The developer console's tools: environment and services information, the cart, the projects folder (backup,
 * restore, delete, zip for a crash report) and the attribution fingerprint.
 */
public class ManagementTools {
    private static final Logger LOG = LoggerFactory.getLogger(ManagementTools.class);
    static final String BACKUP_SUFFIX = "_backup.zip";

    private final UIController<?> mController;

    public ManagementTools(UIController<?> controller) {
        mController = controller;
    }

    private File projectFolder() {
        return mController.getCEWE().getModule(CWMConfiguration.class).getPhotoworldConfiguration().getProjectFolder();
    }

    private File backupFile() {
        File f = projectFolder();
        return new File(f.getParentFile(), f.getName() + BACKUP_SUFFIX);
    }

    private void show(String title, String text) {
        LOG.info("{}: {}", title, text);
        main.run(() -> Dlg.showMessage(mController.getContext(), title, text));
    }

    /**
     * Empties the cart.
     */
    public ListenableFuture<Void> removeAllCart() {
        return GCD.submit("remove cart", () -> {
            mController.getCEWE().getModule(CWMCart.class).clear();
            return null;
        });
    }

    /**
     * Shows the build, the device, the screen and the free space.
     */
    public void checkEnvironment() {
        StatFs fs = new StatFs(mController.getContext().getFilesDir().getPath());
        String text = "App: " + mController.getApplication().getCEWEVersionName()
                + "\nAndroid: " + Build.VERSION.RELEASE + " (" + Build.VERSION.SDK_INT + ")"
                + "\nDevice: " + Build.MANUFACTURER + " " + Build.MODEL
                + "\nScreen: " + UIProperties.GetDebugScreenSize()
                + "\nFree: " + fs.getAvailableBytes() / (1024 * 1024) + " MB"
                + "\nProjects: " + projectFolder();
        show("Environment", text);
    }

    /**
     * Shows the photo and resource sources the app knows.
     */
    public void checkServices() {
        StringBuilder b = new StringBuilder();
        for (DataSource ds : mController.getGlobalVFSPool().getDataSources()) {
            b.append(ds.getId()).append('\n');
        }
        show("Services", b.length() == 0 ? "no sources" : b.toString());
    }

    /**
     * Shows the campaign reference the app was started with.
     */
    public void showCampaignInfo() {
        CWCCustomization c = mController.getCEWE().getModule(CWMCustomization.class).getConfiguration();
        show("Campaign", "CREF: " + c.getCREF() + "\ntype: " + c.getCREFType());
    }

    /**
     * Asks the attribution service to forget this device (only where the app is configured for it).
     */
    public boolean removeAdjustFingerPrint() {
        return CWMAnalytics.removeAdjustFingerPrint(mController.getContext());
    }

    /**
     * Zips the projects folder next to it.
     */
    public ListenableFuture<File> backupMyCeweProjects() {
        return GCD.submit("backup projects", () -> {
            File zip = backupFile();
            zip(projectFolder(), zip);
            show("Backup", "projects saved to " + zip);
            return zip;
        });
    }

    /**
     * Unpacks the backup into the projects folder and rereads the workspace.
     */
    public ListenableFuture<File> restoreMyCeweProjects() {
        return GCD.submit("restore projects", () -> {
            File zip = backupFile();
            if (!zip.isFile()) {
                show("Restore", "there is no backup " + zip);
                return null;
            }
            unzip(zip, projectFolder());
            mController.getWorkspace().clearIndexCache();
            show("Restore", "projects restored from " + zip);
            return zip;
        });
    }

    /**
     * Removes every project of the workspace.
     *
     * @return the future of the count of removed projects
     */
    public ListenableFuture<Integer> deleteAllCeweProjects() {
        return GCD.submit("delete projects", () -> {
            CWWorkspace ws = mController.getWorkspace();
            int n = 0;
            for (String id : projectIds(ws)) {
                if (ws.remove(id).isOk()) {
                    n++;
                }
            }
            return n;
        });
    }

    static List<String> projectIds(CWWorkspace ws) throws Exception {
        Result<DataSource, DSErr> index = ws.getIndex();
        if (index.hasErr()) {
            throw index.getErr().asException();
        }
        Result<List<DTO>, DSErr> r = DS.list(index.get(), DSQuery.Query.create(DSQuery.ProjectionBuilder.all(),
                DSQuery.FilterBuilder.none(), DSQuery.SortingBuilder.none()));
        if (r.hasErr()) {
            throw r.getErr().asException();
        }
        List<String> ids = new ArrayList<>();
        for (DTO dto : r.get()) {
            ids.add(dto.get(DTId.class).get().getLastSegment());
        }
        return ids;
    }

    /**
     * Zips the projects folder as the crash report collects it (the older zip is kept as the second one).
     */
    public ListenableFuture<File> prepareProjectDirsZipForCrashReport() {
        return GCD.submit("zip projects", () -> {
            File folder = projectFolder();
            File first = new File(folder.getParentFile(), "cewe_crash_log_projects0.zip");
            File second = new File(folder.getParentFile(), "cewe_crash_log_projects1.zip");
            if (first.exists()) {
                second.delete();
                first.renameTo(second);
            }
            zip(folder, first);
            show("Projects", "zipped for the crash report: " + first);
            return first;
        });
    }

    static void zip(File folder, File zip) throws IOException {
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            add(out, folder, "");
        }
    }

    private static void add(ZipOutputStream out, File f, String path) throws IOException {
        File[] children = f.listFiles();
        if (children == null) {
            return;
        }
        for (File c : children) {
            String name = path + c.getName();
            if (c.isDirectory()) {
                add(out, c, name + "/");
            } else {
                out.putNextEntry(new ZipEntry(name));
                try (InputStream in = new FileInputStream(c)) {
                    copy(in, out);
                }
                out.closeEntry();
            }
        }
    }

    static void unzip(File zip, File folder) throws IOException {
        String root = folder.getCanonicalPath() + File.separator;
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            for (ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry()) {
                File f = new File(folder, e.getName());
                if (!f.getCanonicalPath().startsWith(root)) {
                    throw new IOException("entry outside the folder: " + e.getName());
                }
                if (e.isDirectory()) {
                    f.mkdirs();
                    continue;
                }
                f.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(f)) {
                    copy(in, out);
                }
            }
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[64 * 1024];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
    }
}
