package de.brilaro.cewe.cewefotowelt;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;


/**
 * The app's host: starts the app from its manifest (the application, then the launcher activity) under Robolectric
 * with the stand-in servers on loopback, the app pointed at them through its configuration file (the server settings
 * the developer console also sets), and plays a steps file, printing the texts the screen shows after each step.
 * <p>
 * Steps, one a line ("#" starts a comment): {@code tap TEXT}, {@code tap #id}, {@code tap @Class} (a view of the
 * class or a subclass, simple or full name; one that takes no click: its topmost clickable child), each with an
 * optional {@code N} (the Nth match; the top window first, a clickable view before a label),
 * {@code type #id|TEXT = VALUE} (a field before a label), {@code type = VALUE} (the top window's only or focused field),
 * {@code swipe TEXT|#id|@Class [N] [left|right|up|down]} (a finger's drag from the view, default left),
 * {@code link URI} (the app's VIEW intent of the URI sent to the running app),
 * {@code back} (the top window: a dialog or popup closes, else the screen goes back), {@code menu} (the action bar's menu/up button), {@code wait TEXT [SECONDS]}, {@code idle SECONDS},
 * {@code photos N} (N photos of one colour each in the device's DCIM folder, the app allowed to read them, the
 * device's media store listing them), {@code pick N} (taps the Nth photo a photo picker shows),
 * {@code shot NAME.png} (the views' fades ended first), {@code web} (the page a WebView shows: its redirects go to its
 * WebViewClient), {@code picasa} (Google's web albums on port 443), {@code account NAME} (the account picker's answer),
 * {@code samba N} (an SMB share of N photos), {@code cloudphotos N}, {@code press BUTTON by TEXT},
 * {@code field LABEL = VALUE}, {@code location LATITUDE LONGITUDE} (the device's position, location allowed),
 * {@code kiosk NAME} (a photo kiosk beside the app, its Wi-Fi in reach), {@code kiosk-received} (prints what it got),
 * {@code orders} (prints the orders the ordering stand-in got), {@code refuse-order TEXT} (the ordering stand-in refuses
 * the next order declared with the text). Properties: apphost.steps (the steps file), apphost.out (folder of the screenshots),
 * apphost.setupDone (true: start as after the first run's partner choice), apphost.config ("KEY=VALUE;..." written
 * into the app's configuration file before the start, e.g. DEVELOPMENT_MODE=true), apphost.link (a URI: the app
 * started with its VIEW intent, through the activity the manifest gives it).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {

    private Activity mActivity;
    private File     mOut;
    private AppRun   mRun;
    private DeviceMediaStore mMediaStore;
    private kiosk.KioskStandIn mKiosk;
    private Thread   mKioskWifi;

    @Test
    public void play() throws Exception {
        File steps = new File(System.getProperty("apphost.steps", "src/test/resources/apphost/first-run.steps"));
        mOut = new File(System.getProperty("apphost.out", "target/apphost"));
        mOut.mkdirs();
        try (AppRun run = new AppRun()) {
            System.out.println("[host] ordering server " + run.xtci.controlUrl() + ", cloud " + run.cloud.discoveryUrl()
                    + ", online assets " + run.assets.apiUrl());
            if (Boolean.getBoolean("apphost.setupDone")) {
                run.setupDone();
            }
            for (String kv : System.getProperty("apphost.config", "").split(";")) {
                if (kv.contains("=")) {
                    run.set(kv.substring(0, kv.indexOf('=')).trim(), kv.substring(kv.indexOf('=') + 1).trim());
                }
            }
            mRun = run;
            String link = System.getProperty("apphost.link", "");
            mActivity = link.isEmpty() ? run.start() : run.start(link);
            settle(3);
            print("start");
            for (String line : Files.readAllLines(steps.toPath(), StandardCharsets.UTF_8)) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                System.out.println("[host] > " + line);
                try {
                    step(line);
                } catch (Exception | AssertionError e) {
                    System.out.println("[host] step failed: " + e);
                }
                print(line);
            }
        } finally {
            if (mKiosk != null) {
                mKioskWifi.interrupt();
                mKiosk.stop();
            }
        }
    }

    private void step(String line) throws Exception {
        int sp = line.indexOf(' ');
        String cmd = sp < 0 ? line : line.substring(0, sp);
        String arg = sp < 0 ? "" : line.substring(sp + 1).trim();
        switch (cmd) {
            case "tap": {
                String[] what = nth(arg);
                AppRun.tap(mActivity, what[0], Integer.parseInt(what[1]));
                settle(1);
                break;
            }
            case "type": {
                int eq = arg.indexOf('=');
                AppRun.type(mActivity, arg.substring(0, eq).trim(), arg.substring(eq + 1).trim());
                settle(0.5);
                break;
            }
            case "swipe": {
                // "swipe TEXT [N] [left|right|up|down]": the finger's way (default left)
                java.util.regex.Matcher m = java.util.regex.Pattern.compile("(.+?)(?:\\s+(left|right|up|down))?").matcher(arg);
                m.matches();
                String[] what = nth(m.group(1));
                AppRun.swipe(mActivity, what[0], Integer.parseInt(what[1]), m.group(2) == null ? "left" : m.group(2));
                break;
            }
            case "link":
                mRun.link(arg);
                settle(2);
                break;
            case "back": {
                // the top window takes back: a dialog or popup closes, else the activity's screen goes back
                List<View> roots = windows();
                View top = roots.get(roots.size() - 1);
                if (top != mActivity.getWindow().getDecorView()) {
                    top.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
                    top.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_BACK));
                } else {
                    mActivity.onBackPressed();
                }
                settle(2);
                break;
            }
            case "menu":
                mActivity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
                settle(2);
                break;
            case "wait": {
                String[] p = arg.split("\\s+(?=\\d+$)");
                long end = System.currentTimeMillis() + 1000L * (p.length > 1 ? Integer.parseInt(p[1]) : 60);
                while (find(p[0]) == null && System.currentTimeMillis() < end) {
                    settle(0.2);
                }
                if (find(p[0]) == null) {
                    throw new IllegalStateException("did not show: " + p[0]);
                }
                break;
            }
            case "photos":
                // the user's photos on the device (its DCIM folder), which the app may read
                PrintsSteps.photos(Integer.parseInt(arg));
                // and the device's media store lists them (albums, camera roll)
                if (mMediaStore == null) {
                    mMediaStore = DeviceMediaStore.register();
                }
                org.robolectric.Shadows.shadowOf(mActivity.getApplication()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE);
                break;
            case "pick": {
                // the Nth photo a photo picker shows (its thumbnails have no text)
                List<View> all = new ArrayList<>();
                for (View w : windows()) {
                    AppRun.collect(w, all, false);
                }
                all.removeIf(v -> !(v instanceof de.brilaro.android.views.ViewImage2) || !v.isClickable());
                all.get(Integer.parseInt(arg) - 1).performClick();
                settle(1);
                break;
            }
            case "idle":
                // the time passes for the app's animations too
                org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper())
                        .idleFor(java.time.Duration.ofMillis((long) (Double.parseDouble(arg) * 1000)));
                settle(Double.parseDouble(arg));
                break;
            case "web":
                AppRun.webPage(mActivity);
                break;
            case "picasa":
                mRun.picasa();
                break;
            case "account":
                AppRun.pickAccount(mActivity, arg);
                break;
            case "cloudphotos":
                mRun.cloudPhotos(Integer.parseInt(arg));
                break;
            case "samba":
                mRun.samba(Integer.parseInt(arg));
                break;
            case "press":
                AppRun.pressBy(mActivity, arg.substring(0, arg.lastIndexOf(" by ")).trim(), arg.substring(arg.lastIndexOf(" by ") + 4).trim());
                break;
            case "field":
                AppRun.typeBeside(mActivity, arg.substring(0, arg.indexOf('=')).trim(), arg.substring(arg.indexOf('=') + 1).trim());
                break;
            case "shot":
                shot(new File(mOut, arg));
                break;
            case "location": {
                // the device's position: LATITUDE LONGITUDE
                String[] at = arg.split("\\s+");
                AppRun.location(Double.parseDouble(at[0]), Double.parseDouble(at[1]));
                break;
            }
            case "kiosk":
                kiosk(arg);
                break;
            case "kiosk-received":
                kioskReceived();
                break;
            case "orders":
                orders();
                break;
            case "refuse-order":
                standin.XTCIStandIn.running().refuseNextOrder(arg);
                break;
            default:
                throw new IllegalArgumentException("unknown step " + cmd);
        }
    }

    /**
     * A photo kiosk of the name beside the app ({@code kiosk.KioskStandIn}, announced over DNS-SD, printing the
     * instant prints 10x15, 13x18, 15x20, each photo arriving in 1.5 s as over a shop's Wi-Fi, its files in
     * apphost.out/kiosk), its Wi-Fi in the device's reach.
     */
    private void kiosk(String name) throws Exception {
        mKiosk = kiosk.KioskStandIn.start("--name", name, "--desc", name, "--products",
                "DFM_InstantPrint:10x15ip,DFM_InstantPrint:13x18ip,DFM_InstantPrint:15x20ip", "--photo-millis", "1500",
                "--dir", new File(mOut, "kiosk").getPath());
        mKioskWifi = AppRun.kioskWifi(mActivity);
        System.out.println("[host] kiosk \"" + name + "\" on port " + mKiosk.getPort());
    }

    /** What the kiosk received: its orders, and per photo the device's photo it equals byte for byte. */
    private void kioskReceived() throws Exception {
        File[] device = new File(android.os.Environment.getExternalStorageDirectory(), "DCIM").listFiles();
        for (java.util.Map.Entry<String, byte[]> p : mKiosk.getPhotos().entrySet()) {
            String same = "no photo of the device";
            for (File f : device == null ? new File[0] : device) {
                if (java.util.Arrays.equals(Files.readAllBytes(f.toPath()), p.getValue())) {
                    same = "equal to DCIM/" + f.getName();
                }
            }
            System.out.println("[host] kiosk photo " + p.getKey() + " (" + p.getValue().length + " bytes): " + same);
        }
        System.out.println("[host] kiosk orders: " + mKiosk.getOrders());
    }

    /** What the ordering stand-in got: the declared orders with their pay method, the finished ones, the uploaded files. */
    private void orders() throws Exception {
        for (org.w3c.dom.Document d : standin.XTCIStandIn.running().requests()) {
            String type = d.getDocumentElement().getAttribute("type");
            if (type.equals("declareOrder") || type.equals("finishOrder")) {
                org.w3c.dom.NodeList pay = d.getElementsByTagName("pay_method");
                System.out.println("[host] ordering stand-in: " + type + (pay.getLength() > 0
                        ? " pay method " + ((org.w3c.dom.Element) pay.item(0)).getAttribute("id") : ""));
            }
        }
        System.out.println("[host] ordering stand-in: uploaded " + standin.XTCIStandIn.running().uploaded().keySet());
    }

    /** "TEXT N" as the text and N, unless a view shows the whole argument; else the argument and 1. */
    private String[] nth(String arg) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("(.+?)\\s+(\\d+)").matcher(arg);
        if (m.matches() && (arg.startsWith("@") || AppRun.find(mActivity, arg) == null)) {
            return new String[]{m.group(1), m.group(2)};
        }
        return new String[]{arg, "1"};
    }

    private static void settle(double seconds) throws InterruptedException {
        AppRun.settle(seconds);
    }

    private List<View> windows() {
        return AppRun.windows(mActivity);
    }

    private static void texts(View v, List<String> out) {
        AppRun.texts(v, out);
    }

    private void print(String after) {
        System.out.println("[host] screen after \"" + after + "\": " + String.join(" | ", AppRun.screenTexts(mActivity)));
        // what the app hands to another app through the device's chooser (e.g. a mail with an attached file)
        org.robolectric.shadows.ShadowApplication device = org.robolectric.Shadows.shadowOf(mActivity.getApplication());
        while (device.peekNextStartedActivity() != null && android.content.Intent.ACTION_CHOOSER.equals(device.peekNextStartedActivity().getAction())) {
            android.content.Intent sent = device.getNextStartedActivity().getParcelableExtra(android.content.Intent.EXTRA_INTENT);
            android.net.Uri file = sent.getParcelableExtra(android.content.Intent.EXTRA_STREAM);
            String attached = "";
            if (file != null) {
                try (java.io.InputStream in = mActivity.getContentResolver().openInputStream(file)) {
                    attached = ", attached " + file + " (" + in.readAllBytes().length + " bytes)";
                } catch (Exception e) {
                    attached = ", attachment unreadable: " + e;
                }
            }
            System.out.println("[host] handed to another app: " + sent.getAction() + " " + sent.getType() + " \""
                    + sent.getStringExtra(android.content.Intent.EXTRA_SUBJECT) + "\"" + attached);
        }
    }

    private View find(String what) {
        return AppRun.find(mActivity, what);
    }

    /**
     * Ends the views' fades before a drawing: the app fades views in and out on a screen switch, and the frames that
     * would play the fades out are not drawn here. A removed view's fade ends it (it leaves its parent), a shown
     * view's jumps to its end.
     */
    private static void endFades(View v) {
        android.view.animation.Animation a = v.getAnimation();
        if (a != null && !a.hasEnded()) {
            a.setStartTime(Long.MIN_VALUE / 4);
        }
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            g.clearDisappearingChildren();
            for (int i = 0; i < g.getChildCount(); i++) {
                endFades(g.getChildAt(i));
            }
        }
    }

    /** Draws the windows that show (the activity's, then dialogs and popups where they are) into a PNG. */
    private void shot(File file) throws Exception {
        View root = mActivity.getWindow().getDecorView();
        Bitmap bmp = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        for (View w : windows()) {
            if (!w.isShown()) {
                continue; // a hidden dialog's window
            }
            endFades(w);
            int[] at = new int[2];
            w.getLocationOnScreen(at);
            canvas.save();
            canvas.translate(at[0], at[1]);
            w.draw(canvas);
            canvas.restore();
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("[host] screenshot " + file.getAbsolutePath() + " (" + bmp.getWidth() + "x" + bmp.getHeight() + ")");
    }
}
