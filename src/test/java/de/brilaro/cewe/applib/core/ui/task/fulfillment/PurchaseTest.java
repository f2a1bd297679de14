package de.brilaro.cewe.applib.core.ui.task.fulfillment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.CommerceFixture;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.backend.CEWECartManager;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.backend.CartState;
import de.brilaro.cewe.cart.CEWECartProperties;
import de.brilaro.cewe.cart.ProviderResponse;
import de.brilaro.cewe.cart.XTCIFulfillmentFrontendService;
import de.brilaro.cewe.cart.XTCIFulfillmentProcessor;
import de.brilaro.cewe.project.DTOrderInformation;
import de.brilaro.cewe.xtci.XTCIService;
import de.brilaro.cewe.xtci.enums.DeliveryType;
import de.brilaro.cewe.xtci.enums.PaymentMethod;
import de.brilaro.cewe.xtci.enums.SessionEndReason;
import de.brilaro.core.mbus.MessageBusFactory;
import de.brilaro.shoppingcart.Cart;
import de.brilaro.shoppingcart.Order;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.XTCIStandIn;

/**
 * The purchase of a checked-out cart by the fulfillment processor, with the frontend answers of the fulfillment
 * screen: an invoice order is made, uploaded and finished at the ordering stand-in; a PayPal order goes to the
 * provider's page, which takes no payment, and is not finished.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PurchaseTest {

    private CommerceFixture mFx;
    private XTCIService mXtci;
    private final AtomicReference<XTCIFulfillmentProcessor.PurchaseResult> mCompleted = new AtomicReference<>();
    private final AtomicReference<ProviderResponse> mProviderAnswer = new AtomicReference<>();

    /** the fulfillment screen's answers to the processor */
    private final XTCIFulfillmentFrontendService mFrontend = new XTCIFulfillmentFrontendService() {
        @Override
        public void onProgress(XTCIFulfillmentProcessor.FulfillmentProgress progress) {
        }

        @Override
        public void onPurchaseComplete(XTCIFulfillmentProcessor.PurchaseResult result, Map<DTOrderInformation.CWOrderInfomation, Set<String>> info, String ts) {
            mCompleted.set(result);
        }

        @Override
        public void onPurchaseCanceled(String oid, boolean isUserCanceled) {
        }

        @Override
        public boolean disableDuplicateCheck(Throwable e) {
            return false;
        }

        @Override
        public ProviderResponse executeFormbasedPayment(XTCIFulfillmentProcessor.PurchaseFormPaymentContext ctx) {
            ProviderResponse answer = UIS_Fulfillment.payAtProvider(ctx.getFormData());
            mProviderAnswer.set(answer);
            return answer;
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
        }
    };

    @Before
    public void setUp() throws Exception {
        mFx = new CommerceFixture();
        mXtci = mFx.xtci();
        mXtci.login(CommerceFixture.USER, CommerceFixture.PASSWORD);
        MessageBusFactory.getStandardBus().registerServiceWeakly(XTCIFulfillmentProcessor.MBUS_FULFILLMENT_FRONTEND_SERVICE,
                XTCIFulfillmentFrontendService.class, mFrontend);
    }

    @After
    public void tearDown() {
        mFx.close();
    }

    /** The checked-out cart: a prints order by mail, the user's billing address, the pay method. */
    private XTCIFulfillmentProcessor.PurchaseResult buy(PaymentMethod payment, String dir) throws Exception {
        CEWECartManager cartManager = new CEWECartManager(mFx.workspace, mFx.cwResources);
        Cart cart = new Cart();
        cart.getOrders().add(new Order(mFx.printsProject("summer"), 2));
        CEWECartProperties props = new CEWECartProperties(cart.getProperties());
        props.setDeliveryType(DeliveryType.MAIL_ORDER);
        props.setPaymentMethod(payment);
        props.setBillingAddress(mXtci.getUser().getContent().getAddresses().getAddresses().get(0).getId());
        CartState state = cartManager.createState(cart, mXtci).get();
        cartManager.updateCart(state, cart);
        XTCIFulfillmentProcessor processor = new XTCIFulfillmentProcessor(new File(mFx.dir, dir), mFx.workspace, mFx.cwResources, true);
        String id = processor.purchase(cartManager.calculate(cart, mXtci).get(), mXtci, false);
        try {
            return processor.getResult(id);
        } finally {
            processor.destroy();
        }
    }

    /** Invoice needs no provider: the order's files are uploaded and the order is finished. */
    @Test
    public void invoiceOrderIsMadeUploadedAndFinished() throws Exception {
        XTCIFulfillmentProcessor.PurchaseResult result = buy(PaymentMethod.BILL, "purchases");
        assertEquals(1, result.getPurchases().size());
        assertEquals("ORD-1001", result.getPurchases().get(0).getOrderId());
        assertFalse(mFx.server.uploaded().isEmpty());
        assertTrue(finished());
        assertEquals(result, mCompleted.get());
    }

    /** PayPal goes to the provider's page, which takes no payment: the order is not finished. */
    @Test
    public void providerPaymentIsNotTakenAndTheOrderNotFinished() throws Exception {
        try {
            buy(PaymentMethod.PAYPAL, "purchases-paypal");
            fail("an unpaid order was finished");
        } catch (ExecutionException expected) {
        }
        assertFalse(mProviderAnswer.get().isSuccessful());
        assertFalse(finished());
    }

    private boolean finished() throws Exception {
        for (org.w3c.dom.Document d : mFx.server.requests()) {
            if ("finishOrder".equals(d.getDocumentElement().getAttribute("type"))) {
                return true;
            }
        }
        return false;
    }
}
