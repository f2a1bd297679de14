/*
 * Keeps the shopping cart of the photo workspace and stores checkout details with it, and renders
 * payment method logos. When the module is created, it gets the cart from the workspace module and
 * wraps it, with the resources factory and the XTCI service, in a cart manager from
 * CartManagerFactory. Every public change goes through that manager or the cart's property map and
 * then calls commit, which saves the cart on a background task while holding the manager's lock.
 * The remembered password is XORed with a fixed key and Base64-encoded before it goes into the
 * properties. Payment logos are decoded or drawn off the calling thread and handed back as a
 * future.
 */
package de.brilaro.cewe.applib.core.modules;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

import de.brilaro.cewe.app.CWModule;
import de.brilaro.cewe.app.CWModuleManager;
import de.brilaro.cewe.app.CriticalModuleException;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.cart.CEWECartProperties;
import de.brilaro.cewe.cart.CartManagerFactory;
import de.brilaro.cewe.project.CWWorkspace;
import de.brilaro.cewe.resources.CWResourcesFactory;
import de.brilaro.cewe.resources.module.CWMResources;
import de.brilaro.cewe.resources.module.CWMResourcesUpdateXTCIData;
import de.brilaro.cewe.xtci.CWMXTCIService;
import de.brilaro.cewe.xtci.XTCIService;
import de.brilaro.cewe.xtci.enums.CreditCard;
import de.brilaro.cewe.xtci.enums.OnlineTransferMethod;
import de.brilaro.cewe.xtci.enums.PaymentMethod;
import de.brilaro.core.app.ModuleDependency;
import de.brilaro.core.codec.binary.Base64;
import de.brilaro.core.concurrent.ExceptionCallback;
import de.brilaro.core.concurrent.GCD;
import de.brilaro.core.concurrent.ListenableFuture;
import de.brilaro.shoppingcart.Cart;
import de.brilaro.shoppingcart.AbstractCartManager;
import de.brilaro.shoppingcart.Order;

import java.io.UnsupportedEncodingException;
import java.util.concurrent.Callable;

public class CWMCart extends CWModule {
    public final static String ID = CWMCart.class.getName();
    /**
     * Repeating XOR key that encrypt and decrypt share, so stored values only read back with the
     * same bytes.
     */
    private final byte SECURE_KEY[] = "android_id".getBytes();
    /**
     * Class of the workspace module, looked up at creation time and cast to ICWMWorkspace.
     */
    private final Class<?> mClassWorkspace;
    private Cart mCart;
    /**
     * Created in cwModuleCreate, so every cart method needs that call to have run first.
     */
    private AbstractCartManager mCartmanager;
    private CWMConfiguration.CWCConfigPhotoworld mCfg;

    /**
     * Adds dependencies on resources, the XTCI service, the named order DAO module and the XTCI
     * data update to whatever the caller passes.
     */
    public CWMCart(Class<?> classWorkspace, String strOrderDAO, ModuleDependency... deps) {
        super(ID, ModuleDependency.mergeVar(deps, new ModuleDependency(CWMResources.ID), new ModuleDependency(CWMXTCIService.ID), new ModuleDependency(strOrderDAO), new ModuleDependency(CWMResourcesUpdateXTCIData.ID)));
        mClassWorkspace = classWorkspace;
    }


    /**
     * The order matters: mCart and mCfg must be set before the manager is built and before its
     * properties may be reset.
     */
    @Override
    protected void cwModuleCreate(CWModuleManager modmanager) throws CriticalModuleException {

        CWMResources resModule = modmanager.getModule(CWMResources.class);
        CWResourcesFactory factory = resModule.getFactory();
        CWMXTCIService modService = modmanager.getModule(CWMXTCIService.class);
        XTCIService xtcis = modService.getXTCI();


        ICWMWorkspace cwModule = (ICWMWorkspace) modmanager.getModule(mClassWorkspace);
        CWWorkspace cwprjmgr = cwModule.getWorkspace();

        mCfg = modmanager.getModule(CWMConfiguration.class).getPhotoworldConfiguration();
        // Looks up the same workspace module again, now only to get its cart.
        mCart = ((ICWMWorkspace) modmanager.getModule(mClassWorkspace)).getCart();

        mCartmanager = CartManagerFactory.manageCart(mCart, cwprjmgr, factory, xtcis);

        // Unless the configuration says vouchers are always kept, cart properties are reset on
        // each module creation.
        if (!mCfg.isAlwaysKeepVoucher()) {
            mCartmanager.resetProperties();
        }
    }

    @Override
    protected void cwModuleDestroy(CWModuleManager modmanager) {
    }

    /**
     * Builds a new CEWECartProperties wrapper over the cart's property map on each call.
     */
    public CEWECartProperties getProperties() {
        return new CEWECartProperties(mCart.getProperties());
    }

    /**
     * Returns early if any order already has this content id, so a project is never added twice
     * and no save is started.
     */
    public void addProject(String projectId) {
        for (Order order : mCart.getOrders()) {
            if (order.getContentId().equals(projectId)) {
                //already added
                return;
            }
        }

        mCartmanager.addOrder(projectId);
        commit();
    }

    /**
     * Removes every order for the project through the manager, then saves.
     */
    public void removeProject(String projectId) {
        mCartmanager.removeAll(projectId);
        commit();
    }

    public void setQuantity(Order order, int numberToSet) {
        mCartmanager.setCount(order, numberToSet);
        commit();
    }

    public int getNrOfProjectsInCart() {
        return getCartmanager().getCart().getOrders().size();
    }

    public boolean isCartEmpty() {
        return getCartmanager().getCart().getOrders().size() == 0;
    }


    /**
     * Login and password live in the cart's properties and are saved with the cart.
     */
    public void rememberLogin(String strLogin) {
        mCartmanager.getCart().getProperties().put("login", strLogin);
        commit();
    }

    public String getRememberedLogin() {
        return mCartmanager.getCart().getProperties().get("login");
    }

    public void rememberPassword(String strPass) {
        mCartmanager.getCart().getProperties().put("password", encrypt(strPass));
        commit();
    }

    /**
     * Returns null when no password was stored; otherwise reverses encrypt.
     */
    public String getRememberedPassword() {
        String strResult = mCartmanager.getCart().getProperties().get("password");
        if (strResult == null) {
            return strResult;
        } else {
            return decrypt(strResult);
        }
    }

    /**
     * Clears only the value of the entry, not the entry itself, then saves.
     */
    public void clearPassword() {
        mCartmanager.getCart().getProperties().getEntry("password").clearValue();
        commit();
    }

    /**
     * The UTF-8 bytes are XORed with SECURE_KEY and the result is Base64-encoded with the shown
     * flags, so it can be stored as a string property.
     */
    private String encrypt(String strPlaintext) {
        try {
            byte bytes[] = xor(strPlaintext.getBytes("UTF-8"), SECURE_KEY);
            return Base64.encodeToString(bytes, 26);
        } catch (UnsupportedEncodingException e) {
            //shall not happen
            throw new RuntimeException(e);
        }
    }

    /**
     * Exact inverse of encrypt: Base64-decode with the same flags, then XOR again, because XOR
     * with the same key gives back the input.
     */
    private String decrypt(String strEnc) {
        try {
            byte bytes[] = Base64.decode(strEnc, 26);
            byte result[] = xor(bytes, SECURE_KEY);
            return new String(result, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            //shall not happen
            throw new RuntimeException(e);
        }
    }

    /**
     * The key index wraps to 0 at the key's end, so the key repeats over longer input. With the
     * 10-byte key and 12 input bytes, bytes 10 and 11 use key bytes 0 and 1. The output is always
     * as long as the input.
     */
    private static byte[] xor(byte[] cleartext, byte[] secret) {
        int isecret = 0;
        byte result[] = new byte[cleartext.length];
        if (secret.length == 0) {
            throw new IllegalArgumentException("empty security key");
        }
        for (int i = 0; i < cleartext.length; i++) {
            result[i] = (byte) (cleartext[i] ^ secret[isecret]);
            isecret++;
            if (isecret >= secret.length) {
                isecret = 0;
            }
        }
        return result;
    }

    /**
     * Returns at once; the save runs on the GCD task "cart save", and any failure goes to
     * ExceptionCallback instead of the caller.
     */
    public void commit() {
        GCD.submit("cart save", new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                // Locking on the manager keeps two queued saves from writing the cart at the same
                // time.
                synchronized (getCartmanager()) {
                    getCartmanager().getCart().commit();
                    return null;
                }
            }
        }).addCallback(new ExceptionCallback());
    }

    /**
     * Orders are always removed; the voucher, cart reset and coupon data are kept when the
     * configuration says to always keep vouchers.
     */
    public void clear() {
        Cart cart = mCartmanager.getCart();

        cart.getOrders().clear();

        if (!mCfg.isAlwaysKeepVoucher()) {
            mCartmanager.resetCart();
            getProperties().setCouponData(null);
        }
        commit();
    }

    /**
     * clear already starts one save, and this starts a second one after it wipes every property,
     * including the remembered login and password.
     */
    public void clearAllProperties() {
        clear();
        CEWECartProperties cartProps = getProperties();
        cartProps.getProperties().clear();
        commit();
    }

    public AbstractCartManager getCartmanager() {
        return mCartmanager;
    }

    /**
     * The bitmap is made on a GCD task and comes back through the future. It is either a drawable
     * resource, text drawn on the invoice background, or a 128x64 red fill when no logo matches.
     */
    public ListenableFuture<Bitmap> getPaymentLogo(final Context context, final PaymentMethod payment, final CreditCard cc, final OnlineTransferMethod otm) {
        return GCD.submit("get payment logo", new Callable<Bitmap>() {
            @Override
            public Bitmap call() throws Exception {
                // Used as the starting text size, and setPaintTextSize shrinks it until the text
                // fits.
                final int MAX_WORDLENGTH = 80;
                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                Bitmap bitmap;
                switch (payment) {
                    case BRAZILIANCHECKCARD:
                        bitmap = drawStringOnBackground(paint, "Débito Automático", MAX_WORDLENGTH, 0xffe33036);
                        break;
                    case ONLINE_TRANSFER:
                        // Only IDEAL returns a logo here; every other transfer method falls
                        // through and picks a logo by the credit card value.
                        switch (otm) {
                            case IDEAL:
                                return BitmapFactory.decodeResource(context.getResources(), R.drawable.uis_checkout_paymethod_ideal);
                        }
                        // other transfer methods continue with the credit card logos
                    case CREDIT_CARD:
                        bitmap = null;
                        switch (cc) {
                            case DANKORT:
                                bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.uis_checkout_paymethod_dankort);
                                break;
                            case AMERICAN_EXPRESS:
                                bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.uis_checkout_paymethod_americanexpress);
                                break;
                            case CARTE_BLUE:
                            case CARTE_BLUE_NATIONALE:
                                bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.uis_checkout_paymethod_cartebleue);
                                break;
                            case MAESTRO:
                                bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.uis_checkout_paymethod_maestro);
                                break;
                            case VISA:
                                bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.uis_checkout_paymethod_visa);
                                break;
                            case MASTER_CARD:
                                bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.uis_checkout_paymethod_mastercard);
                                break;
                        }
                        // Card types without a case above leave bitmap null and get the red fill.
                        if (bitmap == null) {
                            bitmap = Bitmap.createBitmap(128, 64, Bitmap.Config.ARGB_8888);
                            bitmap.eraseColor(0xffff0000);
                        }
                        break;
                    case CASH_ON_DELIVERY:
                        bitmap = drawStringOnBackground(paint, context.getString(R.string.libcewe1_paymethod_cash_on_delivery), MAX_WORDLENGTH, 0xff6fa76c);
                        break;
                    case TRUSTLY:
                        bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.uis_checkout_paymethod_trustly);
                        break;
                    case BILL:
                        bitmap = drawStringOnBackground(paint, context.getString(R.string.libcewe1_paymethod_invoice), MAX_WORDLENGTH, 0xffdda139);
                        break;
                    case DEBIT_NOTE:
                        bitmap = drawStringOnBackground(paint, context.getString(R.string.libcewe1_paymethod_debit_note), MAX_WORDLENGTH, 0xffe33036);
                        break;
                    case PAYPAL:
                        bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.uis_checkout_paymethod_paypal);
                        break;
                    case SOFORTUEBERWEISUNG:
                        bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.uis_checkout_paymethod_sofort);
                        break;
                    case PAYU:
                        bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.uis_checkout_paymethod_payu);
                        break;
                    case PAYDIREKT:
                        bitmap = drawStringOnBackground(paint, "paydirekt", MAX_WORDLENGTH, 0xff6fa76c);
                        break;
                    case PAYROLL:
                        bitmap = drawStringOnBackground(paint, "Acme Gehaltsabrechnung", MAX_WORDLENGTH, 0xff6fa76c);
                        break;
                    // Payment methods without a case get the same red 128x64 fill.
                    default:
                        bitmap = Bitmap.createBitmap(128, 64, Bitmap.Config.ARGB_8888);
                        bitmap.eraseColor(0xffff0000);
                }
                return bitmap;
            }

            // Copies the decoded background as mutable ARGB_8888, because a Canvas can only draw
            // into a mutable bitmap. The same Paint is changed in place.
            private Bitmap drawStringOnBackground(Paint paint, String strText, int maxWordLength, int colorRGB) {

                Bitmap background = BitmapFactory.decodeResource(context.getResources(), R.drawable.uis_checkout_paymethod_invoice_bg);
                background = background.copy(Bitmap.Config.ARGB_8888, true);
                Canvas canvas = new Canvas(background);
                paint.setColor(colorRGB);
                paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));

                setPaintTextSize(paint, maxWordLength, strText, background);

                Rect bounds = new Rect();
                paint.getTextBounds(strText, 0, strText.length(), bounds);

                // Centers the text bounds: for a 300x100 background and 200x40 bounds, x = 50 and
                // the baseline y = 70, which puts the text in the middle of the height.
                int x = (background.getWidth() - bounds.width()) / 2;
                int y = (background.getHeight() + bounds.height()) / 2;

                canvas.drawText(strText, x, y, paint);

                return background;
            }

            // Leaves its result in the paint's text size, not in a return value.
            private void setPaintTextSize(Paint paint, int startTextSize, String strText, Bitmap background) {
                paint.setTextSize(startTextSize);

                float textWidth = paint.measureText(strText);
                // The text must leave 80 pixels of width free; for a 300-pixel background it may
                // be at most 220 pixels wide.
                int widthStringMax = background.getWidth() - 80;

                int textSize = startTextSize;
                boolean bFontfound = textWidth <= widthStringMax;
                while (bFontfound == false) {
                    textSize--;
                    paint.setTextSize(textSize);
                    textWidth = paint.measureText(strText); // actual width
                    if (textWidth <= widthStringMax) {
                        bFontfound = true;
                        break;
                    }
                    // Stops shrinking once the size is below 4 and keeps that size even if the
                    // text is still too wide, so the loop always ends.
                    if (textSize < 4) {
                        bFontfound = true;
                        break;
                    }
                }

            }

        });
    }
}
