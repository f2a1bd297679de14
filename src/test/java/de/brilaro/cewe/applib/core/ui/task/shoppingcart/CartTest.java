package de.brilaro.cewe.applib.core.ui.task.shoppingcart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.CommerceFixture;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.backend.CEWECartManager;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.backend.CartState;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.backend.Payment;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.backend.RecommendationType;
import de.brilaro.cewe.cart.CEWECartProperties;
import de.brilaro.cewe.cart.XTCICartManager;
import de.brilaro.cewe.xtci.XTCIException;
import de.brilaro.cewe.xtci.XTCIService;
import de.brilaro.cewe.xtci.enums.CreditCard;
import de.brilaro.cewe.xtci.enums.DeliveryType;
import de.brilaro.cewe.xtci.enums.PaymentMethod;
import de.brilaro.cewe.xtci.model.CouponData;
import de.brilaro.cewe.xtci.model.OrderCalculationResponse;
import de.brilaro.cewe.xtci.model.OrderCalculationResponseContent;
import de.brilaro.cewe.xtci.model.OrderDeclarationRequest;
import de.brilaro.cewe.xtci.model.OrderPosition;
import de.brilaro.shoppingcart.Cart;
import de.brilaro.shoppingcart.CartOrderpartsCalculations;
import de.brilaro.shoppingcart.CostType;
import de.brilaro.shoppingcart.Order;
import de.brilaro.shoppingcart.OrderPartCalculation;
import de.brilaro.shoppingcart.OrderWithPartsCalculation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.XTCIStandIn;

/**
 * The cart through the app's cart manager against the ordering stand-in: what the cart allows (delivery,
 * payments), its totals as quantities and the coupon change, and a coupon the ordering service refuses.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CartTest {

    private CommerceFixture mFx;
    private XTCIService mXtci;
    private CEWECartManager mCartManager;
    private Cart mCart;

    @Before
    public void setUp() throws Exception {
        mFx = new CommerceFixture();
        mXtci = mFx.xtci();
        mXtci.login(CommerceFixture.USER, CommerceFixture.PASSWORD);
        mCartManager = new CEWECartManager(mFx.workspace, mFx.cwResources);
        mCart = new Cart();
        mCart.getOrders().add(new Order(mFx.printsProject("summer"), 1));
        new CEWECartProperties(mCart.getProperties()).setDeliveryType(DeliveryType.MAIL_ORDER);
    }

    @After
    public void tearDown() {
        mFx.close();
    }

    private long total() throws Exception {
        CartOrderpartsCalculations calc = mCartManager.calculate(mCart, mXtci).get();
        return calc.getCost(CostType.TOTAL).getGross().getValue();
    }

    /** Mail order with invoice or PayPal; the total follows the quantity and a coupon. */
    @Test
    public void quantityAndCouponChangeTheTotal() throws Exception {
        CartState state = mCartManager.createState(mCart, mXtci).get();
        mCartManager.updateCart(state, mCart);
        assertTrue(state.getAvailableDeliveryTypes().contains(DeliveryType.MAIL_ORDER));
        assertTrue(state.getAvailablePayments().contains(new Payment(PaymentMethod.BILL, null, null)));
        assertTrue(state.getAvailablePayments().contains(new Payment(PaymentMethod.PAYPAL, null, null)));

        int piece = XTCIStandIn.price(CommerceFixture.ARTICLE);
        assertEquals(piece + XTCIStandIn.TRANSFER_PRICE, total());

        mCart.getOrders().get(0).setCount(3);
        assertEquals(3 * piece + XTCIStandIn.TRANSFER_PRICE, total());

        CouponData coupon = mXtci.getCouponData("SPRING5", mXtci.checkCoupon("SPRING5"));
        new CEWECartProperties(mCart.getProperties()).setCouponData(coupon);
        assertEquals(3 * piece + XTCIStandIn.TRANSFER_PRICE - 500, total());
    }

    /** Each order's print is priced by the piece under its position's number; the order's total is piece times copies. */
    @Test
    public void positionsArePricedByThePiece() throws Exception {
        mCart.getOrders().add(new Order(mFx.printsProject("winter"), 3));
        mCartManager.updateCart(mCartManager.createState(mCart, mXtci).get(), mCart);
        int piece = XTCIStandIn.price(CommerceFixture.ARTICLE);
        for (OrderWithPartsCalculation order : mCartManager.calculate(mCart, mXtci).get().getOrders()) {
            OrderPartCalculation part = order.getParts().get(0);
            assertEquals(order.getCount(), part.getQuantity());
            assertEquals(piece, part.getCost().getGross().getValue());
            assertEquals(order.getCount() * piece, order.getTotal().getGross().getValue());
        }
    }

    /** A position the service answered in three packs of different prices is split into three positions of those packs. */
    @Test
    public void positionAnsweredInThreePacksIsSplitIntoThem() {
        OrderDeclarationRequest decl = new OrderDeclarationRequest();
        decl.setOrderPositions(new ArrayList<>(Arrays.asList(position(6, 0))));
        OrderCalculationResponse res = new OrderCalculationResponse();
        res.setContent(new OrderCalculationResponseContent());
        res.getContent().setOrderpositions(new ArrayList<>(Arrays.asList(position(3, 100), position(2, 200), position(1, 300))));
        XTCICartManager.repairCompressedXTCIAnswer(decl, res);
        int total = 0;
        for (int i = 0; i < 3; i++) {
            assertEquals(res.getContent().getOrderpositions().get(i).getQuantity(), decl.getOrderPositions().get(i).getQuantity());
            total += decl.getOrderPositions().get(i).getQuantity();
        }
        assertEquals(6, total);
    }

    private static OrderPosition position(int quantity, int price) {
        OrderPosition p = new OrderPosition();
        p.setPos(1);
        p.setArtId(CommerceFixture.ARTICLE);
        p.setQuantity(quantity);
        p.setPrice(price);
        return p;
    }

    /** Invoice only while the order goes to the billing address; a store order is paid at the store, once a store is chosen. */
    @Test
    public void paymentsFollowDeliveryAndShippingAddress() throws Exception {
        Payment invoice = new Payment(PaymentMethod.BILL, null, null);
        CEWECartProperties props = new CEWECartProperties(mCart.getProperties());
        props.setShippingAddress(999L);
        CartState other = mCartManager.createState(mCart, mXtci).get();
        assertFalse(other.getAvailablePayments().contains(invoice));
        assertTrue(other.getRecommendationTypes().contains(RecommendationType.REMOVE_SHIPPING_ADDRESS));

        props.setShippingAddress(null);
        props.setDeliveryType(DeliveryType.POINT_OF_SALES);
        CartState store = mCartManager.createState(mCart, mXtci).get();
        assertEquals(Collections.singleton(new Payment(PaymentMethod.PAYMENT_AT_STORE, null, null)), store.getAvailablePayments());
        assertTrue(store.getRecommendationTypes().contains(RecommendationType.SET_POINT_OF_SALES_LOCATION));

        props.setPointOfSalesLocationId(101L);
        CartState chosen = mCartManager.createState(mCart, mXtci).get();
        assertFalse(chosen.getRecommendationTypes().contains(RecommendationType.SET_POINT_OF_SALES_LOCATION));
    }

    /** A credit card the ordering service no longer offers is to be chosen again. */
    @Test
    public void cardNoLongerOfferedIsToBeChosenAgain() throws Exception {
        CEWECartProperties props = new CEWECartProperties(mCart.getProperties());
        props.setPaymentMethod(PaymentMethod.CREDIT_CARD);
        props.setCreditCardType(CreditCard.VISA);
        CartState state = mCartManager.createState(mCart, mXtci).get();
        assertTrue(state.getRecommendationTypes().contains(RecommendationType.SET_CREDIT_CARD));
    }

    /** A code the service does not know is refused; a coupon it no longer knows is taken out of the cart. */
    @Test
    public void unknownCouponIsRefusedAndTakenOut() throws Exception {
        try {
            mXtci.checkCoupon("NOPE");
            fail("unknown coupon accepted");
        } catch (XTCIException e) {
            assertTrue(XTCIException.isCouponException(e));
        }

        CouponData coupon = mXtci.getCouponData("SPRING5", mXtci.checkCoupon("SPRING5"));
        coupon.getCampaign().setCode("EXPIRED1");
        new CEWECartProperties(mCart.getProperties()).setCouponData(coupon);
        CartState state = mCartManager.createState(mCart, mXtci).get();
        assertTrue(state.getRecommendationTypes().contains(RecommendationType.REMOVE_COUPON_BECAUSE_NOT_AVAILABLE));
        assertNull(state.getSettings().getCouponData());
    }
}
