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
    final de.brilaro.dbx.DropboxStandIn dropbox;
    final ApplicationCeweFotowelt app;
    ActivityController<ActivityCeweFotowelt> activity;
    /** a real SMB share, when a run asks for it */
    de.brilaro.cewe.applib.core.sources.Samba samba;
    /** Google's web albums at their own addresses, when a run asks for them */
    de.brilaro.picasa.PicasaStandIn picasa;
    private javax.net.ssl.SSLSocketFactory mHttpsBefore;

    AppRun() throws Exception {
        xtci = new XTCIStandIn();
        cloud = new CloudStandIn();
        assets = new OnlineAssetsStandIn();
        dropbox = dropbox();
        app = (ApplicationCeweFotowelt) RuntimeEnvironment.getApplication();
        TypedMap cfg = TypedMap.loadOrCreate(app.getConfigurationFile());
        cfg.put(CWCXTCIService.XTCI_SERVER_URL, xtci.controlUrl().toString());
        cfg.put(CWCXTCIService.XTCI_SERVER_DTD, xtci.fileUrl("xtci.dtd"));
        cfg.put(CWMConfiguration.CWCConfigPhotoworld.CWCLOUD_URL, cloud.discoveryUrl());
        cfg.put(CWMConfiguration.CWCConfigPhotoworld.DLP_SERVER, assets.apiUrl());
        cfg.put(CWMConfiguration.CWCConfigPhotoworld.DROPBOX_URL, dropbox.getBase());
        cfg.commit();
        File resources = new File(app.getFilesDir(), "resources");
        resources.mkdirs();
        try (InputStream in = new URL(xtci.fileUrl(Version.getZipFilename())).openStream()) {
            Files.copy(in, new File(resources, Version.getZipFilename()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        ResourceSet.installStore(new File(resources, "cw"));
        internet();
    }

    private static com.sun.net.httpserver.HttpServer sInternet;

    /**
     * The internet as the app checks it (the store finder reaches www.google.com, which the test JVM's hosts file
     * points at loopback): a server on loopback port 80; while another test JVM serves the port, that one answers.
     */
    static synchronized void internet() {
        if (sInternet != null) {
            return;
        }
        try {
            sInternet = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress(java.net.InetAddress.getLoopbackAddress(), 80), 0);
            sInternet.createContext("/", ex -> {
                ex.sendResponseHeaders(200, -1);
                ex.close();
            });
            sInternet.start();
        } catch (java.io.IOException e) {
            sInternet = null; // the port is served already
        }
    }

    /** The device stands at the position: location allowed and on (GPS and network), its last known fix there. */
    static void location(double latitude, double longitude) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_COARSE_LOCATION,
                android.Manifest.permission.ACCESS_FINE_LOCATION);
        android.location.LocationManager lm = (android.location.LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(android.content.Context.LOCATION_SERVICE);
        shadowOf(lm).setLocationEnabled(true);
        for (String provider : new String[]{android.location.LocationManager.GPS_PROVIDER, android.location.LocationManager.NETWORK_PROVIDER}) {
            shadowOf(lm).setProviderEnabled(provider, true);
            android.location.Location at = new android.location.Location(provider);
            at.setLatitude(latitude);
            at.setLongitude(longitude);
            at.setTime(System.currentTimeMillis());
            shadowOf(lm).setLastKnownLocation(provider, at);
        }
    }

    /**
     * A photo kiosk's Wi-Fi ("Fotokiosk 12") in the device's reach; the device joins it when the app enables it (the
     * shadows connect nothing by themselves). Interrupt the returned thread to stop.
     */
    static Thread kioskWifi(Activity act) {
        // the app asks the Wi-Fi service of the activity and of the application
        android.net.wifi.WifiManager[] managers = {(android.net.wifi.WifiManager) act.getApplicationContext().getSystemService(android.content.Context.WIFI_SERVICE),
                (android.net.wifi.WifiManager) act.getSystemService(android.content.Context.WIFI_SERVICE)};
        for (android.net.wifi.WifiManager wm : managers) {
            shadowOf(wm).setScanResults(java.util.Collections.singletonList(
                    org.robolectric.shadows.ShadowScanResult.newInstance("Fotokiosk 12", "00:11:22:33:44:55", "[ESS]", -40, 2412)));
            android.net.wifi.WifiInfo none = org.robolectric.shadows.ShadowWifiInfo.newInstance();
            shadowOf(none).setNetworkId(-1);
            shadowOf(wm).setConnectionInfo(none);
        }
        Thread joiner = new Thread(() -> {
            try {
                while (!Thread.currentThread().isInterrupted()) {
                    for (android.net.wifi.WifiManager wm : managers) {
                        android.util.Pair<Integer, Boolean> enabled = shadowOf(wm).getLastEnabledNetwork();
                        android.net.wifi.WifiInfo now = wm.getConnectionInfo();
                        if (enabled != null && (now.getNetworkId() != enabled.first || now.getSupplicantState() != android.net.wifi.SupplicantState.COMPLETED)) {
                            android.net.wifi.WifiInfo info = org.robolectric.shadows.ShadowWifiInfo.newInstance();
                            shadowOf(info).setNetworkId(enabled.first);
                            shadowOf(info).setSSID("Fotokiosk 12");
                            shadowOf(info).setSupplicantState(android.net.wifi.SupplicantState.COMPLETED);
                            shadowOf(info).setInetAddress(java.net.InetAddress.getByName("192.168.7.20"));
                            for (android.net.wifi.WifiManager other : managers) {
                                shadowOf(other).setConnectionInfo(info);
                            }
                        }
                    }
                    Thread.sleep(100);
                }
            } catch (Exception e) {
                // stopped
            }
        }, "kiosk wifi");
        joiner.setDaemon(true);
        joiner.start();
        return joiner;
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
        dropbox.close();
        if (picasa != null) {
            picasa.close();
            javax.net.ssl.HttpsURLConnection.setDefaultSSLSocketFactory(mHttpsBefore);
        }
        if (samba != null) {
            try {
                samba.close();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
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


    /** The user's Dropbox: the folder "Photos" with two photos; the token its sign-in hands out. */
    private static de.brilaro.dbx.DropboxStandIn dropbox() throws java.io.IOException {
        return new de.brilaro.dbx.DropboxStandIn("dbx-token", 100)
                .file("/Photos", "lake.jpg", jpeg(java.awt.Color.CYAN)).file("/Photos", "hill.jpg", jpeg(java.awt.Color.MAGENTA));
    }

    /** A photo of one colour as JPEG. */
    static byte[] jpeg(java.awt.Color color) throws java.io.IOException {
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(900, 600, java.awt.image.BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = img.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, 900, 600);
        g.dispose();
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        javax.imageio.ImageIO.write(img, "jpg", out);
        return out.toByteArray();
    }

    /**
     * The page a WebView shows (Robolectric's WebView loads nothing): the host loads it as a browser would and
     * hands each redirect to the page's WebViewClient, until the client takes one over.
     */
    static void webPage(Activity act) throws Exception {
        android.webkit.WebView web = null;
        for (int i = 0; i < 200 && (web == null || shadowOf(web).getLastLoadedUrl() == null); i++) {
            settle(0.1);
            List<View> all = new ArrayList<>();
            for (View root : windows(act)) {
                collect(root, all, false);
            }
            web = (android.webkit.WebView) all.stream().filter(v -> v instanceof android.webkit.WebView).findFirst().orElse(null);
        }
        org.junit.Assert.assertNotNull("no web page: " + screenTexts(act), web);
        String url = shadowOf(web).getLastLoadedUrl();
        for (int i = 0; i < 10 && url != null; i++) {
            java.net.HttpURLConnection c = (java.net.HttpURLConnection) new URL(url).openConnection();
            c.setInstanceFollowRedirects(false);
            int code = c.getResponseCode();
            url = code / 100 == 3 ? c.getHeaderField("Location") : null;
            c.disconnect();
            if (url != null && shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url)) {
                break;
            }
        }
        settle(1);
    }

    /** Starts a real SMB share (smbd on loopback, share "photos") holding photos of the user's. */
    AppRun samba(int photos) throws Exception {
        samba = new de.brilaro.cewe.applib.core.sources.Samba();
        java.awt.Color[] colors = {java.awt.Color.YELLOW, java.awt.Color.PINK, java.awt.Color.GRAY};
        for (int i = 0; i < photos; i++) {
            Files.write(new File(samba.share, "share" + i + ".jpg").toPath(), jpeg(colors[i % colors.length]));
        }
        return this;
    }

    /** Clicks the button with the text in the nearest group that also shows the other text (e.g. a panel's "Execute"). */
    static void pressBy(Activity act, String button, String text) throws InterruptedException {
        for (View v = find(act, text, false); v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            List<View> inside = new ArrayList<>();
            collect(v, inside, false);
            for (View b : inside) {
                if (b instanceof android.widget.Button && button.equals(String.valueOf(((android.widget.Button) b).getText()))) {
                    b.performClick();
                    settle(1);
                    return;
                }
            }
        }
        throw new AssertionError("no " + button + " by " + text + ": " + screenTexts(act));
    }

    /** Types into the field beside a label (the first field of the label's row). */
    static void typeBeside(Activity act, String label, String value) throws InterruptedException {
        View v = find(act, label);
        View field = v != null && v.getParent() instanceof ViewGroup ? firstEdit((ViewGroup) v.getParent()) : null;
        org.junit.Assert.assertNotNull("no field beside " + label + ": " + screenTexts(act), field);
        field.requestFocus();
        ((EditText) field).setText(value);
        settle(0.5);
    }

    /**
     * Google's web albums at the addresses the app has (Picasa): the stand-in on port 443 with its key for Google's
     * host names, which this JVM resolves to loopback (jdk.net.hosts.file, see pom.xml); the host trusts its
     * certificate besides the JDK's.
     */
    AppRun picasa() throws Exception {
        File key = new File("stubs/de/brilaro/picasa/picasa-server.p12");
        de.brilaro.cewe.applib.core.sources.Samba.waitForPort(443);
        picasa = new de.brilaro.picasa.PicasaStandIn(443, key).photo("11", jpeg(java.awt.Color.ORANGE)).photo("12", jpeg(java.awt.Color.GREEN))
                .photo("21", jpeg(java.awt.Color.CYAN));
        java.security.KeyStore server = java.security.KeyStore.getInstance("PKCS12");
        try (InputStream in = new java.io.FileInputStream(key)) {
            server.load(in, "standin".toCharArray());
        }
        java.security.KeyStore trusted = java.security.KeyStore.getInstance("PKCS12");
        try (InputStream in = new java.io.FileInputStream(System.getProperty("java.home") + "/lib/security/cacerts")) {
            trusted.load(in, null);
        }
        trusted.setCertificateEntry("picasa-standin", server.getCertificate("picasa"));
        javax.net.ssl.TrustManagerFactory tmf = javax.net.ssl.TrustManagerFactory.getInstance(javax.net.ssl.TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trusted);
        javax.net.ssl.SSLContext ssl = javax.net.ssl.SSLContext.getInstance("TLS");
        ssl.init(null, tmf.getTrustManagers(), null);
        mHttpsBefore = javax.net.ssl.HttpsURLConnection.getDefaultSSLSocketFactory();
        javax.net.ssl.HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
        return this;
    }

    /** The device's account picker, which the app started for a result, answers with the account. */
    static void pickAccount(Activity act, String name) throws InterruptedException {
        org.robolectric.shadows.ShadowActivity.IntentForResult asked = null;
        for (int i = 0; i < 100 && asked == null; i++) {
            asked = shadowOf(act).getNextStartedActivityForResult();
            if (asked == null) {
                settle(0.1);
            }
        }
        org.junit.Assert.assertNotNull("no account picker: " + screenTexts(act), asked);
        shadowOf(act).receiveResult(asked.intent, Activity.RESULT_OK, new Intent()
                .putExtra(android.accounts.AccountManager.KEY_ACCOUNT_NAME, name)
                .putExtra(android.accounts.AccountManager.KEY_ACCOUNT_TYPE, "com.google"));
        settle(1);
    }

    /** The user's photos in the cloud (as the cloud keeps an upload: name, content, MD5). */
    AppRun cloudPhotos(int count) throws Exception {
        java.awt.Color[] colors = {java.awt.Color.BLUE, java.awt.Color.RED, java.awt.Color.WHITE};
        for (int i = 0; i < count; i++) {
            byte[] photo = jpeg(colors[i % colors.length]);
            StringBuilder md5 = new StringBuilder();
            for (byte b : java.security.MessageDigest.getInstance("MD5").digest(photo)) {
                md5.append(String.format("%02x", b));
            }
            cloud.photos.put("ph" + (cloud.photos.size() + 1), new Object[]{"cloud" + i + ".jpg", photo, md5.toString()});
        }
        return this;
    }
}
