package de.brilaro.cewe.applib.core.ui;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.brilaro.wdg.IGraphics;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import de.brilaro.android.core.app2.service.ServiceActivityEvents;
import de.brilaro.android.core.app2.service.ServicePermissions;
import de.brilaro.android.core.ui.lifecycle.AbsUserInterfaceState;
import de.brilaro.android.sourcemanager.ContextProvider;
import de.brilaro.android.core.ui.lifecycle.StandardActionbarConfigurator;
import de.brilaro.android.core.ui.lifecycle.UIStates;
import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.CFWModuleManager;
import de.brilaro.cewe.app.CriticalModuleException;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.xml.serializer.reflection.XMLHelper;
import de.brilaro.xml.serializer.reflection.XMLUnmarshaller;
import de.brilaro.cewe.applib.core.modules.AbsCWMWorkspace;
import de.brilaro.cewe.applib.core.ui.views.future.DefaultFutureManager;
import de.brilaro.cewe.applib.core.ui.task.ProjectSpecifics;
import de.brilaro.cewe.applib.core.ui.task.pricelist_new.PriceListCategories;
import de.brilaro.cewe.applib.core.ui.views.ViewSideMenuModern;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.project.CWWorkspace;
import de.brilaro.core.concurrent.FutureManager;
import de.brilaro.core.concurrent.GCD;
import de.brilaro.core.concurrent.ListenableFuture;
import de.brilaro.core.concurrent.ListeningExecutorService;
import de.brilaro.core.concurrent.MoreExecutors;
import de.brilaro.core.concurrent.NamedThreadFactory;
import de.brilaro.wdg.android.AndroidGraphics;
import std.Result;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.DataSourcePool;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.ds.DSQuery;

/**
 * The app library's screen controller, on the framework's {@link de.brilaro.android.core.ui.lifecycle.UIController}.
 * The app's controller says which screen is the start screen and how the app restarts.
 */
public abstract class UIController<A extends AppCompatActivity> extends de.brilaro.android.core.ui.lifecycle.UIController<A> implements ContextProvider, CFWModuleManager.CWStartupFailService {

    /** Values kept for the screens while the app runs, by screen class and key. */
    private static final Map<String, Object> sTransient = new ConcurrentHashMap<>();
    /** Saves and loads run one after another, in the order they were asked for. */
    private static final ListeningExecutorService sDataQueue = MoreExecutors.listeningDecorator(
            Executors.newSingleThreadExecutor(new NamedThreadFactory("ui-data", Thread.NORM_PRIORITY)));

    private final AuthCache  mAuthCache = new AuthCache();
    private volatile MPSAssistentConfiguration mAssistentConfiguration;
    private final Map<Id, Object> mLoadingProgress = new ConcurrentHashMap<>();
    private volatile boolean mSetupCeweDone;
    private volatile boolean mVideoEnabled = true;

    /** The controller made last: the app's one activity's, found from the application's context. */
    private static volatile java.lang.ref.WeakReference<UIController<?>> sLast = new java.lang.ref.WeakReference<>(null);

    public UIController(ServiceActivityEvents<A> events, FutureManager futureManager, ServicePermissions<A> permissions) {
        super(events, futureManager, permissions);
        sLast = new java.lang.ref.WeakReference<>(this);
    }

    /**
     * @return the app's controller of the activity behind the context (also through wrapping contexts); for the
     * application's context the controller of the app's activity; else null
     */
    public static UIController<?> getInstance(Context context) {
        Context c = context;
        while (c != null) {
            de.brilaro.android.core.ui.lifecycle.UIController<?> ctrl = de.brilaro.android.core.ui.lifecycle.UIController.getInstance(c);
            if (ctrl instanceof UIController) {
                return (UIController<?>) ctrl;
            }
            if (c instanceof android.app.Application) {
                return sLast.get();
            }
            c = c instanceof ContextWrapper ? ((ContextWrapper) c).getBaseContext() : null;
        }
        return null;
    }

    /**
     * Runs the initialisation of a view off the main thread.
     *
     * @return the started thread
     */
    public static Thread asyncViewInit(Runnable init) {
        Thread t = new Thread(init, "async-view-init");
        t.setDaemon(true);
        t.start();
        return t;
    }

    /**
     * Opens the page in the device's browser.
     */
    public static void openBrowser(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * @return the app's module manager
     */
    public CFWModuleManager getCEWE() {
        return ((AbsApplicationCewe) getContext().getApplicationContext()).getCEWEModuleManager();
    }

    /**
     * Shows the future through this controller's future manager.
     *
     * @return the future
     */
    public <V> ListenableFuture<V> handleFuture(ListenableFuture<V> future) {
        return getFutureManager().prepare(future).attach();
    }

    /**
     * Opens the device's network settings.
     */
    public void openNetworkSettings() {
        Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(intent);
    }

    /**
     * Goes back to the start screen.
     */
    public void goBackToHome() {
        switchToUIStateStart(UIStates.UIDirection.Backward);
    }

    /**
     * Told by the activity once the app's setup (modules, migration, resource cleanup) is done.
     */
    public void notifySetupCeweIsDone() {
        mSetupCeweDone = true;
    }

    public boolean isSetupCeweDone() {
        return mSetupCeweDone;
    }

    public abstract void switchToUIStateStart(UIStates.UIDirection direction);

    public abstract void restartModules();

    public abstract void resetApplication();

    /**
     * Shows why the app could not start (a module failed, or the modules wait for each other).
     */
    @Override
    public void onStartupFailed(String moduleId, CriticalModuleException failure) {
        Throwable t = failure != null ? failure : new IllegalStateException("the modules wait for each other");
        post(() -> DefaultFutureManager.showExceptionDialog(this, t, null, null, null));
    }

    /**
     * Tells how far the image of the id is loaded from its source (a Float 0..1); null forgets it.
     */
    public void setURILoadingProgress(Id id, Object progress) {
        if (progress == null) {
            mLoadingProgress.remove(id);
        } else {
            mLoadingProgress.put(id, progress);
        }
    }

    /**
     * @return how far the image of the id is loaded, null when it is not loading
     */
    public Object getURILoadingProgress(Id id) {
        return id == null ? null : mLoadingProgress.get(id);
    }

    /**
     * @return what the product assistants offer (read once from the app's raw resource mps_assistent_configuration)
     */
    public MPSAssistentConfiguration decodeMPSAssistentConfiguration() throws Exception {
        if (mAssistentConfiguration == null) {
            try (java.io.InputStream in = getResources().openRawResource(R.raw.mps_assistent_configuration)) {
                mAssistentConfiguration = new XMLUnmarshaller().unmarshal(XMLHelper.load(in).getDocumentElement(), MPSAssistentConfiguration.class);
            }
        }
        return mAssistentConfiguration;
    }

    /**
     * @return the sign-ins of the photo sources made through this controller
     */
    @Override
    public AuthCache getAuthCache() {
        return mAuthCache;
    }

    /**
     * @return the app, whose module manager and data sources the screens use
     */
    public AbsApplicationCewe getApplication() {
        return (AbsApplicationCewe) getContext().getApplicationContext();
    }

    /**
     * @return the project workspace
     */
    public CWWorkspace getWorkspace() {
        return getCEWE().getModule(AbsCWMWorkspace.class).getWorkspace();
    }

    /**
     * @return the data sources of all photo sources and resources
     */
    public DataSourcePool getGlobalVFSPool() {
        return getApplication().getVFSPool();
    }

    /**
     * @return the graphics the render and edit engines draw with
     */
    public IGraphics getGraphicsForEngines() {
        return AndroidGraphics.getInstance();
    }

    /**
     * @return whether the controller runs a debug build's checks
     */
    public boolean isDebug() {
        return false;
    }

    public void setVideoEnabled(boolean enabled) {
        mVideoEnabled = enabled;
    }

    public boolean isVideoEnabled() {
        return mVideoEnabled;
    }

    /**
     * @return whether the side menu shows a close button in its header
     */
    public boolean getSideMenuHeaderCloseButton() {
        return true;
    }

    /**
     * @return the price list categories the side menu's price list offers
     */
    public List<PriceListCategories> getPriceListCategoriesForStandardSideMenu() {
        return PriceListCategories.allCategories();
    }

    /**
     * Shows the screen made by the function, going forward.
     */
    public void setGoingForward(AbsUserInterfaceState.OnSwitchState fn) {
        UIStates.setGoingForward(this, fn);
    }

    /**
     * Opens the editor of the project.
     */
    public void switchToUIState(UIStates.UIDirection direction, CWProject<?> project) {
        ProjectSpecifics.switchToUIS(direction, this, "open project", project, false);
    }

    /**
     * Goes to the screen before the current one; without an own routing that is the start screen.
     */
    public void switchToPriorState(UIStates.UIDirection direction) {
        switchToUIStateStart(direction);
    }

    /**
     * Goes up from the screen of the class; without an own routing that is the start screen.
     */
    public void switchToUpState(UIStates.UIDirection direction, Class<? extends AbsUserInterfaceState> targetState) {
        switchToUIStateStart(direction);
    }

    /**
     * Shows the shopping cart; the app's controller names its cart screen.
     */
    public void switchToUIStateShoppingCart(UIStates.UIDirection direction) {
        throw new UnsupportedOperationException("this app has no shopping cart screen");
    }

    private static String transientKey(String key, Class<?> owner) {
        return (owner != null ? owner.getName() : "") + "|" + key;
    }

    /**
     * Keeps a value while the app runs; null removes it.
     */
    public ListenableFuture<Object> saveDataTransient(String key, Class<? extends AbsUserInterfaceState> owner, Object value) {
        return sDataQueue.submit(() -> value == null ? sTransient.remove(transientKey(key, owner)) : sTransient.put(transientKey(key, owner), value));
    }

    /**
     * @return the kept value (null when there is none), after the saves asked for before
     */
    public ListenableFuture<Object> loadDataTransient(String key, Class<? extends AbsUserInterfaceState> owner) {
        return sDataQueue.submit(() -> sTransient.get(transientKey(key, owner)));
    }

    private File dataFile(String key, String partition) throws java.io.UnsupportedEncodingException {
        File dir = new File(getContext().getFilesDir(), "uidata/" + URLEncoder.encode(partition == null ? "" : partition, "UTF-8"));
        dir.mkdirs();
        return new File(dir, URLEncoder.encode(key, "UTF-8"));
    }

    /**
     * Saves a serializable value under key and partition: in memory when transient, else in the app's files.
     */
    public ListenableFuture<Object> saveData(String key, String partition, Object value, boolean isTransient) {
        if (isTransient) {
            return saveDataTransient(partition + "|" + key, null, value);
        }
        return sDataQueue.submit(() -> {
            File f = dataFile(key, partition);
            if (value == null) {
                f.delete();
                return null;
            }
            try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(f))) {
                out.writeObject(value);
            }
            return value;
        });
    }

    /**
     * @return the value saved under key and partition, null when there is none or it cannot be read
     */
    public ListenableFuture<Object> loadData(String key, String partition, boolean isTransient) {
        if (isTransient) {
            return loadDataTransient(partition + "|" + key, null);
        }
        return sDataQueue.submit(() -> {
            File f = dataFile(key, partition);
            if (!f.isFile()) {
                return null;
            }
            try (FileInputStream fin = new FileInputStream(f); ObjectInputStream in = new ObjectInputStream(fin)) {
                return in.readObject();
            } catch (Exception e) {
                f.delete();
                return null;
            }
        });
    }

    private static ListenableFuture<DTO> fetch(DataSourcePool pool, Id id) {
        return GCD.submit("resolve " + id, () -> {
            Result<List<DTO>, DSErr> r = pool.query(id, DSQuery.Query.create(DSQuery.ProjectionBuilder.all(), DSQuery.FilterBuilder.none(), DSQuery.SortingBuilder.none()));
            if (r.hasErr()) {
                throw r.getErr().asException();
            }
            return r.get().isEmpty() ? null : r.get().get(0);
        });
    }

    /** Reads the entry again once its source was asked to sign in. */
    public ListenableFuture<DTO> resolveDoAuth(DataSourcePool pool, Id id, String commandInfo) {
        return fetch(pool, id);
    }

    /** Reads the entry again after the connection failed. */
    public ListenableFuture<DTO> resolveMissingInternet(DataSourcePool pool, Id id, Throwable t) {
        return fetch(pool, id);
    }

    /** Reads the entry again. */
    public ListenableFuture<DTO> resolveRetryAgain(DataSourcePool pool, Id id, Throwable t) {
        return fetch(pool, id);
    }

    /** Goes on without the entry whose source refused access: no entry. */
    public ListenableFuture<DTO> resolveIgnoreAuth(DataSourcePool pool, Id id, Exception e) {
        return GCD.submit("ignore " + id, () -> null);
    }

    /**
     * @return the entries found for each id (empty lists for those still missing)
     */
    public ListenableFuture<HashMap<Id, List<DTO>>> resolveMissingEntry(DataSourcePool pool, List<Id> ids) {
        return GCD.submit("resolve missing", () -> {
            HashMap<Id, List<DTO>> found = new HashMap<>();
            for (Id id : ids) {
                Result<List<DTO>, DSErr> r = pool.query(id, DSQuery.Query.create(DSQuery.ProjectionBuilder.all(), DSQuery.FilterBuilder.none(), DSQuery.SortingBuilder.none()));
                found.put(id, r.isOk() ? r.get() : new java.util.ArrayList<>());
            }
            return found;
        });
    }

    @Override
    protected StandardActionbarConfigurator createActionbarConfigurator() {
        return new CWActionbarConfigurator();
    }

    /**
     * The app's action bar: the standard one with the side menu behind the up button.
     */
    public class CWActionbarConfigurator extends StandardActionbarConfigurator {
        private View        mSideMenu;
        private PopupWindow mSideMenuWindow;

        public CWActionbarConfigurator() {
            super(UIController.this);
        }

        /**
         * Shows the menu view when the up button (the menu button then) is pressed.
         */
        public CWActionbarConfigurator enableSideMenu(View sideMenu) {
            mSideMenu = sideMenu;
            setHierarchyUpAction(item -> toggleSideMenu());
            return this;
        }

        /**
         * Shows the up arrow with the title of the string resource; a click runs the action.
         */
        public CWActionbarConfigurator setHierarchyUpAction(int titleRes, OnMenuItemClicked action) {
            setHierarchyUpAction(getContext().getText(titleRes), action);
            return this;
        }

        public CWActionbarConfigurator setTitle(int titleRes) {
            setTitle(getContext().getText(titleRes));
            return this;
        }

        public CWActionbarConfigurator disableSideMenu() {
            closeSideMenu();
            mSideMenu = null;
            return this;
        }

        public boolean isSideMenuOpen() {
            return mSideMenuWindow != null;
        }

        /**
         * Opens the side menu at the left below the action bar, or closes it when open.
         */
        public void toggleSideMenu() {
            if (mSideMenuWindow != null) {
                closeSideMenu();
                return;
            }
            if (mSideMenu == null) {
                return;
            }
            if (mSideMenu instanceof ViewSideMenuModern) {
                ((ViewSideMenuModern) mSideMenu).setOnItemClicked(this::closeSideMenu);
            }
            if (mSideMenu.getParent() instanceof ViewGroup) {
                ((ViewGroup) mSideMenu.getParent()).removeView(mSideMenu);
            }
            View content = getContentView();
            PopupWindow w = new PopupWindow(mSideMenu, ViewGroup.LayoutParams.WRAP_CONTENT, Math.max(content.getHeight() - getToolbarHeight(), ViewGroup.LayoutParams.WRAP_CONTENT), true);
            w.setOutsideTouchable(true);
            w.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
            w.setOnDismissListener(() -> mSideMenuWindow = null);
            mSideMenuWindow = w;
            w.showAtLocation(content, Gravity.START | Gravity.TOP, 0, getToolbarHeight());
        }

        public void closeSideMenu() {
            if (mSideMenuWindow != null) {
                PopupWindow w = mSideMenuWindow;
                mSideMenuWindow = null;
                w.dismiss();
            }
        }

        @Override
        public CWActionbarConfigurator clear() {
            super.clear();
            closeSideMenu();
            mSideMenu = null;
            return this;
        }
    }
}
