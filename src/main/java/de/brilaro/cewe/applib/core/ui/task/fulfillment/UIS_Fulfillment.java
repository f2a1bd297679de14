package de.brilaro.cewe.applib.core.ui.task.fulfillment;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import org.slf4j.LoggerFactory;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.lifecycle.AbsUserInterfaceState;
import de.brilaro.android.core.ui.lifecycle.SwitchingException;
import de.brilaro.android.core.ui.lifecycle.UIStates;
import de.brilaro.android.core.ui.lifecycle.ViewPleaseWait;
import de.brilaro.cewe.applib.core.AbsActivityCewe;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.modules.AbsCWMWorkspace;
import de.brilaro.cewe.applib.core.modules.CWMCart;
import de.brilaro.cewe.applib.core.modules.CWMFulfillment;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.AbsUIS;
import de.brilaro.cewe.applib.core.ui.task.ProjectSpecifics;
import de.brilaro.cewe.applib.core.ui.views.future.DefaultFutureManager;
import de.brilaro.cewe.cart.FormBasedPaymentData;
import de.brilaro.cewe.cart.ProviderResponse;
import de.brilaro.cewe.cart.XTCIFulfillmentFrontendService;
import de.brilaro.cewe.cart.XTCIFulfillmentProcessor;
import de.brilaro.cewe.project.DTOrderInformation;
import de.brilaro.cewe.resources.module.CWMResources;
import de.brilaro.cewe.xtci.CWMXTCIService;
import de.brilaro.cewe.xtci.enums.SessionEndReason;
import de.brilaro.core.concurrent.Forked;
import de.brilaro.core.mbus.MessageBusFactory;
import de.brilaro.shoppingcart.CartOrderpartsCalculations;

/**
 * The purchase of the checked-out cart: the {@link XTCIFulfillmentProcessor} makes the order files, declares,
 * pays, uploads and finishes the orders at the ordering service; this screen is its frontend (progress, the
 * questions it asks, a form-based payment at the provider's page) and goes on to the order success screen, or
 * back to the checkout when the purchase fails.
 */
public class UIS_Fulfillment<UICtrl extends UIController<?>, Act extends AbsActivityCewe<?>> extends AbsUIS<UICtrl, Act>
        implements XTCIFulfillmentFrontendService {

    private static XTCIFulfillmentProcessor sProcessor;
    /** the working folder and workspace the processor was made for: another app instance makes its own */
    private static File sProcessorDir;
    private static Object sProcessorWorkspace;

    private final ViewPleaseWait mWait;
    private final CartOrderpartsCalculations mCalculations;
    private volatile String mPurchaseId;

    /**
     * The screen that buys the calculated cart.
     */
    public static AbsUserInterfaceState order(UIController<?> controller, CartOrderpartsCalculations calculations) throws SwitchingException {
        return new UIS_Fulfillment<>(controller, calculations);
    }

    public UIS_Fulfillment(UICtrl controller, CartOrderpartsCalculations calculations) throws SwitchingException {
        super(controller, "fulfillment");
        mCalculations = calculations;
        mWait = new ViewPleaseWait(getContext());
        mWait.setText(getContext().getString(R.string.fulfillment_ordering));
        addView(mWait);
        MessageBusFactory.getStandardBus().registerServiceWeakly(XTCIFulfillmentProcessor.MBUS_FULFILLMENT_FRONTEND_SERVICE, XTCIFulfillmentFrontendService.class, this);
        start();
    }

    /**
     * The processor of the app's purchases (one for the fulfillment module's working folder).
     */
    static synchronized XTCIFulfillmentProcessor getProcessor(UIController<?> controller) throws Exception {
        File dir = controller.getCEWE().getModule(CWMFulfillment.class).getWorkDirectory();
        Object workspace = controller.getCEWE().getModule(AbsCWMWorkspace.class).getWorkspace();
        if (sProcessor == null || !dir.equals(sProcessorDir) || workspace != sProcessorWorkspace) {
            sProcessor = new XTCIFulfillmentProcessor(dir, controller.getCEWE().getModule(AbsCWMWorkspace.class).getWorkspace(),
                    controller.getCEWE().getModule(CWMResources.class).getFactory(), true);
            sProcessorDir = dir;
            sProcessorWorkspace = workspace;
        }
        return sProcessor;
    }

    private void start() {
        Forked.fork(() -> {
            try {
                XTCIFulfillmentProcessor processor = getProcessor(getController());
                String id = processor.purchase(mCalculations, getCEWE().getModule(CWMXTCIService.class).getXTCI(), true);
                mPurchaseId = id;
                try {
                    processor.getResult(id);
                } catch (IllegalArgumentException done) {
                    // finished already: onPurchaseComplete reports it
                }
            } catch (ExecutionException e) {
                failed(e.getCause() != null ? e.getCause() : e);
            } catch (Exception e) {
                failed(e);
            }
        });
    }

    private void failed(Throwable t) {
        LoggerFactory.getLogger(UIS_Fulfillment.class).warn("purchase failed", t);
        main.run(() -> DefaultFutureManager.showExceptionDialog(getController(), t, null, () -> goBackToPriorUIState(), null));
    }

    @Override
    public void onProgress(XTCIFulfillmentProcessor.FulfillmentProgress progress) {
        main.run(() -> mWait.setProgress(progress.getProgress()));
    }

    @Override
    public void onPurchaseComplete(XTCIFulfillmentProcessor.PurchaseResult result, Map<DTOrderInformation.CWOrderInfomation, Set<String>> customerInformation,
                                   String orderIdTimestamp) {
        StringBuilder ids = new StringBuilder();
        for (XTCIFulfillmentProcessor.XTCIPurchase p : result.getPurchases()) {
            if (ids.length() > 0) {
                ids.append(", ");
            }
            ids.append(p.getOrderId());
        }
        main.run(() -> {
            getCEWE().getModule(CWMCart.class).clear();
            ProjectSpecifics.switchToUISOrderSuccess(UIStates.UIDirection.Forward, getController(), "purchase complete", result, customerInformation,
                    mPurchaseId, ids.toString());
        });
    }

    @Override
    public void onPurchaseCanceled(String oid, boolean isUserCanceled) {
        main.run(this::goBackToPriorUIState);
    }

    /**
     * An order like this one was made before; it is made again only when the user says so (here: not).
     */
    @Override
    public boolean disableDuplicateCheck(Throwable e) {
        return false;
    }

    /**
     * Opens the provider's payment page and follows its answer: paid when it sends the browser on to the success
     * address, else (failure address, an error, no answer) unpaid.
     */
    @Override
    public ProviderResponse executeFormbasedPayment(XTCIFulfillmentProcessor.PurchaseFormPaymentContext ctx) {
        return payAtProvider(ctx.getFormData());
    }

    static ProviderResponse payAtProvider(FormBasedPaymentData form) {
        String url = form.getPaymentURL();
        try {
            for (int hop = 0; hop < 5 && url != null; hop++) {
                if (url.startsWith(form.getSuccessURL())) {
                    return new ProviderResponse(true, url, null);
                }
                if (url.startsWith(form.getFailureURL())) {
                    return new ProviderResponse(false, url, "not paid");
                }
                HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
                int code;
                String next;
                try {
                    c.setInstanceFollowRedirects(false);
                    code = c.getResponseCode();
                    next = c.getHeaderField("Location");
                } finally {
                    c.disconnect();
                }
                if (code / 100 != 3 || next == null) {
                    return new ProviderResponse(false, url, "payment page answered " + code);
                }
                url = new URL(new URL(url), next).toString();
            }
        } catch (Exception e) {
            LoggerFactory.getLogger(UIS_Fulfillment.class).warn("payment page {} not reached", url, e);
            return new ProviderResponse(false, url, String.valueOf(e.getMessage()));
        }
        return new ProviderResponse(false, url, "no answer of the payment page");
    }

    @Override
    public boolean retryAgain(Throwable e) {
        return false;
    }

    @Override
    public void notifyProduced(XTCIFulfillmentProcessor.ProducerProgress t) {
    }

    @Override
    public void notifyProducedArea(XTCIFulfillmentProcessor.AreaProducerProgress amnt) {
    }

    @Override
    public SessionEndReason getSessionEndReason() {
        return SessionEndReason.NONE;
    }

    @Override
    public void notifyOrders(List<String> ordersWillBeProduced) {
        LoggerFactory.getLogger(UIS_Fulfillment.class).info("producing {}", ordersWillBeProduced);
    }

    @Override
    protected boolean releasePriorStateChange(Runnable continueStateChange) {
        return false;
    }

    @Override
    protected void release() {
    }

    @Override
    public String getName() {
        return "fulfillment";
    }
}
