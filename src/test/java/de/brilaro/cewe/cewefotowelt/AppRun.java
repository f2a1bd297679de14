package de.brilaro.cewe.cewefotowelt;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import de.brilaro.android.core.ui.lifecycle.AbsUserInterfaceState;
import de.brilaro.android.sourcemanager.BaseSources.SourceAlbums;
import de.brilaro.android.sourcemanager.BaseSources.SourceCameraRoll;
import de.brilaro.android.sourcemanager.BaseSources.SourceExplorer;
import de.brilaro.android.sourcemanager.ISourceManager;
import de.brilaro.android.sourcemanager.SM;
import de.brilaro.android.sourcemanager.SourceManager;
import de.brilaro.cewe.applib.core.modules.CWMConfiguration;
import de.brilaro.cewe.applib.core.modules.CWMSetup;
import de.brilaro.cewe.cewefotowelt.ui.UIController;
import de.brilaro.cewe.resources.Version;
import de.brilaro.cewe.xtci.CWCXTCIService;
import de.brilaro.core.collections.TypedMap;
import standin.CloudStandIn;
import standin.OnlineAssetsStandIn;
import standin.ResourceSet;
import standin.XTCIStandIn;

/**
 * The app as the host and the tests start it under Robolectric: the stand-in servers on loopback (ordering server,
 * cloud, online assets), the app's configuration pointing at them (the settings the developer console also sets), the first-run resource set where the resources module installs it from, then the
 * launcher activity from the manifest.
 */
final class AppRun implements AutoCloseable {
    final XTCIStandIn  xtci;
    final CloudStandIn cloud;
    final OnlineAssetsStandIn assets;
    final ApplicationCeweFotowelt app;
    ActivityController<ActivityCeweFotowelt> activity;

    AppRun() throws Exception {
        xtci = new XTCIStandIn();
        cloud = new CloudStandIn();
        assets = new OnlineAssetsStandIn();
        app = (ApplicationCeweFotowelt) RuntimeEnvironment.getApplication();
        TypedMap cfg = TypedMap.loadOrCreate(app.getConfigurationFile());
        cfg.put(CWCXTCIService.XTCI_SERVER_URL, xtci.controlUrl().toString());
        cfg.put(CWCXTCIService.XTCI_SERVER_DTD, xtci.fileUrl("xtci.dtd"));
        cfg.put(CWMConfiguration.CWCConfigPhotoworld.CWCLOUD_URL, cloud.discoveryUrl());
        cfg.put(CWMConfiguration.CWCConfigPhotoworld.DLP_SERVER, assets.apiUrl());
        cfg.commit();
        File resources = new File(app.getFilesDir(), "resources");
        resources.mkdirs();
        try (InputStream in = new URL(xtci.fileUrl(Version.getZipFilename())).openStream()) {
            Files.copy(in, new File(resources, Version.getZipFilename()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        ResourceSet.installStore(new File(resources, "cw"));
    }

    /** Sets a value of the app's configuration file before the start. */
    AppRun set(String key, String value) {
        TypedMap cfg = TypedMap.loadOrCreate(app.getConfigurationFile());
        cfg.put(key, value);
        try {
            cfg.commit();
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        return this;
    }

    /** Writes what the first run's partner choice writes (the partner of Germany), as a later start finds it. */
    AppRun setupDone() {
        TypedMap cfg = TypedMap.loadOrCreate(app.getConfigurationFile());
        CWCXTCIService xtciCfg = new CWCXTCIService(cfg);
        xtciCfg.setKeyaccount(1000);
        xtciCfg.setCountry("DE");
        xtciCfg.setLanguage("de");
        xtciCfg.setClientVersion(app.getCEWEVersionName());
        new CWMSetup.CWCSetup(cfg).setSetupComplete(true);
        try {
            cfg.commit();
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        return this;
    }

    /** Starts the launcher activity. */
    ActivityCeweFotowelt start() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        activity = Robolectric.buildActivity(ActivityCeweFotowelt.class, launch).setup();
        return activity.get();
    }

    /** Starts the activity the manifest gives the link's VIEW intent (a deep link of the app's URI scheme), with it. */
    ActivityCeweFotowelt start(String link) {
        activity = Robolectric.buildActivity(ActivityCeweFotowelt.class, viewIntent(link)).setup();
        return activity.get();
    }

    /** Sends the link's VIEW intent to the running activity, as a link opened while the app runs. */
    void link(String link) {
        activity.newIntent(viewIntent(link));
    }

    /** The VIEW intent of the link, addressed to the app's activity that takes it by the manifest. */
    Intent viewIntent(String link) {
        Intent view = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE)
                .setPackage(app.getPackageName());
        android.content.pm.ResolveInfo taker = app.getPackageManager().resolveActivity(view, 0);
        if (taker == null) {
            throw new IllegalStateException("no activity of the app takes " + link);
        }
        return view.setClassName(taker.activityInfo.packageName, taker.activityInfo.name);
    }

    UIController controller() {
        return (UIController) de.brilaro.cewe.applib.core.ui.UIController.getInstance(activity.get());
    }

    AbsUserInterfaceState<?> screen() {
        UIController c = controller();
        return c == null ? null : c.getCurrentUIS();
    }

    /** Runs the main looper (and lets background work go on) for the seconds. */
    static void settle(double seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + (long) (seconds * 1000);
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits (running the main looper) until the condition holds or the seconds are over. */
    static boolean waitFor(BooleanSupplier condition, int seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            settle(0.05);
        }
        return condition.getAsBoolean();
    }

    @Override
    public void close() {
        xtci.close();
        cloud.close();
        assets.close();
        // the source registry is the process's: the next test finds the device's sources only
        for (ISourceManager.ISource s : new ArrayList<>(SM.get().getSources())) {
            if (!(s instanceof SourceAlbums || s instanceof SourceCameraRoll || s instanceof SourceExplorer)) {
                ((SourceManager) SM.get()).removeSourceBySourceId(s.getId());
                SM.getDSP().remove(s.getDataSourceId());
            }
        }
    }
    /** The root views of the windows that show: the activity's, then dialogs and popups. */
    @SuppressWarnings("unchecked")
    static List<View> windows(Activity mActivity) {
        List<View> roots = new ArrayList<>();
        try {
            Class<?> g = Class.forName("android.view.WindowManagerGlobal");
            Object global = g.getMethod("getInstance").invoke(null);
            Field f = g.getDeclaredField("mViews");
            f.setAccessible(true);
            synchronized (global) {
                roots.addAll((List<View>) f.get(global));
            }
        } catch (ReflectiveOperationException e) {
            roots.add(mActivity.getWindow().getDecorView());
        }
        if (roots.isEmpty()) {
            roots.add(mActivity.getWindow().getDecorView());
        }
        return roots;
    }

    static void texts(View v, List<String> out) {
        if (!v.isShown()) {
            return;
        }
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t != null && t.toString().trim().length() > 0) {
                out.add(t.toString().trim().replace('\n', ' '));
            } else if (v instanceof EditText && ((EditText) v).getHint() != null) {
                out.add("[" + ((EditText) v).getHint() + "]");
            }
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                texts(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    /** The texts the windows show, in their order. */
    static List<String> screenTexts(Activity mActivity) {
        List<String> out = new ArrayList<>();
        for (View root : windows(mActivity)) {
            texts(root, out);
        }
        return out;
    }

    /** What a step looks for prefers: any view, one a finger taps (a clickable view), one to type into (a field). */
    static final int ANY = 0, TAP = 1, FIELD = 2;

    /** A shown view with the id ("#name") or whose text (or hint) is the text, else contains it; the top window first. */
    static View find(Activity mActivity, String what) {
        return find(mActivity, what, ANY, 1);
    }

    /** A view with the id ("#name") or whose text (or hint) is the text, else contains it; on screen or scrolled away. */
    static View find(Activity mActivity, String what, boolean onScreen) {
        List<View> m = matches(mActivity, what, onScreen, ANY);
        return m.isEmpty() ? null : m.get(0);
    }

    /**
     * The nth (from 1) shown view with the id ("#name"), the class ("@Name": its class or a superclass), or whose
     * text (or hint, or description) is the text, else contains it: the first on screen, else scrolled away; the nth
     * counting the scrolled-away views too.
     */
    static View find(Activity mActivity, String what, int prefer, int n) {
        List<View> m = matches(mActivity, what, n == 1, prefer);
        if (m.size() < n && n == 1) {
            m = matches(mActivity, what, false, prefer);
        }
        return m.size() < n ? null : m.get(n - 1);
    }

    /**
     * The views that show what: the exact matches, then those containing the text; each the top window's first and
     * within a window the preferred kind (a clickable view, a field) before a label, else in the window's order.
     */
    static List<View> matches(Activity mActivity, String what, boolean onScreen, int prefer) {
        int id = 0;
        if (what.startsWith("#")) {
            String name = what.substring(1);
            id = mActivity.getResources().getIdentifier(name, "id", mActivity.getPackageName());
            if (id == 0) {
                id = mActivity.getResources().getIdentifier(name, "id", "android");
            }
        }
        List<View> exact = new ArrayList<>();
        List<View> contains = new ArrayList<>();
        List<View> roots = windows(mActivity);
        for (int w = roots.size() - 1; w >= 0; w--) {
            List<View> all = new ArrayList<>();
            collect(roots.get(w), all, onScreen);
            List<View> e = new ArrayList<>();
            List<View> c = new ArrayList<>();
            for (View v : all) {
                if (what.startsWith("#")) {
                    if (id != 0 && v.getId() == id) {
                        e.add(v);
                    }
                    continue;
                }
                if (what.startsWith("@")) {
                    for (Class<?> k = v.getClass(); k != null; k = k.getSuperclass()) {
                        if (k.getSimpleName().equals(what.substring(1)) || k.getName().equals(what.substring(1))) {
                            e.add(v);
                            break;
                        }
                    }
                    continue;
                }
                String t = v instanceof TextView ? String.valueOf(((TextView) v).getText()) : "";
                String h = v instanceof EditText && ((EditText) v).getHint() != null ? ((EditText) v).getHint().toString() : "";
                CharSequence d = v.getContentDescription();
                if (t.trim().equals(what) || h.equals(what) || (d != null && d.toString().equals(what))) {
                    e.add(v);
                } else if (t.contains(what)) {
                    c.add(v);
                }
            }
            java.util.Comparator<View> kind = java.util.Comparator.comparingInt(v -> rank(v, prefer));
            e.sort(kind);
            c.sort(kind);
            exact.addAll(e);
            contains.addAll(c);
        }
        exact.addAll(contains);
        return exact;
    }

    /** 0 for the preferred kind, 1 for a view inside one, 2 for a label. */
    private static int rank(View v, int prefer) {
        if (prefer == TAP) {
            if (v.isClickable() || v.getParent() instanceof android.widget.AdapterView) {
                return 0;
            }
            for (View p = v; p.getParent() instanceof View; p = (View) p.getParent()) {
                if (((View) p.getParent()).isClickable() || p.getParent() instanceof android.widget.AdapterView) {
                    return 1;
                }
            }
            return 2;
        }
        if (prefer == FIELD) {
            return v instanceof EditText ? 0 : v instanceof ViewGroup && firstEdit((ViewGroup) v) != null ? 1 : 2;
        }
        return 0;
    }

    static void collect(View v, List<View> out) {
        collect(v, out, true);
    }

    /** The shown views; with onScreen only those inside their window's visible part. */
    static void collect(View v, List<View> out, boolean onScreen) {
        if (!v.isShown() || (onScreen && v.getWidth() > 0 && !v.getGlobalVisibleRect(new android.graphics.Rect()))) {
            return;
        }
        out.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), out, onScreen);
            }
        }
    }

    static View firstEdit(ViewGroup g) {
        for (int i = 0; i < g.getChildCount(); i++) {
            View c = g.getChildAt(i);
            if (c instanceof EditText) {
                return c;
            }
            if (c instanceof ViewGroup) {
                View e = firstEdit((ViewGroup) c);
                if (e != null) {
                    return e;
                }
            }
        }
        return null;
    }

    /**
     * Types text into the field that a label, hint or the text it holds names (a field before a label, the top window
     * first); an empty name: the top window's only field, or its focused one.
     */
    static void type(Activity act, String field, String text) throws InterruptedException {
        View v = field.isEmpty() ? topField(act) : find(act, field, FIELD, 1);
        while (v != null && !(v instanceof EditText)) {
            v = v instanceof ViewGroup ? firstEdit((ViewGroup) v) : null;
        }
        org.junit.Assert.assertNotNull("no field " + field + ": " + screenTexts(act), v);
        v.requestFocus();
        ((EditText) v).setText(text);
        settle(0.5);
    }

    /** Clicks the topmost button with this text. */
    static void press(Activity act, String text) throws InterruptedException {
        List<View> all = new ArrayList<>();
        for (View root : windows(act)) {
            collect(root, all);
        }
        for (int i = all.size() - 1; i >= 0; i--) {
            View v = all.get(i);
            if (v instanceof android.widget.Button && text.equals(String.valueOf(((android.widget.Button) v).getText()))) {
                v.performClick();
                settle(1);
                return;
            }
        }
        throw new AssertionError("no button " + text + ": " + screenTexts(act));
    }

    /** The field of the topmost window that has fields: its only one, else its focused one. */
    static View topField(Activity act) {
        List<View> roots = windows(act);
        for (int w = roots.size() - 1; w >= 0; w--) {
            List<View> all = new ArrayList<>();
            collect(roots.get(w), all);
            all.removeIf(v -> !(v instanceof EditText));
            if (all.size() == 1) {
                return all.get(0);
            }
            for (View v : all) {
                if (v.isFocused()) {
                    return v;
                }
            }
            if (!all.isEmpty()) {
                return null;
            }
        }
        return null;
    }

    /**
     * Drags a finger from the middle of the nth view that shows what (see {@link #find(Activity, String, int, int)})
     * to the left or right by three quarters of its window's width, or up or down by half its height, as touch events
     * to its window; then lets the app's animations run out.
     */
    static void swipe(Activity act, String what, int n, String direction) throws InterruptedException {
        View v = find(act, what, ANY, n);
        if (v == null) {
            throw new AssertionError("nothing shows " + what + ": " + screenTexts(act));
        }
        View root = v.getRootView();
        int[] at = new int[2];
        int[] r = new int[2];
        v.getLocationOnScreen(at);
        root.getLocationOnScreen(r);
        float x = at[0] + v.getWidth() / 2f;
        float y = at[1] + v.getHeight() / 2f;
        float dx = "left".equals(direction) ? -0.75f * root.getWidth() : "right".equals(direction) ? 0.75f * root.getWidth() : 0;
        float dy = "up".equals(direction) ? -0.5f * root.getHeight() : "down".equals(direction) ? 0.5f * root.getHeight() : 0;
        long down = android.os.SystemClock.uptimeMillis();
        int moves = 10;
        for (int i = 0; i <= moves + 1; i++) {
            float f = Math.min(i, moves) / (float) moves;
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i > moves ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            MotionEvent e = MotionEvent.obtain(down, down + 16L * i, action, x + dx * f, y + dy * f, 0);
            e.setSource(android.view.InputDevice.SOURCE_TOUCHSCREEN);
            e.offsetLocation(-r[0], -r[1]);
            root.dispatchTouchEvent(e);
            e.recycle();
        }
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        settle(1);
    }

    /** Clicks the shown view of the text (or "#id"), or its nearest clickable parent. */
    static void tap(Activity activity, String what) throws InterruptedException {
        tap(activity, what, 1);
    }

    /**
     * Clicks the nth (from 1) view that shows the text, "#id" or "@Class" (see {@link #find(Activity, String, int, int)}),
     * a clickable one before a label: a list's row through its list, else the view or its nearest clickable parent;
     * a view of the class that takes no click: its topmost clickable child.
     */
    static void tap(Activity activity, String what, int n) throws InterruptedException {
        View v = find(activity, what, TAP, n);
        if (v == null) {
            throw new AssertionError("nothing shows " + what + (n > 1 ? " " + n + " times" : "") + ": " + screenTexts(activity));
        }
        if (what.startsWith("@") && !v.isClickable() && v instanceof ViewGroup) {
            List<View> inside = new ArrayList<>();
            collect(v, inside);
            for (int i = inside.size() - 1; i > 0; i--) {
                if (inside.get(i).isClickable()) {
                    v = inside.get(i);
                    break;
                }
            }
        }
        // a row of a list is clicked through its list (a spinner's shown choice opens its list)
        for (View c = v; c.getParent() instanceof View; c = (View) c.getParent()) {
            if (c.getParent() instanceof android.widget.AdapterView && !(c.getParent() instanceof android.widget.Spinner)) {
                android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) c.getParent();
                int pos = list.getPositionForView(c);
                list.performItemClick(c, pos, list.getItemIdAtPosition(pos));
                settle(1);
                return;
            }
        }
        while (!v.isClickable() && v.getParent() instanceof View) {
            v = (View) v.getParent();
        }
        v.performClick();
        settle(1);
    }

}
