package de.brilaro.cewe.cewefotowelt;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import de.brilaro.cewe.applib.core.modules.CWMCart;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.UIS_CheckoutExpress;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.login.ViewShortRegister;
import de.brilaro.cewe.applib.core.ui.task.ordersuccess.UIS_OrderSuccess;
import de.brilaro.cewe.applib.core.ui.task.shoppingcart.generic.UIS_ShoppingcartGeneric;
import de.brilaro.cewe.applib.core.ui.task.workspace.UIS_Workspace;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.UIS_MainStart;
import de.brilaro.cewe.prints.CWProjectXTCIPrints;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.project.CWWorkspace;
import de.brilaro.cewe.resources.CWResourcesFactory;
import de.brilaro.cewe.resources.module.CWMResources;
import de.brilaro.core.concurrent.ListenableFuture;
import de.brilaro.projectmanager.meta.DTProjectStatus;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import std.datasource.DS;
import std.datasource.VFS;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;

/**
 * Cart, checkout and purchase, price list and store finder from the app's start: prints projects go into the
 * cart (as an editor's order does), the side menu's cart shows them, the checkout's login goes when the checkout is
 * left with up, a new user registers in the checkout, a wrong coupon is refused and a known one lowers the total, the
 * billing address is entered (an empty field is told), the order is delivered by mail, paid by invoice and bought (a first try the ordering service refuses is told); picking up in a store chooses the
 * store in the finder around the device's position and pays at the store; the side menu's prices show the photos'
 * table; paying with PayPal, whose page (the stand-in's) answers unpaid, leaves the order unfinished and the cart
 * full. The ordering stand-in holds the declared orders, their files and their finish.
 */
@RunWith(RobolectricTestRunner.class)
public class CommerceAppTest {
    static final String USER = "anna@mail.example";
    static final String PASSWORD = "secret";
    /** the photo print of the first-run resource set */
    static final int PRINT = 1301;

    /** A prints project of one photo (a JPEG in the photos folder) as a print of the article. */
    static String printsProject(CWWorkspace ws, File photos, String name) throws Exception {
        BufferedImage img = new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.ORANGE);
        g.fillRect(0, 0, 300, 200);
        g.dispose();
        ImageIO.write(img, "jpg", new File(photos, name + ".jpg"));
        CWProjectXTCIPrints p = ws.create(CWProjectXTCIPrints.class, name, DTProjectStatus.ProjectStatus.Normal).get();
        p.initEmpty(name, Collections.singletonList(Id.create(photos.getName(), name + ".jpg")), Integer.toString(PRINT));
        assertTrue(p.save(CWProject.SafeKind.User).isOk());
        String id = p.getId();
        p.destroy();
        return id;
    }

    /** The photos the projects show and the print's construction manual, as an installed resource download has them. */
    static File installPrints(AppRun run) throws Exception {
        // the folder's name is the data source's id: every test's photos are its own
        File photos = Files.createTempDirectory("photos").toFile();
        run.app.getVFSPool().add(VFS.subDataSource(photos.getName(), photos).get());
        CWResourcesFactory res = run.controller().getCEWE().getModule(CWMResources.class).getFactory();
        assertTrue(DS.writeUTF8(res.getResources(), Path.create("manuals", PRINT + ".xml"),
                "<manual width='1000' height='1500'><density production='300' yellowAbove='150' greenAbove='250'/></manual>").isOk());
        return photos;
    }

    static void type(ActivityCeweFotowelt act, String field, String text) throws InterruptedException {
        View v = AppRun.find(act, field);
        while (v != null && !(v instanceof EditText)) {
            v = v instanceof ViewGroup ? AppRun.firstEdit((ViewGroup) v) : null;
        }
        assertTrue("no field " + field + ": " + AppRun.screenTexts(act), v != null);
        v.requestFocus();
        ((EditText) v).setText(text);
        AppRun.settle(0.5);
    }

    /** Clicks the shown button with the text, else the text's clickable view. */
    static void press(ActivityCeweFotowelt act, String text) throws InterruptedException {
        List<View> all = new ArrayList<>();
        for (View root : AppRun.windows(act)) {
            AppRun.collect(root, all, true);
        }
        for (View v : all) {
            if (v instanceof Button && text.equals(String.valueOf(((Button) v).getText()))) {
                v.performClick();
                AppRun.settle(1);
                return;
            }
        }
        // else the text's clickable view
        AppRun.tap(act, text);
    }

    /** Clicks the text in the topmost window that shows it (a dialog over the screen), through its list if in one. */
    static void tapOnTop(ActivityCeweFotowelt act, String text) throws InterruptedException {
        List<View> roots = AppRun.windows(act);
        for (int i = roots.size() - 1; i >= 0; i--) {
            List<View> all = new ArrayList<>();
            AppRun.collect(roots.get(i), all, true);
            for (View v : all) {
                if (v instanceof android.widget.TextView && String.valueOf(((android.widget.TextView) v).getText()).trim().startsWith(text)) {
                    for (View c = v; c.getParent() instanceof View; c = (View) c.getParent()) {
                        if (c.getParent() instanceof android.widget.AdapterView) {
                            android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) c.getParent();
                            int pos = list.getPositionForView(c);
                            list.performItemClick(c, pos, list.getItemIdAtPosition(pos));
                            AppRun.settle(1);
                            return;
                        }
                    }
                    while (!v.isClickable() && v.getParent() instanceof View) {
                        v = (View) v.getParent();
                    }
                    v.performClick();
                    AppRun.settle(1);
                    return;
                }
            }
        }
        throw new AssertionError("no " + text + " in " + AppRun.screenTexts(act));
    }

    static void showsSoon(ActivityCeweFotowelt act, String text, int seconds) throws InterruptedException {
        assertTrue(text + " not in " + AppRun.screenTexts(act), AppRun.waitFor(() -> AppRun.find(act, text) != null, seconds));
    }

    /** Runs the looper with its clock moving on (delayed posts, as dialogs close with) until the condition holds. */
    static boolean waitWithClock(java.util.function.BooleanSupplier condition, int seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
            AppRun.settle(0.2);
        }
        return condition.getAsBoolean();
    }

    /** The requests of the type that the ordering stand-in got. */
    static List<org.w3c.dom.Element> requests(AppRun run, String type) {
        List<org.w3c.dom.Element> out = new ArrayList<>();
        for (org.w3c.dom.Document d : run.xtci.requests()) {
            if (type.equals(d.getDocumentElement().getAttribute("type"))) {
                out.add(d.getDocumentElement());
            }
        }
        return out;
    }

    @Test
    public void cartCheckoutAndPurchase() throws Exception {
        try (AppRun run = new AppRun()) {
            run.setupDone();
            ActivityCeweFotowelt act = run.start();
            assertTrue("start: " + AppRun.screenTexts(act), AppRun.waitFor(() -> run.screen() instanceof UIS_MainStart, 60));
            File photos = installPrints(run);
            CWMCart cart = run.controller().getCEWE().getModule(CWMCart.class);
            cart.addProject(printsProject(run.controller().getWorkspace(), photos, "Summer"));
            cart.addProject(printsProject(run.controller().getWorkspace(), photos, "Winter"));

            // the side menu reads the cart's state when a screen builds it: the projects screen's menu has the cart
            WorkspaceAppTest.sideMenu(run, act, "My projects");
            assertTrue(AppRun.waitFor(() -> run.screen() instanceof UIS_Workspace, 20));
            WorkspaceAppTest.sideMenu(run, act, "Shopping cart");
            assertTrue("cart: " + AppRun.screenTexts(act), AppRun.waitFor(() -> run.screen() instanceof UIS_ShoppingcartGeneric, 20));
            // both prints at the stand-in's price of article 1301 (13.99), the subtotal without postage
            showsSoon(act, "Summer", 20);
            showsSoon(act, "Winter", 20);
            showsSoon(act, "€27.98", 20);

            // the checkout asks for the login first; up leaves the checkout, and its login with it
            press(act, "To checkout");
            assertTrue(AppRun.waitFor(() -> run.screen() instanceof UIS_CheckoutExpress, 20));
            showsSoon(act, "Password", 20);
            act.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(android.R.id.home));
            assertTrue(waitWithClock(() -> run.screen() instanceof UIS_ShoppingcartGeneric && AppRun.find(act, "To checkout") != null, 20));
            assertTrue(AppRun.screenTexts(act).toString(), AppRun.find(act, "Password") == null);
            // again: a new user registers there
            press(act, "To checkout");
            showsSoon(act, "Register", 20);
            AppRun.tap(act, "Register");
            showsSoon(act, "First name", 20);
            AppRun.type(act, "First name", "Anna");
            AppRun.type(act, "Last name", "Berg");
            AppRun.type(act, "E-mail", USER);
            AppRun.type(act, "Password", PASSWORD);
            AppRun.tap(act, "Register");
            showsSoon(act, "Signed in as", 20);
            showsSoon(act, "You are registered.", 20);
            press(act, "OK");
            // with the postage of 4.99
            showsSoon(act, "€32.97", 20);

            // a code the server does not know is refused, the total stays
            type(act, "Coupon code", "NOSUCH");
            press(act, "Apply");
            showsSoon(act, "The coupon NOSUCH is not available and was removed.", 20);
            press(act, "OK");
            assertTrue(AppRun.find(act, "€32.97") != null);
            // the spring coupon takes 5 euros off
            type(act, "Coupon code", "SPRING5");
            press(act, "Apply");
            showsSoon(act, "-€5.00", 20);
            showsSoon(act, "€27.97", 20);

            // buying asks for what is missing: the billing address (an empty field is told and nothing is sent), the
            // delivery (by mail, to the billing address), then the payment
            press(act, "Buy now");
            assertTrue(waitWithClock(() -> AppRun.find(act, "Choose an address") != null, 20));
            String[][] address = {{"First name", "Anna"}, {"Last name", "Berg"}, {"Street", "Hafenstr."}, {"Postcode", "28195"},
                    {"City", "Bremen"}, {"Country (ISO code)", "DE"}};
            for (String[] field : address) {
                AppRun.type(act, field[0], field[1]);
            }
            AppRun.tap(act, "Save");
            EditText houseNo = (EditText) AppRun.find(act, "House number", AppRun.FIELD, 1);
            assertTrue(String.valueOf(houseNo.getError()), "Please fill in this field.".equals(String.valueOf(houseNo.getError())));
            assertTrue(requests(run, "updateUser").isEmpty());
            AppRun.type(act, "House number", "7");
            AppRun.tap(act, "Save");
            assertTrue(waitWithClock(() -> AppRun.find(act, "Choose an address") == null, 20));
            press(act, "Buy now");
            assertTrue(waitWithClock(() -> AppRun.find(act, "Delivery by mail") != null, 20));
            tapOnTop(act, "Delivery by mail");
            assertTrue(waitWithClock(() -> AppRun.find(act, "Choose an address") != null, 20));
            tapOnTop(act, "Same as the billing address");
            assertTrue(waitWithClock(() -> AppRun.find(act, "Choose an address") == null, 20));
            press(act, "Buy now");
            assertTrue(waitWithClock(() -> AppRun.find(act, "Pay by invoice after delivery") != null, 20));
            tapOnTop(act, "Invoice");
            press(act, "OK");
            assertTrue(AppRun.screenTexts(act).toString(), waitWithClock(() -> AppRun.find(act, "Pay by invoice after delivery") == null, 20));
            assertTrue(waitWithClock(() -> AppRun.find(act, "Invoice") != null, 20));

            // the ordering service refuses the first try: the app goes back to the checkout and tells the user
            run.xtci.refuseNextOrder("the order is not taken");
            press(act, "Buy now");
            assertTrue(AppRun.screenTexts(act).toString(), waitWithClock(() -> AppRun.find(act, "An error occurred. Send a report so it can be fixed?") != null, 60));
            press(act, "Cancel");
            assertTrue(waitWithClock(() -> run.screen() instanceof UIS_CheckoutExpress, 20));

            // the order is declared with the invoice, its files go up, it is finished and the success shows
            press(act, "Buy now");
            assertTrue(AppRun.screenTexts(act).toString(), waitWithClock(() -> run.screen() instanceof UIS_OrderSuccess, 60));
            showsSoon(act, "Thank you for your order", 20);
            showsSoon(act, "Your order ORD-1001 has been placed.", 20);
            List<org.w3c.dom.Element> declared = requests(run, "declareOrder");
            assertTrue(declared.size() == 2);
            assertTrue("3".equals(((org.w3c.dom.Element) declared.get(1).getElementsByTagName("pay_method").item(0)).getAttribute("id")));
            assertFalse(run.xtci.uploaded().isEmpty());
            assertTrue(requests(run, "finishOrder").size() == 1);
        }
    }

    /** The register dialog closed by a plain dismiss after a register tap on an empty form answers not registered. */
    @Test
    public void registerDialogClosedAfterAnEmptyFormAnswersFalse() throws Exception {
        try (AppRun run = new AppRun()) {
            run.setupDone();
            ActivityCeweFotowelt act = run.start();
            assertTrue("start: " + AppRun.screenTexts(act), AppRun.waitFor(() -> run.screen() instanceof UIS_MainStart, 60));
            ListenableFuture<Boolean> registered = ViewShortRegister.showAsDialog(run.controller(), null, null);
            showsSoon(act, "First name", 20);
            press(act, "Register");
            org.robolectric.shadows.ShadowDialog.getLatestDialog().cancel();
            assertTrue(waitWithClock(registered::isDone, 10));
            assertFalse(registered.get());
        }
    }

    /** The price list from the side menu: the categories, then the photos' table at the stand-in's prices. */
    @Test
    public void priceListFromTheSideMenu() throws Exception {
        try (AppRun run = new AppRun()) {
            run.setupDone();
            ActivityCeweFotowelt act = run.start();
            assertTrue("start: " + AppRun.screenTexts(act), AppRun.waitFor(() -> run.screen() instanceof UIS_MainStart, 60));
            WorkspaceAppTest.sideMenu(run, act, "Prices");
            showsSoon(act, "Photos", 20);
            AppRun.tap(act, "Photos");
            // the photos' entry from 13.99, its table with the print (1301) at 13.99 and the postage at 4.99
            showsSoon(act, "€13.99*", 30);
            AppRun.tap(act, "€13.99*");
            assertTrue(AppRun.screenTexts(act).toString(), waitWithClock(() -> AppRun.find(act, "Article 1301") != null, 20));
            assertTrue(AppRun.find(act, "€4.99") != null);
        }
    }

    /**
     * Store finder and purchase: picking up in a store chooses the store in the finder's list, pays at the
     * store (no provider) and the order is placed for that store.
     */
    @Test
    public void pickUpInAStoreFoundInTheFinder() throws Exception {
        try (AppRun run = new AppRun()) {
            run.xtci.addUser(USER, PASSWORD);
            run.setupDone();
            ActivityCeweFotowelt act = run.start();
            assertTrue("start: " + AppRun.screenTexts(act), AppRun.waitFor(() -> run.screen() instanceof UIS_MainStart, 60));
            File photos = installPrints(run);
            run.controller().getCEWE().getModule(CWMCart.class).addProject(printsProject(run.controller().getWorkspace(), photos, "Harbour"));
            WorkspaceAppTest.sideMenu(run, act, "My projects");
            assertTrue(AppRun.waitFor(() -> run.screen() instanceof UIS_Workspace, 20));
            WorkspaceAppTest.sideMenu(run, act, "Shopping cart");
            showsSoon(act, "Harbour", 20);
            press(act, "To checkout");
            showsSoon(act, "Password", 20);
            type(act, "E-mail", USER);
            type(act, "Password", PASSWORD);
            press(act, "Log in");
            showsSoon(act, "Signed in as", 20);

            // the finder asks for the location: granted
            org.robolectric.Shadows.shadowOf(run.app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION,
                    android.Manifest.permission.ACCESS_COARSE_LOCATION);
            // the device stands in Bremen
            android.location.LocationManager lm = (android.location.LocationManager) run.app.getSystemService(android.content.Context.LOCATION_SERVICE);
            org.robolectric.shadows.ShadowLocationManager locations = org.robolectric.Shadows.shadowOf(lm);
            locations.setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);
            android.location.Location bremen = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
            bremen.setLatitude(53.08);
            bremen.setLongitude(8.80);
            bremen.setTime(System.currentTimeMillis());
            locations.setLastKnownLocation(android.location.LocationManager.GPS_PROVIDER, bremen);
            press(act, "Buy now");
            assertTrue(waitWithClock(() -> AppRun.find(act, "Delivery by mail") != null, 20));
            tapOnTop(act, "Pick up in store");
            // the stores around the device, the one in Bremen nearest
            assertTrue(AppRun.screenTexts(act).toString(), waitWithClock(() -> AppRun.find(act, "0.1 km") != null, 30));
            List<String> texts = AppRun.screenTexts(act);
            assertTrue(texts.toString(), texts.indexOf("Fotoshop am Hafen") < texts.indexOf("Fotoshop Nord"));
            assertTrue(texts.toString(), texts.indexOf("Fotoshop Nord") < texts.indexOf("Fotoshop Mitte"));
            tapOnTop(act, "Fotoshop am Hafen");
            // the chosen store shows under the list too
            assertTrue(waitWithClock(() -> Collections.frequency(AppRun.screenTexts(act), "Fotoshop am Hafen") == 2, 20));
            press(act, "Choose a store");
            // the finder closes, the checkout's shipping names the store
            assertTrue(waitWithClock(() -> AppRun.find(act, "Choose a store") == null, 20));
            assertTrue(waitWithClock(() -> AppRun.find(act, "Fotoshop am Hafen") != null, 20));

            // paid at the store: no provider, the order is placed at once
            press(act, "Buy now");
            assertTrue(waitWithClock(() -> AppRun.find(act, "You pay when you pick up your order") != null, 20));
            tapOnTop(act, "Payment at the store");
            press(act, "OK");
            assertTrue(waitWithClock(() -> AppRun.find(act, "You pay when you pick up your order") == null, 20));
            assertTrue(waitWithClock(() -> AppRun.find(act, "Payment at the store") != null, 20));
            press(act, "Buy now");
            assertTrue(AppRun.screenTexts(act).toString(), waitWithClock(() -> run.screen() instanceof UIS_OrderSuccess, 60));
            showsSoon(act, "Thank you for your order", 20);
            List<org.w3c.dom.Element> declared = requests(run, "declareOrder");
            assertTrue(declared.size() == 1);
            // the order is for the chosen store
            assertTrue("103".equals(((org.w3c.dom.Element) declared.get(0).getElementsByTagName("location").item(0)).getAttribute("id")));
            assertTrue("0".equals(((org.w3c.dom.Element) declared.get(0).getElementsByTagName("pay_method").item(0)).getAttribute("id")));
            assertTrue(requests(run, "finishOrder").size() == 1);
        }
    }

    /**
     * Purchase with a provider: PayPal's page (the stand-in's) answers unpaid, the app says the purchase failed and
     * goes back to the checkout; the order is not finished and the cart keeps the project.
     */
    @Test
    public void providerPageUnpaidLeavesTheOrderOpen() throws Exception {
        try (AppRun run = new AppRun()) {
            run.xtci.addUser(USER, PASSWORD);
            run.setupDone();
            ActivityCeweFotowelt act = run.start();
            assertTrue("start: " + AppRun.screenTexts(act), AppRun.waitFor(() -> run.screen() instanceof UIS_MainStart, 60));
            File photos = installPrints(run);
            CWMCart cart = run.controller().getCEWE().getModule(CWMCart.class);
            cart.addProject(printsProject(run.controller().getWorkspace(), photos, "Autumn"));
            WorkspaceAppTest.sideMenu(run, act, "My projects");
            assertTrue(AppRun.waitFor(() -> run.screen() instanceof UIS_Workspace, 20));
            WorkspaceAppTest.sideMenu(run, act, "Shopping cart");
            showsSoon(act, "Autumn", 20);
            press(act, "To checkout");
            showsSoon(act, "Password", 20);
            type(act, "E-mail", USER);
            type(act, "Password", PASSWORD);
            press(act, "Log in");
            showsSoon(act, "Signed in as", 20);

            press(act, "Buy now");
            assertTrue(waitWithClock(() -> AppRun.find(act, "Delivery by mail") != null, 20));
            tapOnTop(act, "Delivery by mail");
            assertTrue(waitWithClock(() -> AppRun.find(act, "Choose an address") != null, 20));
            tapOnTop(act, "Same as the billing address");
            assertTrue(waitWithClock(() -> AppRun.find(act, "Choose an address") == null, 20));
            press(act, "Buy now");
            assertTrue(waitWithClock(() -> AppRun.find(act, "You pay in the last step.") != null, 20));
            tapOnTop(act, "Paypal");
            press(act, "OK");
            assertTrue(waitWithClock(() -> AppRun.find(act, "You pay in the last step.") == null, 20));
            // the checkout shows the payment once it has the cart's new state (its model follows a moment later)
            assertTrue(waitWithClock(() -> AppRun.find(act, "Paypal") != null, 20));
            waitWithClock(() -> false, 2);
            press(act, "Buy now");

            // declared with PayPal, not paid at its page: the purchase fails, back at the checkout, not finished
            assertTrue(waitWithClock(() -> requests(run, "declareOrder").size() == 1, 60));
            assertTrue(waitWithClock(() -> run.screen() instanceof UIS_CheckoutExpress && AppRun.find(act, "Buy now") != null, 60));
            assertTrue("14".equals(((org.w3c.dom.Element) requests(run, "declareOrder").get(0).getElementsByTagName("pay_method").item(0)).getAttribute("id")));
            assertTrue(requests(run, "finishOrder").isEmpty());
            assertFalse(cart.isCartEmpty());
        }
    }
}
