/*
 * Loads every payment method offered for the current cart, sorts them into a fixed preference
 * order and caches a logo and a surcharge for each, then serves them by index as display models
 * for a payment selection list. Loading starts in the constructor and fills the list, the caches
 * and the preselected index, then signals mLoaded; callers should wait on isLoaded before calling
 * getCount, getItem or getPreselected. If loading fails, the list is cleared and the optional
 * handler decides whether to try again. If it declines, the list stays empty and the signal is
 * still sent. An entry is marked selectable only if it is in the allowed list given at
 * construction.
 */
package de.brilaro.cewe.applib.core.ui.task.checkoutexpress.payment;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.style.StyleSpan;

import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.modules.AbsCWMWorkspace;
import de.brilaro.cewe.applib.core.modules.CWMCart;
import de.brilaro.cewe.applib.core.ui.Formatter;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.backend.CEWECartManager;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.backend.CartIndicator;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.backend.Payment;
import de.brilaro.cewe.resources.module.CWMResources;
import de.brilaro.cewe.xtci.CWMXTCIService;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.cewe.xtci.enums.PaymentMethod;
import de.brilaro.core.concurrent.Forked;
import de.brilaro.core.concurrent.SimpleCondition;
import de.brilaro.core.i18n.Money;
import de.brilaro.shoppingcart.Cart;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.slf4j.LoggerFactory;

import std.annotations.NotInMain;

public class AdapterPayment {
    /**
     * Methods listed here come first, in this order; any other method follows them in its original
     * relative order (see sortPayment).
     */
    private static final PaymentMethod[] SORT_ORDER = new PaymentMethod[]{
            PaymentMethod.PAYMENT_AT_STORE,
            PaymentMethod.BILL,
            PaymentMethod.CREDIT_CARD,
            PaymentMethod.PAYPAL,
            PaymentMethod.DEBIT_NOTE
    };

    private List<Payment> mAllowedPayments;
    private List<Payment> mAllPaymentMethods;
    private UIController mController;
    private Payment mPreselectedPayment;
    /**
     * Stays -1 when the preselected payment is null or not among the loaded methods;
     * getPreselected then falls back to the first selectable entry.
     */
    private int mPreselected = -1;
    private Context mContext;

    /**
     * Filled by initAsync with one entry per loaded payment, at the same index as in the sorted
     * mAllPaymentMethods.
     */
    private Bitmap[] mImageCache;
    private Money[] mMoneyCache;
    /**
     * Signalled once loading ends, both after success and after the handler declines a retry.
     */
    private SimpleCondition mLoaded = new SimpleCondition();

    /**
     * Returning true repeats the whole fetch; returning false ends loading with an empty list.
     */
    public interface ErrorHandler {
        @NotInMain
        boolean retryOnError(Throwable t);
    }

    /**
     * Creates an Adapter for the selection of payments
     *
     * @param controller
     * @param allowed
     * @param handler    may be null, if called, its called 'notInUiThread'
     * @throws Exception
     */
    public AdapterPayment(UIController controller, List<Payment> allowed, Payment preSelected, final ErrorHandler handler) throws Exception {
        super();
        mController = controller;
        mContext = mController.getContext();
        mAllowedPayments = allowed;
        mAllPaymentMethods = new ArrayList<Payment>();
        mPreselectedPayment = preSelected;
        // Loading starts here, so the adapter's data may not be ready when the constructor
        // returns.
        init(controller, handler);
    }

    private void init(final UIController controller, final ErrorHandler handler) {
        Forked.fork(() -> {
            boolean retry = true;
            while (retry) {
                try {
                    // Builds a new Cart from the cart manager's current cart and passes it with
                    // the workspace and an empty set of cart indicators.
                    mAllPaymentMethods.addAll(CEWECartManager.getAllPayments(controller.getCEWE().getModule(CWMXTCIService.class).getXTCI(), new Cart(controller.getCEWE().getModule(CWMCart.class).getCartmanager().getCart()), controller.getCEWE().getModule(AbsCWMWorkspace.class).getWorkspace(), new HashSet<CartIndicator>()));
                    // Runs inside the try, so a failing logo or price lookup also takes the
                    // clear-and-retry path.
                    initAsync();
                    retry = false;
                } catch (Exception e) {
                    // Drops partial results so that a retry does not append duplicates.
                    mAllPaymentMethods.clear();
                    // A null handler means the first failure ends loading.
                    retry = handler != null && handler.retryOnError(e);
                }
            }
            // Reached after success or after a declined retry, so isLoaded returns in both cases.
            mLoaded.signal();

        });
    }

    /**
     * Awaits till the data is loaded
     *
     * @throws InterruptedException
     */
    public void isLoaded() throws InterruptedException {
        mLoaded.await();
    }

    private void initAsync() throws Exception {
        // Sorting must come before the index lookup and the cache filling so that cache positions
        // match list positions.
        sortPayment(mAllPaymentMethods);
        // indexOf compares with Payment.equals and gives -1 when there is no match.
        mPreselected = mAllPaymentMethods.indexOf(mPreselectedPayment);
        mImageCache = new Bitmap[mAllPaymentMethods.size()];
        mMoneyCache = new Money[mAllPaymentMethods.size()];
        for (int i = 0; i < mAllPaymentMethods.size(); i++) {
            Payment payment = mAllPaymentMethods.get(i);
            // get() is called inside the loop, so every logo is fetched before loading is
            // signalled.
            Bitmap bmp = mController.getCEWE().getModule(CWMCart.class).getPaymentLogo(mContext, payment.getMethod(), payment.getCreditCard(), payment.getOnlineTransferMethod()).get();
            Money money = mController.getCEWE().getModule(CWMResources.class).getFactory().getArticleProvider().getPaymentPrice(payment.getMethod());
            // A missing price is logged and replaced by zero in the cart currency, which getItem
            // shows as no surcharge.
            if (money == null) {
                LoggerFactory.getLogger(getClass()).error("failed to get paymentprice for {}", payment.getMethod());
                money = Money.moneyOf(mController.getCEWE().getModule(CWMCart.class).getProperties().getCurrency(), 0L);
            }
            mImageCache[i] = bmp;
            mMoneyCache[i] = money;
        }
    }

    /**
     * Returns the preselected index if that entry exists and is allowed, otherwise the first
     * selectable index. Example: sorted [BILL, PAYPAL] with BILL preselected but only PAYPAL
     * allowed gives 1.
     */
    public int getPreselected() {
        if (getItem(mPreselected) != null && getItem(mPreselected).isSelectable()) {
            return mPreselected;
        } else {
            for (int i = 0; i < getCount(); i++) {
                if (getItem(i) != null && getItem(i).isSelectable()) {
                    return i;
                }
            }
        }
        // Also returned for an empty list or when nothing is selectable, so index 0 may map to
        // null or to an unselectable entry.
        return 0;
    }

    /**
     * Stable bucket pass: for each method in SORT_ORDER, it moves the matching payments out of a
     * working copy in their existing order, then appends the leftovers. Example:
     * [SOFORTUEBERWEISUNG, PAYPAL, BILL] becomes [BILL, PAYPAL, SOFORTUEBERWEISUNG].
     */
    private static void sortPayment(List<Payment> payments) {
        List<Payment> tmp = new ArrayList<Payment>(payments);
        List<Payment> sorted = new ArrayList<Payment>(payments.size());
        for (PaymentMethod pm : SORT_ORDER) {
            for (Iterator<Payment> iter = tmp.iterator(); iter.hasNext(); ) {
                Payment payment = iter.next();
                if (payment.getMethod() == pm) {
                    sorted.add(payment);
                    iter.remove();
                }
            }
        }
        sorted.addAll(tmp);
        // The list is rewritten in place because the caller keeps this same list reference.
        payments.clear();
        payments.addAll(sorted);
    }

    public int getCount() {
        return mAllPaymentMethods.size();
    }

    public ModelPayment getItem(int index) {
        // Any index outside the list, including the -1 default, yields null.
        if (index > -1 && index < mAllPaymentMethods.size()) {
            Payment payment = mAllPaymentMethods.get(index);
            Money money = mMoneyCache[index];
            // A nonzero surcharge is shown as "(+amount)"; a zero amount gives an empty tag.
            String price = money.intValue() != 0 ? "(+" + Formatter.formatMoney(mContext, money) + ")" : "";
            SpannableString priceTag = new SpannableString(price);
            // Bolds the whole tag; for an empty tag the span covers 0 to 0.
            priceTag.setSpan(new StyleSpan(Typeface.BOLD), 0, priceTag.length(), 0);
            try {
                // Selectability is decided by equals against the allowed list, and a new model is
                // built on every call.
                return new ModelPayment(payment, mAllowedPayments.contains(payment), getPaymentName(payment), getPaymentDescription(payment), priceTag);
            } catch (EntityNotFoundException e) {
                // A failed description lookup yields null, which getPreselected treats as not
                // selectable.
                return null;
            }

        } else {
            return null;
        }
    }

    public String getPaymentName(Payment payment) {
        return getPaymentName(mContext, payment);
    }

    /**
     * Some names come from string resources and others are fixed brand texts. A null card or
     * transfer variant gets the generic name; ONLINE_TRANSFER with a variant other than IDEAL, and
     * any method not listed here, give an empty string.
     */
    public static String getPaymentName(Context mContext, Payment payment) {
        switch (payment.getMethod()) {
            case PAYMENT_AT_STORE:
                return mContext.getString(R.string.libcewe1_paymethod_payment_at_store);
            case CASH_ON_DELIVERY:
                return mContext.getString(R.string.libcewe1_paymethod_cash_on_delivery);
            case BILL:
                return mContext.getString(R.string.libcewe1_paymethod_invoice);
            case ONLINE_TRANSFER:
                if (payment.getOnlineTransferMethod() == null)
                    return "Online Transfer";
                else {
                    switch (payment.getOnlineTransferMethod()) {
                        case IDEAL:
                            return "iDeal";
                        default:
                            return "";
                    }
                }
            case DEBIT_NOTE:
                return mContext.getString(R.string.libcewe1_paymethod_debit_note);
            case PAYDIREKT:
                return "paydirekt";
            case PAYPAL:
                return "Paypal";
            case PAYU:
                return "PayU";
            case BRAZILIANCHECKCARD:
                return "Débito Automático";
            case CREDIT_CARD:
                if (payment.getCreditCard() == null)
                    return mContext.getString(R.string.libcewe1_paymethod_credit_card);
                else {
                    switch (payment.getCreditCard()) {
                        case VISA:
                            return "Visa";
                        case MASTER_CARD:
                            return "MasterCard";
                        case MAESTRO:
                            return "Maestro";
                        case AMERICAN_EXPRESS:
                            return "American Express";
                        case DANKORT:
                            return "Dankort";
                        case CARTE_BLUE:
                            return "Carte Bleue";
                        case CARTE_BLUE_NATIONALE:
                            return "Carte Bleue Nationale";
                        default:
                            return mContext.getString(R.string.libcewe1_paymethod_credit_card);
                    }
                }
            case SOFORTUEBERWEISUNG:
                return "Sofortüberweisung";
            case TRUSTLY:
                return "Trustly";
        }
        return "";
    }

    /**
     * Several methods share one string resource. PAYMENT_AT_STORE is the only case that formats in
     * the service provider's key account name, which may throw EntityNotFoundException. A null
     * payment gets a fixed text.
     */
    public String getPaymentDescription(Payment payment) throws EntityNotFoundException {
        if (payment == null)
            return "no payments available";
        switch (payment.getMethod()) {
            case PAYMENT_AT_STORE:
                // Uses the applib CWMResources module, not the resources-module CWMResources
                // imported above for prices.
                return String.format(mController.getContext().getString(R.string.form_payment_pickup_at_store), mController.getCEWE().getModule(de.brilaro.cewe.applib.core.modules.CWMResources.class).getFactory().getServiceProvider().getKeyaccountName());
            case CASH_ON_DELIVERY:
                return mController.getContext().getString(R.string.sc_constraint_cashdelivery_for_free);
            case BILL:
                return mController.getContext().getString(R.string.sc_constraint_invoice);
            case DEBIT_NOTE:
            case CREDIT_CARD:
            case PAYPAL:
            case PAYDIREKT:
                return mController.getContext().getString(R.string.form_payment_payementlaststep);
            case PAYU:
            case BRAZILIANCHECKCARD:
            case ONLINE_TRANSFER:
            case SOFORTUEBERWEISUNG:
            case TRUSTLY:
                return mController.getContext().getString(R.string.form_payment_late_payment);
            default:
                return "";
        }
    }

    /**
     * Snapshot of one list entry, built fresh by getItem, so a held instance does not follow later
     * changes to the adapter.
     */
    public static class ModelPayment {
        Payment payment;
        boolean isSelectable;
        String name;
        String description;
        SpannableString priceTag;

        public ModelPayment(Payment payment, boolean isSelectable, String name, String description, SpannableString priceTag) {
            super();
            this.payment = payment;
            this.isSelectable = isSelectable;
            this.name = name;
            this.description = description;
            this.priceTag = priceTag;
        }

        public String getName() {
            return name;
        }

        public Payment getPayment() {
            return payment;
        }

        public boolean isSelectable() {
            return isSelectable;
        }

        public String getDescription() {
            return description;
        }

        public SpannableString getPriceTag() {
            return priceTag;
        }


    }
}
