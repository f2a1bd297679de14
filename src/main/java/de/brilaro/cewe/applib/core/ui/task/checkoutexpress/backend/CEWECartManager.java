/*
 * Builds the checkout state of a shopping cart against the XTCI ordering service and prices the
 * cart. Each public setter changes one cart setting and then calls createState, which runs as a
 * background GCD task. That task checks the cart's orders and coupon, then derives the allowed
 * delivery types, shipment methods, payments and shipping destinations from the service's ordering
 * details and the article provider. It also collects Recommendation objects that tell the UI what
 * the user still has to fix. calculate sends the cart's order calculation requests to the service
 * and turns the responses into costs per order part, per shipping group and for the whole cart.
 * updateCart writes a finished CartState back into a Cart, and getMegaBytesToUpload estimates the
 * upload volume from the projects in the workspace.
 */
package de.brilaro.cewe.applib.core.ui.task.checkoutexpress.backend;

import android.support.annotation.Nullable;
import android.util.Log;

import com.brilaro.wdg.Scalar;
import com.brilaro.wdg.VideoInfo;
import com.brilaro.wdg.bitmap.VideoCreatorQueue;

import de.brilaro.cewe.cart.CEWECartProperties;
import de.brilaro.cewe.cart.OrderApplicableForTransferCoupon;
import de.brilaro.cewe.cart.XTCIBuilderConverter;
import de.brilaro.cewe.cart.XTCICartManager;
import de.brilaro.cewe.cart.XTCIConverter;
import de.brilaro.cewe.ppm.AreaSubType;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.project.CWWorkspace;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.Group;
import de.brilaro.cewe.wdyppm.v1.Markers;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;
import de.brilaro.cewe.wdyppm.v1.ProjectResourceAccess;
import de.brilaro.cewe.wdyppm.v1.PropertiesVideo;
import de.brilaro.cewe.wdyppm.v1.VideoResourceHolder;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.cewe.xtci.XTCIException;
import de.brilaro.cewe.xtci.XTCIService;
import de.brilaro.cewe.xtci.XTCIServiceException;
import de.brilaro.cewe.xtci.enums.AddressEnums;
import de.brilaro.cewe.xtci.enums.CreditCard;
import de.brilaro.cewe.xtci.enums.DeliveryType;
import de.brilaro.cewe.xtci.enums.OnlineTransferMethod;
import de.brilaro.cewe.xtci.enums.PaymentMethod;
import de.brilaro.cewe.xtci.enums.ShippingGroup;
import de.brilaro.cewe.xtci.model.AddOn;
import de.brilaro.cewe.xtci.model.Address;
import de.brilaro.cewe.xtci.model.Article;
import de.brilaro.cewe.xtci.model.CouponCondition;
import de.brilaro.cewe.xtci.model.CouponData;
import de.brilaro.cewe.xtci.model.CreditCards;
import de.brilaro.cewe.xtci.model.OnlineTransferMethods;
import de.brilaro.cewe.xtci.model.OrderCalculationRequest;
import de.brilaro.cewe.xtci.model.OrderCalculationResponse;
import de.brilaro.cewe.xtci.model.OrderCalculationShippingTime;
import de.brilaro.cewe.xtci.model.OrderDeclarationRequest;
import de.brilaro.cewe.xtci.model.OrderDeclarationTransfer;
import de.brilaro.cewe.xtci.model.OrderPosition;
import de.brilaro.cewe.xtci.model.OrderPositionPart;
import de.brilaro.cewe.xtci.model.OrderSource;
import de.brilaro.cewe.xtci.model.OrderingDetailsResponse;
import de.brilaro.cewe.xtci.model.PayMethod;
import de.brilaro.cewe.xtci.model.Price;
import de.brilaro.cewe.xtci.model.ShipmentMethod;
import de.brilaro.cewe.xtci.model.ShipmentMethodExcluded;
import de.brilaro.cewe.xtci.model.UserResponse;
import de.brilaro.cewe.xtci.model.UserResponseContent;
import de.brilaro.core.collections.Arrays;
import de.brilaro.core.concurrent.GCD;
import de.brilaro.core.concurrent.ListenableFuture;
import de.brilaro.core.i18n.CurrencyCode;
import de.brilaro.core.i18n.Money;
import de.brilaro.core.text.UtilText;
import de.brilaro.projectmanager.meta.DTProjectType;
import de.brilaro.shoppingcart.AbstractCartManager;
import de.brilaro.shoppingcart.ArticlePaidFromCredit;
import de.brilaro.shoppingcart.Cart;
import de.brilaro.shoppingcart.CartOrderpartsCalculations;
import de.brilaro.shoppingcart.Cost;
import de.brilaro.shoppingcart.CostAggregated;
import de.brilaro.shoppingcart.CostNetGross;
import de.brilaro.shoppingcart.CostType;
import de.brilaro.shoppingcart.Order;
import de.brilaro.shoppingcart.OrderPartCalculation;
import de.brilaro.shoppingcart.OrderWithPartsCalculation;
import de.brilaro.shoppingcart.ShippingGroupCosts;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Callable;

import org.slf4j.LoggerFactory;

import std.Panic;
import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.DataSource;
import std.datasource.DataSourcePool;
import std.datasource.VFS;
import std.datasource.abstractions.dao.DTBlobSize;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.Field;
import std.datasource.abstractions.dao.Id;

/**
 * Holds only the workspace and resources given to the constructor, and neither field is reassigned
 * afterwards; every other value a method uses comes from the cart and service passed to that call.
 */
public class CEWECartManager {

    /**
     * Source of the projects: has and load check each order's content id, and the workspace index
     * read by get supplies each order's project type.
     */
    private CWWorkspace mProjectWorkspace;
    /**
     * Supplies the article provider, which answers article and add-on lookups, currency, VAT share
     * and whether prices include it, discount types, transfer models and the list of delivery
     * types.
     */
    private CWResources mCWResources;

    /**
     * Stores both references as given; most methods of this class read them.
     */
    public CEWECartManager(CWWorkspace projectWorkspace, CWResources CWResources) {
        this.mProjectWorkspace = projectWorkspace;
        this.mCWResources = CWResources;
    }


    /**
     * Makes a new Cart from the given one on the calling thread and runs internalCreateState on it
     * as a GCD task named createState; the returned future carries the result of that task.
     */
    public ListenableFuture<CartState> createState(final Cart cart, final XTCIService xtciService) {
        // The new Cart is created here, before the task is submitted, so the task works on that
        // instance and not on the one the caller keeps.
        final Cart copy = new Cart(cart);
        return GCD.submit("createState", new Callable<CartState>() {
            @Override
            public CartState call() throws Exception {
                return internalCreateState(copy,xtciService);
            }
        });
    }

    /**
     * Stores the id through a CEWECartProperties built over the cart's properties, then recomputes
     * the whole state with createState; the id goes to the setter unchanged, null included.
     */
    public ListenableFuture<CartState> setShippingAddress(Cart cart, final XTCIService xtciService, Long shippingAddressId) {
        CEWECartProperties cartProperties = new CEWECartProperties(cart.getProperties());
        cartProperties.setShippingAddress(shippingAddressId);
        return createState(cart, xtciService);
    }

    /**
     * Same pattern as setShippingAddress, for the billing address id.
     */
    public ListenableFuture<CartState> setBillingAddress(Cart cart, final XTCIService xtciService, Long billingAddressId) {
        CEWECartProperties cartProperties = new CEWECartProperties(cart.getProperties());
        cartProperties.setBillingAddress(billingAddressId);
        return createState(cart, xtciService);
    }

    /**
     * Copies all three parts of the payment: method, credit card type and online transfer method.
     * Choosing a payment therefore also overwrites the stored card and transfer method with
     * whatever the Payment holds, and the Payments built by createPaymentsForPaymethod hold null
     * for the parts that do not apply.
     */
    public ListenableFuture<CartState> setPayment(Cart cart, XTCIService xtciService, Payment payment) {

        CEWECartProperties cartProperties = new CEWECartProperties(cart.getProperties());
        cartProperties.setPaymentMethod(payment.getMethod());
        cartProperties.setCreditCardType(payment.getCreditCard());
        cartProperties.setOnlineTransferMethod(payment.getOnlineTransferMethod());

        return createState(cart, xtciService);
    }

    public ListenableFuture<CartState> setDeliveryType(Cart cart, XTCIService xtciService, DeliveryType deliveryType) {

        CEWECartProperties cartProperties = new CEWECartProperties(cart.getProperties());
        cartProperties.setDeliveryType(deliveryType);

        // A store location id is kept only together with POINT_OF_SALES delivery; every other
        // delivery type sets it to null here.
        if (deliveryType != DeliveryType.POINT_OF_SALES) {
            cartProperties.setPointOfSalesLocationId(null);
        }

        return createState(cart, xtciService);
    }

    public ListenableFuture<CartState> setShipmentMethod(Cart cart, final XTCIService xtciService, ShipmentMethod shipmentMethod) {
        CEWECartProperties cartProperties = new CEWECartProperties(cart.getProperties());

        // The service model carries the method id as a string. It is parsed to an int and mapped
        // to the enum constant with fromId; for example "5" becomes 5 and then the constant whose
        // id is 5. Integer.valueOf throws NumberFormatException for a non-numeric id.
        int id = Integer.valueOf(shipmentMethod.getId());
        de.brilaro.cewe.xtci.enums.ShipmentMethod SHIPPING_METHOD = de.brilaro.cewe.xtci.enums.ShipmentMethod.fromId(id);

        cartProperties.setShipmentMethod(SHIPPING_METHOD);

        return createState(cart, xtciService);
    }

    /**
     * Choosing a store also sets delivery type POINT_OF_SALES, so the location id and the delivery
     * type always change together here.
     */
    public ListenableFuture<CartState> setPointOfSales(Cart cart, final XTCIService xtciService, long pointOfSalesId) {
        CEWECartProperties cartProperties = new CEWECartProperties(cart.getProperties());
        cartProperties.setDeliveryType(DeliveryType.POINT_OF_SALES);
        cartProperties.setPointOfSalesLocationId(pointOfSalesId);
        return createState(cart, xtciService);
    }

    /**
     * Copies the properties of the state's settings and the orders of a finished CartState into
     * the cart. The orders are taken from the keys of the state's order map, so only orders
     * present as keys there remain in the cart.
     */
    public void updateCart(CartState lastState, Cart cart) {

        cart.setProperties(lastState.getSettings().getProperties());

        // Copied into an ArrayList because setOrders takes a List, while the state exposes the
        // orders as map keys.
        List<Order> orders = new ArrayList<Order>(lastState.getOrders().keySet());
        cart.setOrders(orders);

    }

    /**
     * Shortcut that leaves the requests' full-check flag untouched.
     */
    public ListenableFuture<CartOrderpartsCalculations> calculate(Cart cart, final XTCIService xtciService) {
        return calculate(cart,xtciService,false);
    }

    /**
     * Builds a new Cart on the calling thread and runs createCartWithCalculation on it as a GCD
     * task named calcCart with no recommendation set. Coupon problems found there are therefore
     * repaired only for the recalculation and are not reported, and the transfer coupon check is
     * skipped.
     */
    public ListenableFuture<CartOrderpartsCalculations> calculate(Cart cart, final XTCIService xtciService,final boolean fullCheck) {
        final Cart copy = new Cart(cart);
        return GCD.submit("calcCart", new Callable<CartOrderpartsCalculations>() {
            @Override
            public CartOrderpartsCalculations call() throws Exception {
                return createCartWithCalculation(copy,xtciService, fullCheck, null);
            }
        });
    }


    /**
     * Builds the state in a fixed order. It refreshes the properties that come from the service
     * and the article provider, checks the coupon, defaults the delivery type, drops orders whose
     * projects no longer convert, and then prices the cart. Only after that does it derive
     * delivery types, shipment methods, payments and destinations, because those read the delivery
     * type and the pricing result set by the earlier steps. Failures not covered by a
     * recommendation propagate out of the task.
     */
    private CartState internalCreateState(Cart cart, final XTCIService xtciService) throws Exception {
        // Property changes below go through this wrapper over cart.getProperties(), and the
        // returned CartState is built from cart.getProperties().
        CEWECartProperties cartProperties = new CEWECartProperties(cart.getProperties());

        // reset nonuser properties
        resetNonUserProperties(cartProperties,xtciService);

        // init recommendations
        Set<Recommendation> recommendations = new HashSet<Recommendation>();

        // check for outdated coupons
        Recommendation couponRecommendation = getCouponRecommendation(cartProperties, xtciService);
        // getCouponRecommendation returns null when there is no coupon code or the service
        // accepted it, so a non-null result means the stored coupon was rejected with a known
        // coupon error.
        if (couponRecommendation != null) {
            recommendations.add(couponRecommendation);
            // remove coupon in all cases
            cartProperties.setCouponData(null);
        }

        // check for set delivery type
        if (cartProperties.getDeliveryType() == null) {
            // A missing delivery type is both reported and replaced by a default, so the following
            // steps have one to work with.
            Recommendation deliveryTypeRecommendation = new Recommendation(RecommendationType.SET_DELIVERY);
            recommendations.add(deliveryTypeRecommendation);

            // setDeliveryTypeToDefault prefers point of sales, then mail order.
            setDeliveryTypeToDefault(cartProperties);
        }

        // Runs before the order parts are created and the cart is priced. It removes from the cart
        // orders whose project fails conversion or names an unknown article or add-on, so those
        // steps see the cart without them.
        getOrderRecommendations(cart, recommendations);

        // Keeps whatever createOrderParts produced before a handled failure, or stays this empty
        // map when createOrderParts itself failed; in that case the state is built without order
        // parts.
        Map<Order, List<OrderPart>> ordersWithParts = new HashMap<Order, List<OrderPart>>();
        // Remains null when the pricing fails with a handled ConversionException;
        // getAllowedShipmentMethods then applies no shipping group exclusions.
        CartOrderpartsCalculations calcUnfixed = null;

        //prepare
        try {
            ordersWithParts = createOrderParts(cart); // is used later for the projecttypes
            // Passing the recommendation set lets the pricing add transfer coupon and coupon
            // recommendations to it.
            calcUnfixed = createCartWithCalculation(cart, xtciService, false, recommendations);
        } catch (AbstractCartManager.ConversionException e) {
            // there is a orderpart which is not suited for the current settings
            if (e.getMessage().contains("shipping method")) {
                // A ConversionException whose message contains "shipping method" becomes a
                // REMOVE_SHIPPING_METHOD recommendation instead of failing the state.
                recommendations.add(new Recommendation(RecommendationType.REMOVE_SHIPPING_METHOD));
            } else if (XTCIException.isException(e, 508)) {
                // Error code 508, as XTCIException.isException detects it, becomes a SET_DELIVERY
                // recommendation.
                recommendations.add(new Recommendation(RecommendationType.SET_DELIVERY));
            } else {
                // Any other conversion failure propagates out of internalCreateState.
                throw e;
            }
            // The pricing is discarded, so shipment methods are computed without shipping group
            // data.
            calcUnfixed = null;
        } catch (XTCIException e) {
            // this can be a client related coupon problem: fix and try on calc again
            Recommendation couponException = getCouponRecommendationFromException(e);
            // A coupon-related error clears the coupon and repeats order part creation and pricing
            // once. A failure of this second attempt is not caught here.
            if (couponException != null) {
                cartProperties.setCouponData(null);
                if (recommendations != null) recommendations.add(couponException);

                // The same two steps as in the try block, now run without the coupon.
                ordersWithParts = createOrderParts(cart); // is used later for the projecttypes
                calcUnfixed = createCartWithCalculation(cart, xtciService, false, recommendations);
            } else {
                throw e;
            }
        }

        // Flattens the parts of all orders into one list, which is the input for the delivery
        // type, shipment method and destination checks.
        List<OrderPart> allOrdersparts = new ArrayList<OrderPart>();
        // Collects CartIndicator reasons why options are unavailable; each helper below may add to
        // it, and the set ends up in the CartState.
        Set<CartIndicator> tmpCartIndicators = new HashSet<CartIndicator>();
        for (List<OrderPart> tmpptlist : ordersWithParts.values()) {
            allOrdersparts.addAll(tmpptlist);
        }

        // Logged-in users also get payments, shipping destinations and their address list, all of
        // which need the user's account from the service.
        if (xtciService.isLoggedIn()) {


            // calculate stuff

            Set<DeliveryType> deliveryTypes = getAllowedDeliveryTypes(cartProperties, allOrdersparts, xtciService, tmpCartIndicators);

            // Delivery types must be computed first, because shipment methods are offered only
            // when MAIL_ORDER is among them.
            Set<ShipmentMethod> shipmentMethods = getAllowedShipmentMethods(cartProperties, allOrdersparts, xtciService, calcUnfixed, deliveryTypes);

            // The last argument true makes getAllowedPayments load the user, so debit note and
            // bill are checked against the defaulting flag and bill against postcards in the cart.
            Set<Payment> payments = getAllowedPayments(xtciService, cart, mProjectWorkspace, tmpCartIndicators, true);


            // evaluate rules and add recommendations if necessary
            Set<ShippingDestination> shippingDestinations = determineShippingAddresses(allOrdersparts, cartProperties, tmpCartIndicators);

            // Runs after all option sets are known, since its checks compare the cart's chosen
            // settings with them.
            determineRecommendations(xtciService, cartProperties, payments, shippingDestinations, deliveryTypes, recommendations, shipmentMethods);

            // A user without an address container yields an empty list instead of null.
            UserResponseContent userCwContent = xtciService.getUser().getContent();
            List<Address> addresses = userCwContent.getAddresses() != null ? userCwContent.getAddresses().getAddresses() : new ArrayList<Address>(0);

            // Built from cart.getProperties() and the sets computed above, including the logged-in
            // user's addresses.
            return new CartState(ordersWithParts, cart.getProperties(), payments, shippingDestinations, deliveryTypes, tmpCartIndicators, recommendations, addresses, shipmentMethods);

        } else // not logged in -> only calculate shipmentmethods available and the deliverytypes available
        {
            // Logged-out users get no payments and no shipping destinations.
            // determineRecommendations still runs so that the delivery and shipment checks apply;
            // its address checks are skipped because they test isLoggedIn again.
            tmpCartIndicators.add(CartIndicator.NOT_LOGGED_IN);
            recommendations.add(new Recommendation(RecommendationType.LOGIN_USER));

            Set<DeliveryType> deliveryTypes = getAllowedDeliveryTypes(cartProperties, allOrdersparts, xtciService, tmpCartIndicators);

            Set<ShipmentMethod> shipmentMethods = getAllowedShipmentMethods(cartProperties, allOrdersparts, xtciService, calcUnfixed, deliveryTypes);

            // With an empty payment set, determineRecommendations adds SET_PAYMENT whether or not
            // a payment method is chosen.
            Set<Payment> payments = new HashSet<Payment>(0);
            Set<ShippingDestination> shippingDestinations = new HashSet<ShippingDestination>(0);

            determineRecommendations(xtciService, cartProperties, payments, shippingDestinations, deliveryTypes, recommendations, shipmentMethods);

            return new CartState(ordersWithParts, cart.getProperties(), payments, shippingDestinations, deliveryTypes, tmpCartIndicators, recommendations, new ArrayList<Address>(0), shipmentMethods);
        }
    }


    /**
     * Does nothing when a delivery type is already set. Among the provider's delivery types it
     * picks POINT_OF_SALES first, then MAIL_ORDER, and otherwise the first one listed; for example
     * [MAIL_ORDER, POINT_OF_SALES] gives POINT_OF_SALES. get(0) throws IndexOutOfBoundsException
     * when the provider lists none.
     */
    private void setDeliveryTypeToDefault(CEWECartProperties cartProperties) throws EntityNotFoundException {
        if (cartProperties.getDeliveryType() == null) {
            List<DeliveryType> avaliableDeliveryTypes = mCWResources.getArticleProvider().getDeliveryTypes();
            if (avaliableDeliveryTypes.contains(DeliveryType.POINT_OF_SALES)) {
                cartProperties.setDeliveryType(DeliveryType.POINT_OF_SALES);
            } else if (avaliableDeliveryTypes.contains(DeliveryType.MAIL_ORDER)) {
                cartProperties.setDeliveryType(DeliveryType.MAIL_ORDER);
            } else {
                cartProperties.setDeliveryType(avaliableDeliveryTypes.get(0));
            }
        }
    }


    /**
     * Changes the cart as well as the set. Orders whose project throws during conversion, or whose
     * positions name an article or add-on unknown to the provider, get a REMOVE_ARTICLE
     * recommendation with the order id and are removed from the cart's orders. Orders whose
     * project no longer exists get only the recommendation and stay in the cart. Orders whose
     * project exists but fails to load get neither.
     */
    private void getOrderRecommendations(Cart cart, Set<Recommendation> recommendations) throws Exception {

        // validate orders: remove orders if necessary
        Iterator<Order> itOrder = cart.getOrders().iterator();
        // Removals are collected and applied after the loop, so the order list is not changed
        // while itOrder walks it.
        List<Order> ordersToBeRemoved = new ArrayList<Order>();
        while (itOrder.hasNext()) {
            Order order = itOrder.next();
            // has returns a Result; an error result and a false answer both fall through to the
            // branch for a missing project.
            Result<Boolean, DSErr> result = mProjectWorkspace.has(order.getContentId());
            // Both conditions must hold: no error and a true answer.
            if (!result.hasErr() && result.get()) {

                Result r = mProjectWorkspace.load(order.getContentId());
                if (r.isOk()) {
                    CWProject p = (CWProject) r.get();
                    XTCIConverter converter = p.createXTCIConverter();
                    // A null converter is thrown as RuntimeException before the try below, so it
                    // escapes the whole state computation instead of becoming a recommendation.
                    if (converter == null){
                        throw new RuntimeException(p.getDisplayName()+" is not allowed to return null in createXTCIConverter");
                    }
                    List<OrderPosition> orderPositionList = new ArrayList<OrderPosition>();
                    try {

                        // Converts the project with the order's count into the positions it would
                        // send to the service. A RuntimeException here is turned into a
                        // REMOVE_ARTICLE recommendation and a queued removal.
                        orderPositionList = converter.convert(p, order.getCount());
                    } catch (RuntimeException e) {
                        // conversion of the project failed
                                recommendations.add(new OrderRecommendation(RecommendationType.REMOVE_ARTICLE, order.getId()));
                                ordersToBeRemoved.add(order);
                    }
                    // After a conversion failure the list is still the empty one created above, so
                    // this loop does nothing for that order.
                    for (OrderPosition orderPosition : orderPositionList) {
                        int artId = orderPosition.getArtId();
                        // Each position's article id must still be known to the provider.
                        boolean articleExists = mCWResources.getArticleProvider().hasArticle(artId);

                        if (!articleExists) {
                            recommendations.add(new OrderRecommendation(RecommendationType.REMOVE_ARTICLE, order.getId()));
                            ordersToBeRemoved.add(order);
                            // One missing article is enough; later positions of this order are not
                            // checked.
                            break;
                        } else {
                            if (orderPosition.getParts() != null && orderPosition.getParts().getParts() != null) {
                                for (OrderPositionPart orderPositionPart : orderPosition.getParts().getParts()) {

                                    int artId2 = orderPositionPart.getArtId();
                                    // The parts of a position are checked with hasAddon instead of
                                    // hasArticle.
                                    boolean addOnExists = mCWResources.getArticleProvider().hasAddon(artId2);

                                    if (!addOnExists) {
                                        recommendations.add(new OrderRecommendation(RecommendationType.REMOVE_ARTICLE, order.getId()));
                                        ordersToBeRemoved.add(order);
                                        // This break leaves only the add-on loop; the position
                                        // loop continues with the order's next position.
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                // the project of the order doesn't exist anymore
                recommendations.add(new OrderRecommendation(RecommendationType.REMOVE_ARTICLE, order.getId()));
            }
        }

        // Removes by equality through List.remove(Object), one occurrence per queued entry.
        for (Order order : ordersToBeRemoved) {
            cart.getOrders().remove(order);
        }
    }


    /**
     * Overwrites the properties the user does not choose with current values: the input source
     * from the service's client data, and currency, discount types and transfer models from the
     * article provider. Runs first in internalCreateState, so later steps that read the input
     * source, such as getAllowedDeliveryTypes and getAllowedPayments, see the current one.
     */
    private void resetNonUserProperties(CEWECartProperties cartProperties, final XTCIService xtciService) throws Exception {
        // logged in and logged out informations
        cartProperties.setInputSource(xtciService.getClientData().getInputSource());

        //reset currency
        cartProperties.setCurrency(mCWResources.getArticleProvider().getCurrency());

        // reset discounttypes and transfermodels
        cartProperties.setDiscountTypes(mCWResources.getArticleProvider().getDiscountTypes());
        cartProperties.setTransferModels((mCWResources.getArticleProvider().getTransferModels()));
    }


    /**
     * Compares the chosen settings in cartProperties with the option sets computed for this state
     * and adds a recommendation for each mismatch. It calls no setter on cartProperties; it only
     * adds to recommendations, and it queries the service for the user, the store and the pickup
     * point. The checks cover the payment method, online transfer method and credit card, payment
     * availability, the billing and shipping addresses when logged in, then delivery type, store
     * location, pickup point and shipment method.
     */
    private void determineRecommendations(XTCIService xtciService, CEWECartProperties cartProperties, Set<Payment> payments, Set<ShippingDestination> shippingDestinations, Set<DeliveryType> deliveryTypes, Set<Recommendation> recommendations, Set<ShipmentMethod> shipmentMethods) throws
            XTCIException, XTCIServiceException {

        PaymentMethod paymentMethod = cartProperties.getPaymentMethod();
        CreditCard creditCardType = cartProperties.getCreditCardType();
        OnlineTransferMethod onlineTransferMethod = cartProperties.getOnlineTransferMethod();

        // No payment method has been chosen yet.
        if (paymentMethod == null) { // create and add recommendation
            Recommendation tmpRecommendation = new Recommendation(RecommendationType.SET_PAYMENT);
            recommendations.add(tmpRecommendation);
        }

        // An online transfer method is needed exactly when the payment method is ONLINE_TRANSFER.
        // A missing one with that method gives SET_ONLINE_TRANSFER_METHOD, and one present with
        // another method gives REMOVE_ONLINE_TRANSFER_METHOD.
        if (paymentMethod == PaymentMethod.ONLINE_TRANSFER && onlineTransferMethod == null) {
            Recommendation onlineTransferMethodRecommendation = new Recommendation(RecommendationType.SET_ONLINE_TRANSFER_METHOD);
            recommendations.add(onlineTransferMethodRecommendation);
        }
        if (paymentMethod != PaymentMethod.ONLINE_TRANSFER && onlineTransferMethod != null) {
            Recommendation onlineTransferMethodRecommendation = new Recommendation(RecommendationType.REMOVE_ONLINE_TRANSFER_METHOD);
            recommendations.add(onlineTransferMethodRecommendation);
        }

        // Credit card payment without a card type asks for one.
        if (paymentMethod == PaymentMethod.CREDIT_CARD && creditCardType == null) {
            Recommendation creditCardPaymentRecommendation = new Recommendation(RecommendationType.SET_CREDIT_CARD);
            recommendations.add(creditCardPaymentRecommendation);

        }

        // cc could be set but method is another: remove cc then
        if (paymentMethod != PaymentMethod.CREDIT_CARD && creditCardType != null) {
            Recommendation creditCardRemainingRecommendation = new Recommendation(RecommendationType.REMOVE_CREDIT_CARD);
            recommendations.add(creditCardRemainingRecommendation);
        } else if (paymentMethod != null && creditCardType != null) { // method is cc but cc is not payable anymore
            // Reached only when the method is CREDIT_CARD and a card is set. The card type must
            // appear in one of the allowed payments, else SET_CREDIT_CARD is added; with an empty
            // payment set any chosen card is reported.
            boolean found = false;
            for (Payment payment : payments) {
                if (payment.getCreditCard() == creditCardType) {
                    found = true;

                }
            }

            if (!found) {
                Recommendation creditCardPaymentRecommendation = new Recommendation(RecommendationType.SET_CREDIT_CARD);
                recommendations.add(creditCardPaymentRecommendation);
            }
        }

        //check whether the related payment method is available and if not notify the user
        if (paymentMethod != null) {
            // The chosen method must be offered by at least one allowed payment; for example a
            // cart set to PAYPAL, whose order source permits only credit card and bill, gets
            // SET_PAYMENT.
            boolean found = false;

            for (Payment payment : payments) {
                if (payment.getMethod() == paymentMethod) {
                    found = true;
                }
            }

            if (!found) {
                Recommendation paymentRemoved = new Recommendation(RecommendationType.SET_PAYMENT);
                recommendations.add(paymentRemoved);
            }

        }

        // add address recommendations
        if (xtciService.isLoggedIn()) {
            // Addresses are read from the user the service returns at this point.
            UserResponseContent user = xtciService.getUser().getContent();

            boolean hasAddress = true;
            // hasAddress is false when the address container, its list or the list contents are
            // missing.
            if (user.getAddresses() == null || user.getAddresses().getAddresses() == null || user.getAddresses().getAddresses().size() == 0) {
                hasAddress = false;
            }

            // add billing: cart has no billing or active billing address removed
            if (!hasAddress || user.getAddresses().getByType(AddressEnums.Type.Billing.getId()) == null) {
                // Without any address, or without one of the billing type, the user has to add a
                // billing address. getByType is reached only when hasAddress is true, because ||
                // stops at !hasAddress.
                recommendations.add(new Recommendation(RecommendationType.ADD_BILLING_ADDRESS));
            }

            // set billing: according to cart still address to set
            if (cartProperties.getBillingAddress() == null) {
                // No billing address has been chosen yet.
                recommendations.add(new Recommendation(RecommendationType.SET_BILLING_ADDRESS));
            } else if (hasAddress && cartProperties.getBillingAddress() != null) {
                // there is a set billing -> check if it is type billing (can change...)
                Address billing = user.getAddresses().getById(cartProperties.getBillingAddress());


                // 1) there is no account anymore or it is not billing anymore
                if (billing == null || billing.getAddressType() != AddressEnums.Type.Billing) {
                    // The chosen id must still exist among the user's addresses and still be of
                    // type Billing.
                    recommendations.add(new Recommendation(RecommendationType.SET_BILLING_ADDRESS));
                }

                // 2) there is an acount and it is billing but needs confirmation
                if (billing != null && billing.getAddressType() == AddressEnums.Type.Billing) {

                    // A chosen billing address whose status is neither "verified" nor "trusted"
                    // has to be edited. getStatus must not be null here, since equals is called on
                    // its result.
                    if (!billing.getStatus().equals("verified") && !billing.getStatus().equals("trusted")) { // unverified or untrusted addresses
                        recommendations.add(new Recommendation(RecommendationType.EDIT_UNVERIFIED_AND_UNTRUSTED_BILLING_ADDRESS));
                    }
                }
            }

            // Independent of the chosen address, the user's billing-type address must have a
            // non-blank city and a non-blank street, else ADD_BILLING_ADDRESS is added.
            if (hasAddress) {
                Address billing = user.getAddresses().getByType(AddressEnums.Type.Billing.getId());

                // check billing address for city and street
                if (billing != null) {
                    if (UtilText.isBlank(billing.getCity()) || UtilText.isBlank(billing.getStreet())) {
                        recommendations.add(new Recommendation(RecommendationType.ADD_BILLING_ADDRESS));
                    }
                }
            }

            // set shipping: according to cart still address to set
            if (!shippingDestinations.contains(ShippingDestination.ADDRESS) && cartProperties.getShippingAddress() != null) {
                // A chosen shipping address is reported for removal when ADDRESS is not a
                // destination, as with point of sales delivery, where determineShippingAddresses
                // offers POINT_OF_SALES instead.
                recommendations.add(new Recommendation(RecommendationType.REMOVE_SHIPPING_ADDRESS));
            } else if (hasAddress && cartProperties.getShippingAddress() != null) {
                // there is a set shipping -> check if it is type shipping (can change...)
                Address shipping = user.getAddresses().getById(cartProperties.getShippingAddress());


                // there is no account anymore or it is not shipping anymore
                if (shipping == null || shipping.getAddressType() != AddressEnums.Type.Shipping) {
                    // Otherwise the chosen id must still exist and be of type Shipping; if it is,
                    // it must also be verified or trusted, or the user is asked to edit it.
                    recommendations.add(new Recommendation(RecommendationType.REMOVE_SHIPPING_ADDRESS));
                }

                // there is an acount and it is shipping but needs confirmation
                if (shipping != null && shipping.getAddressType() == AddressEnums.Type.Shipping) {

                    if (!shipping.getStatus().equals("verified") && !shipping.getStatus().equals("trusted")) { // unverified or untrusted addresses
                        recommendations.add(new Recommendation(RecommendationType.EDIT_UNVERIFIED_AND_UNTRUSTED_SHIPPING_ADDRESS));
                    }
                }
            }
        }


        //check if the delivery type has changed
        if (deliveryTypes.size() == 0) {
            // An empty set, whether because no order source matches the input source or because
            // every type was removed for some article, yields a REMOVE_ARTICLE without an order
            // id.
            recommendations.add(new Recommendation(RecommendationType.REMOVE_ARTICLE));
        } else if (cartProperties.getDeliveryType() == null) { // no delivery type selected so far
            recommendations.add(new Recommendation(RecommendationType.SET_DELIVERY));
        } else if (!deliveryTypes.contains(cartProperties.getDeliveryType())) {

            // When the chosen type is no longer allowed and exactly one type is, the
            // recommendation names that type; for example allowed {MAIL_ORDER} with POINT_OF_SALES
            // chosen gives SET_DELIVERY_TO_MAIL. Several alternatives give plain SET_DELIVERY.
            if (deliveryTypes.size() == 1) {
                DeliveryType deliveryType = deliveryTypes.iterator().next();
                switch (deliveryType) {
                    case POINT_OF_SALES:
                        recommendations.add(new Recommendation(RecommendationType.SET_DELIVERY_TO_POS));
                        break;
                    case MAIL_ORDER:
                        recommendations.add(new Recommendation(RecommendationType.SET_DELIVERY_TO_MAIL));
                        break;
                    default:
                        recommendations.add(new Recommendation(RecommendationType.SET_DELIVERY));
                        break;
                }
            } else {
                recommendations.add(new Recommendation(RecommendationType.SET_DELIVERY));
            }
        }

        // check if pos is selected but no pointofsalesid
        if (cartProperties.getDeliveryType() == DeliveryType.POINT_OF_SALES) {
            // Point of sales delivery needs a store id that the service still resolves; getStore
            // returning null and getStore throwing any exception both count as missing.
            boolean needsPointOfSales = false;

            if (cartProperties.getPointOfSalesLocationId() == null) {
                needsPointOfSales = true;
            } else {
                // tryout the pointofsale for existence
                try {
                    if (xtciService.getStore(cartProperties.getPointOfSalesLocationId()) == null) {
                        // Sends a null answer down the same path as a failed lookup.
                        throw new RuntimeException();
                    }
                } catch (Exception e) {
                    needsPointOfSales = true;
                }
            }
            if (needsPointOfSales) {
                recommendations.add(new Recommendation(RecommendationType.SET_POINT_OF_SALES_LOCATION));
            }
        }

        de.brilaro.cewe.xtci.enums.ShipmentMethod oldShipmentMethod = cartProperties.getShipmentMethod();
        // For DHL_PACKSTATION with a stored pickup point, the point is looked up again. Only
        // XTCIException.InvalidPickupPoint leads to SET_SHIPPING_METHOD; other exceptions
        // propagate out of this method.
        if (oldShipmentMethod != null && oldShipmentMethod == de.brilaro.cewe.xtci.enums.ShipmentMethod.DHL_PACKSTATION && cartProperties.getShipmentMethodPickupPointId() != null) {
            try {
                xtciService.getPickupPoint(cartProperties.getShipmentMethodPickupPointId(), oldShipmentMethod.getId());
            } catch (XTCIException.InvalidPickupPoint e) {
                recommendations.add(new Recommendation(RecommendationType.SET_SHIPPING_METHOD));
            }
        }

        // check if shipmentmethod filled but shippingaddress too (which means hide this address)
        if (cartProperties.getShipmentMethod() != null) {

            // A stored pickup point and a stored shipping address together, for a method that uses
            // pickup points, lead to REMOVE_SHIPPING_ADDRESS.
            if (cartProperties.getShipmentMethodPickupPointId() != null && cartProperties.getShippingAddress() != null) {
                if (cartProperties.getShipmentMethod().arePickupPointsAvailable()) {
                    recommendations.add(new Recommendation(RecommendationType.REMOVE_SHIPPING_ADDRESS));
                }
            }

        }

        // check if pos is selected but only if pos
        if (cartProperties.getDeliveryType() != DeliveryType.POINT_OF_SALES && cartProperties.getPointOfSalesLocationId() != null) {
            // Matches the rule setDeliveryType keeps: a store location id belongs only with point
            // of sales delivery.
            recommendations.add(new Recommendation(RecommendationType.REMOVE_POINT_OF_SALES_LOCATION));
        }



        // check if shipmentmethod is required but not set
        de.brilaro.cewe.xtci.enums.ShipmentMethod newShipmentMethod = cartProperties.getShipmentMethod();
        // Starts true and is cleared only when the chosen method's id matches an allowed method's
        // id. With no chosen method or no allowed set it stays true. Ids are compared as strings,
        // so enum id 5 matches "5".
        boolean shipmentnotAllowedAnymore = true;

        if (shipmentMethods != null && newShipmentMethod != null) {
            for (ShipmentMethod tmpShipmentMethod : shipmentMethods) {
                if (tmpShipmentMethod.getId().equals("" + newShipmentMethod.getId())) {
                    shipmentnotAllowedAnymore = false;
                }
            }
        }
        // A method that uses pickup points must be allowed and have a pickup point chosen,
        // otherwise SET_SHIPPING_METHOD is added.
        if (cartProperties.getShipmentMethod() != null && cartProperties.getShipmentMethod().arePickupPointsAvailable()
                && (shipmentnotAllowedAnymore || cartProperties.getShipmentMethodPickupPointId() == null)) {
            recommendations.add(new Recommendation(RecommendationType.SET_SHIPPING_METHOD));
        }


        // check if selected but not allowed or there is something inbetween
        boolean shippingMethodRemove = false;

        // shipmentmethod is set but delivery is not mail order
        if (cartProperties.getDeliveryType() != DeliveryType.MAIL_ORDER && cartProperties.getShipmentMethod() != null) {
            // A shipment method applies only to mail order delivery.
            shippingMethodRemove = true;
        }

        // pickuppoint, mobile phone or user id is set without a shipmentmethod
        if (cartProperties.getShipmentMethod() == null && cartProperties.getShipmentMethodPickupPointId() != null) {
            // Pickup point, mobile phone and user id belong to a shipment method; any of them
            // stored without a method means removal.
            shippingMethodRemove = true;
        }

        if (cartProperties.getShipmentMethod() == null && cartProperties.getShipmentMethodMobilePhone() != null) {
            shippingMethodRemove = true;
        }

        if (cartProperties.getShipmentMethod() == null && cartProperties.getShipmentMethodUserId() != null) {
            shippingMethodRemove = true;
        }

        // the set shipmentmethod is not allowed and only standard delivery is left
        if (cartProperties.getShipmentMethod() != null && shipmentnotAllowedAnymore && shipmentMethods != null && shipmentMethods.size() == 1) {
            // Exactly one allowed method, STANDARD_DELIVERY, while the chosen method is not
            // allowed, also means removal; for example allowed {STANDARD_DELIVERY} with
            // DHL_PACKSTATION chosen.
            for (ShipmentMethod shippingMethod : shipmentMethods) {
                de.brilaro.cewe.xtci.enums.ShipmentMethod SHIPPING_METHOD = de.brilaro.cewe.xtci.enums.ShipmentMethod.fromId(Integer.valueOf(shippingMethod.getId()));

                if (SHIPPING_METHOD == de.brilaro.cewe.xtci.enums.ShipmentMethod.STANDARD_DELIVERY) {
                    shippingMethodRemove = true;
                }
            }
        }

        // All the removal reasons above add a single REMOVE_SHIPPING_METHOD.
        if (shippingMethodRemove == true) {
            recommendations.add(new Recommendation(RecommendationType.REMOVE_SHIPPING_METHOD));
        }


    }

    /**
     * Asks the service to check the stored coupon code and returns null when there is no code or
     * the check passes. A failure that getCouponRecommendationFromException maps to a
     * recommendation is returned. Any other Throwable is rethrown wrapped in a RuntimeException,
     * which ends the state computation.
     */
    private Recommendation getCouponRecommendation(CEWECartProperties cartProperties, XTCIService xtciService) {
        CouponData couponData = cartProperties.getCouponData();
        if (couponData != null && couponData.getCampaign() != null && couponData.getCampaign().getCode() != null) {
            String couponCode = couponData.getCampaign().getCode();
            try {
                // The check's outcome is signalled only by whether it throws.
                xtciService.checkCoupon(couponCode);
                return null;
            } catch (Throwable e) {
                Recommendation exceptionRecommendation = getCouponRecommendationFromException(e);
                if (exceptionRecommendation == null) {
                    //its not-coupon-related-exception. So we shouldn't continue and handle the error.
                    throw new RuntimeException("is this a programming error or normal?", e);
                }
                return exceptionRecommendation;
            }
        } else {
            return null;
        }
    }

    /**
     * Maps a coupon exception to the REMOVE_COUPON recommendation for its error code, as tested by
     * XTCIException.isException; codes 73 and 74 also match their negative values. For example, a
     * coupon exception with code 72 gives REMOVE_COUPON_BECAUSE_ALREADY_EXPIRED. Returns null for
     * non-coupon exceptions and for coupon exceptions whose code has no branch here, and callers
     * treat null as not coupon-related.
     */
    @Nullable Recommendation getCouponRecommendationFromException(Throwable e) {
        Recommendation res = null;

        if (XTCIException.isCouponException(e)) {
            Recommendation couponRecommendation = null;
            if (XTCIException.isException(e, 66)) {
                couponRecommendation = new Recommendation(RecommendationType.REMOVE_COUPON_BECAUSE_ONLY_VALID_FOR_CUSTOMERS_WITH_CARD);
            } else if (XTCIException.isException(e, 67)) {
                couponRecommendation = new Recommendation(RecommendationType.REMOVE_COUPON_BECAUSE_NOT_VALID_FOR_CURRENT_CLIENT);
            } else if (XTCIException.isException(e, 70)) {
                couponRecommendation = new Recommendation(RecommendationType.REMOVE_COUPON_BECAUSE_NOT_AVAILABLE);
            } else if (XTCIException.isException(e, 71)) {
                couponRecommendation = new Recommendation(RecommendationType.REMOVE_COUPON_BECAUSE_NEEDS_MINIMUM_QUANTITY);
            } else if (XTCIException.isException(e, 72)) {
                couponRecommendation = new Recommendation(RecommendationType.REMOVE_COUPON_BECAUSE_ALREADY_EXPIRED);
            } else if (XTCIException.isException(e, 73, -73)) {
                couponRecommendation = new Recommendation(RecommendationType.REMOVE_COUPON_BECAUSE_NEEDS_MINIMUM_VALUE);
            } else if (XTCIException.isException(e, 74, -74)) {
                couponRecommendation = new Recommendation(RecommendationType.REMOVE_COUPON_BECAUSE_NOT_VALID_FOR_CURRENT_ARTICLES);
            } else if (XTCIException.isException(e, 75)) {
                couponRecommendation = new Recommendation(RecommendationType.REMOVE_COUPON_BECAUSE_ONLY_VALID_FOR_NEW_CUSTOMERS);
            } else if (XTCIException.isException(e, 77)) {
                couponRecommendation = new Recommendation(RecommendationType.REMOVE_COUPON_BECAUSE_NOT_VALID_FOR_CURRENT_DELIVERY_TYPE);
            } else if (XTCIException.isException(e, 78)) {
                couponRecommendation = new Recommendation(RecommendationType.REMOVE_COUPON_BECAUSE_ONLY_VALID_FOR_EXISTING_CUSTOMERS);
            } else if (XTCIException.isException(e, 79)) {
                couponRecommendation = new Recommendation(RecommendationType.REMOVE_COUPON_BECAUSE_ALREADY_CASHED);
            }

            res = couponRecommendation;
        }
        return res;
    }

    /**
     * Point of sales delivery offers only POINT_OF_SALES and records that no shipping address
     * applies. Mail order offers BILLING_ADDRESS and ADDRESS. Any order part of project type
     * POSTCARD adds DIRECT_SHIPPING whatever the delivery type. Other delivery types without
     * postcards give an empty set.
     */
    private Set<ShippingDestination> determineShippingAddresses(List<OrderPart> allOrdersparts, CEWECartProperties cartProperties, Set<CartIndicator> tmpCartIndicators) {
        Set<ShippingDestination> shippingDestinations = new HashSet<ShippingDestination>();

        if (cartProperties.getDeliveryType() == DeliveryType.POINT_OF_SALES) {
            tmpCartIndicators.add(CartIndicator.SHPADR_NA_DUE_TO_DELIVERYPOS);
            shippingDestinations.add(ShippingDestination.POINT_OF_SALES);
        } else if (cartProperties.getDeliveryType() == DeliveryType.MAIL_ORDER) {
            shippingDestinations.add(ShippingDestination.BILLING_ADDRESS);
            shippingDestinations.add(ShippingDestination.ADDRESS);
        }

        for (OrderPart tmpOrderPart : allOrdersparts) {
            // A single postcard part is enough.
            if (tmpOrderPart.getProjectType() == ProjectType.POSTCARD) {
                shippingDestinations.add(ShippingDestination.DIRECT_SHIPPING);
            }
        }
        return shippingDestinations;
    }

    /**
     * Builds the same calculation requests as the pricing and groups their positions by the Order
     * each position carries as payload. Every position gives one OrderPart and each of its parts
     * another, all tagged with the order's project type from the workspace index. For example, a
     * position with two add-on parts yields three OrderParts for that order.
     */
    private Map<Order, List<OrderPart>> createOrderParts(Cart cart) throws Exception {

        // calculate all converted order calcrequest infos
        XTCIBuilderConverter builder = new XTCIBuilderConverter(mProjectWorkspace, mCWResources);
        List<OrderCalculationRequest> orderCalcRequests = builder.createOrdercalculations(cart);

        //create orderparts for requests
        // (particulary interesting for ui for example to show what product type is ordered and how much it costs -> orderparts)
        Map<Order, List<OrderPart>> ordersWithParts = new HashMap<Order, List<OrderPart>>();
        for (OrderCalculationRequest orderCalculationRequest : orderCalcRequests) {
            for (OrderPosition orderPosition : orderCalculationRequest.getOrderPositions()) {
                // The payload must be the Order. Orders are map keys, so Order equality decides
                // which positions share a list.
                Order order = (Order) orderPosition.getWdyOrderPayload();

                // Reads the project type through get, which blocks until the workspace index is
                // available.
                String projectTypeString = get(mProjectWorkspace, order.getContentId(), DTProjectType.class);
                ProjectType projectType = ProjectType.fromId(projectTypeString);

                List<OrderPart> orderParts = ordersWithParts.get(order);
                if (orderParts == null) {
                    orderParts = new ArrayList<OrderPart>();
                    ordersWithParts.put(order, orderParts);
                }

                OrderPart tmpOrderPart = new OrderPart(order, projectType, orderPosition.getArtId(), orderPosition.getQuantity());
                orderParts.add(tmpOrderPart);

                if (orderPosition.getParts() != null && orderPosition.getParts().getParts() != null) {
                    for (OrderPositionPart part : orderPosition.getParts().getParts()) {
                        tmpOrderPart = new OrderPart(order, projectType, part.getArtId(), part.getQuantity());
                        orderParts.add(tmpOrderPart);
                    }
                }
            }
        }

        // Each list is wrapped as unmodifiable before it goes into the CartState. setValue on a
        // HashMap entry is allowed while iterating its entry set.
        for (Map.Entry<Order, List<OrderPart>> entry : ordersWithParts.entrySet()) {
            // make list immutable
            List<OrderPart> immutableOrderparts = Collections.unmodifiableList(entry.getValue());
            entry.setValue(immutableOrderparts);
        }
        return ordersWithParts;
    }


    /**
     * Returns no methods when the ordering details list none or MAIL_ORDER is not among
     * deliveryTypes. Otherwise it starts from every listed method and removes two kinds. The first
     * are methods with a "group" exclusion matching the shipping group of some order part's
     * content. The second are methods whose id the enum fromId does not know. deliveryTypes is the
     * set from getAllowedDeliveryTypes for the same cart.
     */
    private Set<ShipmentMethod> getAllowedShipmentMethods(CEWECartProperties cartProperties, Collection<OrderPart> allOrdersparts, XTCIService xtciService, CartOrderpartsCalculations calcUnfixed, Set<DeliveryType> deliveryTypes) throws
            XTCIException, XTCIServiceException {

        // now filter for the current constellation
        Set<ShipmentMethod> shipmentMethods = new HashSet<ShipmentMethod>();
        // get the methods of this delivery
        OrderingDetailsResponse orderDetails = xtciService.getOrderingDetails();

        if (orderDetails.getContent().getShipmentMethods() == null || orderDetails.getContent().getShipmentMethods().getMethods() == null) {
            return shipmentMethods;
        } else if (deliveryTypes.contains(DeliveryType.MAIL_ORDER) == false) {
            return shipmentMethods;
        } else {
            // Starts from all listed methods; the loop below only removes.
            for (int i = 0, size = orderDetails.getContent().getShipmentMethods().getMethods().size(); i < size; i++) {
                shipmentMethods.add(orderDetails.getContent().getShipmentMethods().getMethods().get(i));
            }



            for (ShipmentMethod shippingMethod : orderDetails.getContent().getShipmentMethods().getMethods()) {

                // getExcludeds is iterated directly, so each method must carry a non-null
                // exclusion list.
                for (ShipmentMethodExcluded excluded : shippingMethod.getExcludeds()) {
                    // is contained in shoppingcart?

                    if (calcUnfixed != null) {
                        // Without a pricing result the shipping groups are unknown, and no group
                        // exclusion is applied.
                        for (OrderPart ordPart : allOrdersparts) {

                            // The pricing gives the shipping group as a string keyed by content
                            // id, which is parsed to an int for the comparison.
                            int shippingGroupFoundForContent = Integer.valueOf(calcUnfixed.getShippingGroupOfContent(ordPart.getOrder().getContentId()));

                            // Only exclusions named "group" are handled here; "pay_method"
                            // exclusions are handled in getAllowedPayments.
                            if (excluded.getName().equals("group") && excluded.getValue() == shippingGroupFoundForContent) {

                                // postcards only exclude the method when the cart holds nothing but postcards
                                if (shippingGroupFoundForContent == ShippingGroup.POSTCARD.getId() && !hasJustPostcards(allOrdersparts, calcUnfixed)) {
                                    // Skips only this order part. For example, a cart with a
                                    // postcard and a photo book keeps a method that excludes the
                                    // postcard group, while a cart of postcards alone loses it.
                                    continue;
                                }

                                LoggerFactory.getLogger(getClass()).warn("shipment-method {} not supported for shipping-group {}", shippingMethod.getId(), excluded.getValue());

                                if (shipmentMethods.contains(shippingMethod)) {
                                    shipmentMethods.remove(shippingMethod);
                                }
                            }
                        }
                    }

                }

                // if we don't know this method shipment method id, we cant use it.
                if (de.brilaro.cewe.xtci.enums.ShipmentMethod.fromId(Integer.valueOf(shippingMethod.getId())) == null) {
                    // The cart properties store the enum, so a method whose id fromId cannot map
                    // is dropped.
                    if (shipmentMethods.contains(shippingMethod)) {
                        shipmentMethods.remove(shippingMethod);
                    }
                }
            }

        }
        return shipmentMethods;
    }

    /**
     * True when every order part's content is in the postcard shipping group; an empty collection
     * also gives true.
     */
    private boolean hasJustPostcards(Collection<OrderPart> allOrdersparts, CartOrderpartsCalculations calcUnfixed) {
        for (OrderPart orderPart : allOrdersparts) {
            int shippingGroupFoundForContent = Integer.valueOf(calcUnfixed.getShippingGroupOfContent(orderPart.getOrder().getContentId()));

            if (shippingGroupFoundForContent != ShippingGroup.POSTCARD.getId()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Starts with the delivery types of all order sources whose input source equals the cart's. It
     * then removes a type as soon as one order part's article id has no price entry, as article or
     * as add-on, for that input source and delivery type. For mail order and point of sales it
     * records a matching CartIndicator.
     */
    private Set<DeliveryType> getAllowedDeliveryTypes(CEWECartProperties cartProperties, Collection<OrderPart> allOrdersparts, XTCIService xtciService, Set<CartIndicator> tmpCartIndicators) throws
            XTCIException, XTCIServiceException {

        // determine which is available as a separate value
        Set<DeliveryType> deliveries = new HashSet<DeliveryType>();

        OrderingDetailsResponse orderDetails = xtciService.getOrderingDetails();

        // The input source must be set; resetNonUserProperties sets it before this runs.
        int inputSourceId = cartProperties.getInputSource().getId();
        for (int i = 0, size = orderDetails.getContent().getOrderSources().getOrderSources().size(); i < size; i++) {
            OrderSource source = orderDetails.getContent().getOrderSources().getOrderSources().get(i);

            if (source.getInputSource() == inputSourceId) {
                // A set, so several order sources with the same delivery type give it once.
                deliveries.add(DeliveryType.fromId(source.getDeliveryType()));
            }
        }


        // evaluate which are allowed with those articles we do have
        Iterator<DeliveryType> itDeliveries = deliveries.iterator();
        while (itDeliveries.hasNext()) {
            DeliveryType deliveryType = itDeliveries.next();
            // for each allowed sub delivery connection: check if this sub delivery is allowed for the products we do have

            for (OrderPart orderPart : allOrdersparts) {
                int tmpArticleId = orderPart.getArticleId();

                // An id counts as available if either lookup finds a matching price, since order
                // parts hold both article and add-on ids.
                boolean hasNoAddonPartnerRepresentation = !addonExistsForPartner(tmpArticleId, inputSourceId, deliveryType.getId());
                boolean hasNoArticlePartnerRepresentation = !articleExistsForPartner(tmpArticleId, inputSourceId, deliveryType.getId());

                if (hasNoAddonPartnerRepresentation && hasNoArticlePartnerRepresentation) {
                    LoggerFactory.getLogger(getClass()).warn("article {} for inputsource {} and delivery {}\u00a0does not exist for partner", tmpArticleId, inputSourceId, deliveryType);
                    // Iterator.remove deletes from deliveries while looping over it; the break
                    // then moves on to the next delivery type.
                    itDeliveries.remove(); // remove from deliveries -> delete iterator
                    if (deliveryType == DeliveryType.MAIL_ORDER) {
                        tmpCartIndicators.add(CartIndicator.DLVY_MAIL_NA_DUE_TO_ARTICLE);
                    } else if (deliveryType == DeliveryType.POINT_OF_SALES) {
                        tmpCartIndicators.add(CartIndicator.DLVY_POS_NA_DUE_TO_ARTICLE);
                    }
                    // jump out of for loop because connection already was cleared because one article was not found  ...
                    break;
                }
            }
        }
        return deliveries;
    }

    /**
     * Looks the id up as an add-on and reports whether one of its base prices is for exactly this
     * input source and delivery type id. An id that is not an add-on gives false through
     * EntityNotFoundException or a null result.
     */
    private boolean addonExistsForPartner(int artId, int inputSourceId, int deliveryTypeId) {
        AddOn addOn = null;
        try {
            addOn = mCWResources.getArticleProvider().getAddOnById(artId);
        } catch (EntityNotFoundException e) {
            return false;
        }

        if (addOn == null) {
            return false;
        }

        // getBasePrices and its price list must be non-null for each add-on found.
        for (int i = 0, size = addOn.getBasePrices().getPrices().size(); i < size; i++) {
            Price tmpPrice = addOn.getBasePrices().getPrices().get(i);

            if (tmpPrice.getInputSource() == inputSourceId && tmpPrice.getDeliveryType() == deliveryTypeId) {

                return true;
            }
        }

        return false;
    }

    /**
     * Same check as addonExistsForPartner, against the article's base prices.
     */
    private boolean articleExistsForPartner(int artId, int inputSourceId, int deliveryTypeId) {
        Article article = null;
        try {
            article = mCWResources.getArticleProvider().getArticleById(artId);
        } catch (EntityNotFoundException e) {
            return false;
        }

        if (article == null) {
            return false;
        }

        for (int i = 0, size = article.getBasePrices().getPrices().size(); i < size; i++) {
            Price tmpPrice = article.getBasePrices().getPrices().get(i);

            if (tmpPrice.getInputSource() == inputSourceId && tmpPrice.getDeliveryType() == deliveryTypeId) {

                return true;
            }
        }

        return false;
    }

    /**
     * Lists the payments of every pay method in the ordering details, without filtering by order
     * source, delivery type or shipment method. useBill true keeps bill even when the cart holds
     * postcards, though the indicator is still recorded. The user is always loaded, so a
     * defaulting user still loses blockable debit note and bill.
     */
    public static Set<Payment> getAllPayments(XTCIService xtciService, Cart cart, CWWorkspace projectWorkspace, Set<CartIndicator> tmpCartIndicators) throws
            XTCIException, XTCIServiceException {
        OrderingDetailsResponse orderDetails = xtciService.getOrderingDetails();
        UserResponse userCwResponse = xtciService.getUser();
        List<PayMethod> availPayMethods = orderDetails.getContent().getPayMethods().getPaymethods();

        Set<Payment> payments = new HashSet<Payment>();
        for (PayMethod payMethod : availPayMethods) {
            payments.addAll(createPaymentsForPaymethod(payMethod, orderDetails, userCwResponse, cart, projectWorkspace, tmpCartIndicators, true));
        }
        return payments;
    }


    /**
     * Returns the payments allowed for the input source, delivery type and shipment method of the cart.
     *
     * @param xtciService        service to query the ordering details and the user
     * @param cart               the shoppingcart
     * @param projectWorkspace   to look up the project types of the orders
     * @param tmpCartIndicators  receives the reasons why payments are not available
     * @param isdebitnoteallowed whether the user is loaded to check for defaulting users
     * @return the allowed payments
     */
    private static Set<Payment> getAllowedPayments(XTCIService xtciService, Cart cart, CWWorkspace projectWorkspace, Set<CartIndicator> tmpCartIndicators, boolean isdebitnoteallowed) throws
            XTCIException, XTCIServiceException {
        OrderingDetailsResponse orderDetails = xtciService.getOrderingDetails();
        CEWECartProperties cartPropertiesCw = new CEWECartProperties(cart.getProperties());
        // Without the user, createPaymentsForPaymethod offers debit note and bill without the
        // defaulting check.
        UserResponse userCwResponse = isdebitnoteallowed ? xtciService.getUser() : null;
        DeliveryType deliveryType = cartPropertiesCw.getDeliveryType();
        de.brilaro.cewe.xtci.enums.ShipmentMethod shipmentMethod = cartPropertiesCw.getShipmentMethod();

        List<PayMethod> availPayMethods = orderDetails.getContent().getPayMethods().getPaymethods();
        // Both checks run before the order source lookup below, which needs the input source and
        // the delivery type.
        if (cartPropertiesCw.getInputSource() == null) {
            throw new IllegalArgumentException("the cw cart property 'inputSource' must not be null");
        }
        if (cartPropertiesCw.getDeliveryType() == null) {
            throw new IllegalArgumentException("the cw cart property 'deliveryType' must not be null");
        }
        // The order source for this input source and delivery type decides which pay methods are
        // permitted.
        OrderSource tmpOrderSource = orderDetails.getContent().getOrderSources().get(cartPropertiesCw.getInputSource().getId(), deliveryType.getId());

        if (tmpOrderSource == null) {
            LoggerFactory.getLogger(CEWECartManager.class).warn("no ordersource for {}  and {} for keyaccount {}. This means that the cart is not configured properly. Check your deliveryType.",
                    cartPropertiesCw.getInputSource(), deliveryType, xtciService.getClientData().getKeyaccountId());
            // Returns an empty result; determineRecommendations then reports any chosen payment
            // method with SET_PAYMENT.
            return new TreeSet<Payment>();
        }

        if (availPayMethods == null) {
            throw new IllegalStateException("could not get paymethods from my orderingdetails, this is a fatal error");
        }
        int nrOfPaymentMethods = availPayMethods.size();

        Set<Payment> allowedPayMethods = new HashSet<Payment>();

        if (deliveryType == DeliveryType.POINT_OF_SALES) {

            // without permitted pay methods, payment at store is used if available
            boolean hasNoPermittedPayMethods = tmpOrderSource.getPermittedPayMethods() == null || tmpOrderSource.getPermittedPayMethods().size() == 0;
            // A point of sales order source without permitted pay methods offers only payment at
            // store, pay method id 0, when the ordering details list it. If id 0 is not listed,
            // the general loop below runs, and there the empty permission list admits every
            // method.
            if (hasNoPermittedPayMethods) {
                for (PayMethod payMethod : availPayMethods) {
                    // payment at store
                    if (payMethod.getId() == 0) {
                        // Returns at once, so no other pay method is considered.
                        allowedPayMethods.addAll(createPaymentsForPaymethod(payMethod, orderDetails, userCwResponse, cart, projectWorkspace, tmpCartIndicators));
                        return allowedPayMethods;
                    }
                }
            }

            // get allowed payMethods
            int[] permittedPayMethodIds = null;
            if (tmpOrderSource != null) {
                permittedPayMethodIds = tmpOrderSource.getPermittedPayMethodsAsArray();
            }
            // A null permission array is treated as empty, and an empty array means no
            // restriction, so every listed pay method is turned into payments. For example,
            // permitted [1, 9] admits only credit card and online transfer payments.
            int[] permittedPayMethodIdsTmp = permittedPayMethodIds == null ? new int[0] : permittedPayMethodIds;
            for (int i = 0; i < nrOfPaymentMethods; i++) {
                PayMethod payMethod = availPayMethods.get(i);
                if (permittedPayMethodIdsTmp.length != 0) { // sometimes no restriction is available for payMehtods over ordersource -> so ignore this then

                    if (Arrays.contains(permittedPayMethodIdsTmp, payMethod.getId())) {
                        allowedPayMethods.addAll(createPaymentsForPaymethod(payMethod, orderDetails, userCwResponse, cart, projectWorkspace, tmpCartIndicators));
                    }
                } else {
                    allowedPayMethods.addAll(createPaymentsForPaymethod(payMethod, orderDetails, userCwResponse, cart, projectWorkspace, tmpCartIndicators));
                }
            }

        } else if (deliveryType == DeliveryType.MAIL_ORDER) {

            // get allowed payMethods
            int[] permittedPayMethodIds = null;
            if (tmpOrderSource != null) {
                permittedPayMethodIds = tmpOrderSource.getPermittedPayMethodsAsArray();
            }
            int[] permittedPayMethodIdsTmp = permittedPayMethodIds == null ? new int[0] : permittedPayMethodIds;
            for (int i = 0; i < nrOfPaymentMethods; i++) {
                PayMethod payMethod = availPayMethods.get(i);

                // payment at store
                if (payMethod.getId() == 0) {
                    continue; // not possible for mail order
                }

                // bill (3) and cash on delivery (8) only when shipping goes to the billing address
                if ((payMethod.getId() == 3 || payMethod.getId() == 8) && cartPropertiesCw.getShippingAddress() != null
                        && !cartPropertiesCw.getShippingAddress().equals(cartPropertiesCw.getBillingAddress())) {
                    // For example, shipping address id 12 with billing address id 15 drops bill
                    // and cash on delivery, while a null shipping address keeps them.
                    continue;
                }

                // check whether the selected shipmentMethod excludes this payment
                boolean shipmentMethodNotAllowesPayment = false;
                // The selected shipment method may exclude pay methods through "pay_method"
                // exclusions. This check runs only once the cart already has a payment method, so
                // a cart without one sees every pay method the other rules allow.
                if (shipmentMethod != null) {
                    for (ShipmentMethod tmpllowedShipmentMethod : orderDetails.getContent().getShipmentMethods().getMethods()) {
                        if (tmpllowedShipmentMethod.getId().equals("" + shipmentMethod.getId())) {
                            for (ShipmentMethodExcluded excluded : tmpllowedShipmentMethod.getExcludeds()) {

                                if (cartPropertiesCw.getPaymentMethod() != null) {
                                    if (excluded.getName().equals("pay_method")) {
                                        if (excluded.getValue() == payMethod.getId()) {
                                            LoggerFactory.getLogger(CEWECartManager.class).warn("shipment-method {} not supported for payment-method {}", shipmentMethod.getId(),
                                                    excluded.getValue());
                                            shipmentMethodNotAllowesPayment = true;
                                            // Stops at the first exclusion matching this pay
                                            // method.
                                            break;
                                        }
                                    }
                                }

                            }
                        }
                    }
                }

                if (shipmentMethodNotAllowesPayment) {
                    continue;
                }

                if (permittedPayMethodIdsTmp.length != 0) { // we know exactly what is allowed
                    if (Arrays.contains(permittedPayMethodIdsTmp, payMethod.getId())) {
                        allowedPayMethods.addAll(createPaymentsForPaymethod(payMethod, orderDetails, userCwResponse, cart, projectWorkspace, tmpCartIndicators));
                    }
                } else {
                    allowedPayMethods.addAll(createPaymentsForPaymethod(payMethod, orderDetails, userCwResponse, cart, projectWorkspace, tmpCartIndicators));
                }

            }
        } else {
            // Point of sales and mail order are the only delivery types handled; any other throws.
            throw new IllegalArgumentException("the given deliveryType is not supported (only mailorder and pos is allowed): " + deliveryType);
        }

        return allowedPayMethods;
    }

    /**
     * Overload used by getAllowedPayments: useBill is false, so postcards in the cart block bill.
     */
    private static List<Payment> createPaymentsForPaymethod(PayMethod payMethod, OrderingDetailsResponse orderDetails, UserResponse userCwResponse, Cart cart, CWWorkspace projectWorkspace, Set<CartIndicator>
            tmpCartIndicators) {
        return createPaymentsForPaymethod(payMethod, orderDetails, userCwResponse, cart, projectWorkspace, tmpCartIndicators, false);
    }

    /**
     * Turns one pay method of the ordering details into zero or more Payment values by its numeric
     * id. Credit card yields one payment per listed card type and online transfer one per listed
     * transfer method. Debit note, bill and cash on delivery depend on the user and the cart. Each
     * other id with a case gives a single payment. Ids without a case, missing card or transfer
     * lists, and blocked methods give an empty list, and the reasons for blocked methods go to
     * tmpCartIndicators.
     */
    private static List<Payment> createPaymentsForPaymethod(PayMethod payMethod, OrderingDetailsResponse orderDetails, UserResponse userCwResponse, Cart cart, CWWorkspace projectWorkspace, Set<CartIndicator>
            tmpCartIndicators, boolean useBill) {
        Payment payment = null;
        List<Payment> payments = new ArrayList<Payment>(0);
        switch (payMethod.getId()) {

            case 0: // paymentatstore
                return Arrays.asList(new Payment[] { new Payment(PaymentMethod.PAYMENT_AT_STORE, null, null) });

            case 1: // credit card:
                // multiple credit cards and multiple payment generations
                CreditCards allowedCreditCards = orderDetails.getContent().getCreditCards();

                // A missing card container or card list means no credit card payments.
                if (allowedCreditCards == null) {
                    break;
                }
                List<de.brilaro.cewe.xtci.model.CreditCard> listAllowedCreditCards = allowedCreditCards.getCreditCards();
                if (listAllowedCreditCards == null) {
                    break;
                }
                int nrOfAllowedCreditcards = listAllowedCreditCards.size();

                payments = new ArrayList<Payment>();
                for (int i = 0; i < nrOfAllowedCreditcards; i++) {
                    de.brilaro.cewe.xtci.model.CreditCard creditCard = listAllowedCreditCards.get(i);
                    // The card type comes from the enum's fromId for the card id listed in the
                    // ordering details.
                    CreditCard creditCard2 = createCreditCard(creditCard);

                    payment = new Payment(PaymentMethod.CREDIT_CARD, creditCard2, null);
                    payments.add(payment);
                }
                return payments;

            case 2: // debitnote
                // not to defaulting users
                if (payMethod.getBlockable() && userCwResponse != null) {
                    // Debit note is withheld only when the method is blockable, the user is known
                    // and the user is flagged as defaulting; PYMT_DEBIT_NA_DUE_TO_DEFAULTINGUSER
                    // is then recorded.
                    boolean defaulting = userCwResponse.getContent().getDefaultingUser().isValue();
                    if (defaulting == false) {
                        return Arrays.asList(new Payment[] { new Payment(PaymentMethod.DEBIT_NOTE, null, null) });
                    } else {

                        tmpCartIndicators.add(CartIndicator.PYMT_DEBIT_NA_DUE_TO_DEFAULTINGUSER);
                    }
                } else {
                    return Arrays.asList(new Payment[] { new Payment(PaymentMethod.DEBIT_NOTE, null, null) });
                }
                break;

            case 3: // bill
                // not to defaulting users and not for direct articles (unless useBill is set)
                if (userCwResponse != null) {

                    // The indicator is recorded whenever postcards are in the cart, even when
                    // useBill lets bill through. For example, getAllPayments with a postcard order
                    // still offers bill to a non-defaulting user but records
                    // PYMT_BILL_NA_DUE_TO_DIRECTARTICLE.
                    boolean blocked = cartContainsDirectArticle(cart, projectWorkspace);
                    if (blocked) {
                        tmpCartIndicators.add(CartIndicator.PYMT_BILL_NA_DUE_TO_DIRECTARTICLE);
                    }
                    boolean billBlocked = useBill ? false : blocked;
                    boolean defaulting = userCwResponse.getContent().getDefaultingUser().isValue();
                    if (defaulting == false && billBlocked == false) {
                        return Arrays.asList(new Payment[] { new Payment(PaymentMethod.BILL, null, null) });
                    }
                } else {
                    return Arrays.asList(new Payment[] { new Payment(PaymentMethod.BILL, null, null) });
                }

                break;

            // Cash on delivery is blocked by postcards in the cart regardless of useBill, and it
            // records the same indicator as bill.
            case 8:
                boolean blocked = cartContainsDirectArticle(cart, projectWorkspace);
                if (blocked) {
                    tmpCartIndicators.add(CartIndicator.PYMT_BILL_NA_DUE_TO_DIRECTARTICLE);
                }
                if (blocked == false) {
                    return Arrays.asList(new Payment[] { new Payment(PaymentMethod.CASH_ON_DELIVERY, null, null) });
                }
                break;

            case 9: // online transfer
                OnlineTransferMethods allowedOnlineTransferMethods = orderDetails.getContent().getOnlineTransferMethods();

                // A missing transfer method container or list means no online transfer payments.
                if (allowedOnlineTransferMethods == null) {
                    break;
                }
                List<de.brilaro.cewe.xtci.model.OnlineTransferMethod> listAllowedOnlineTransferMethods = allowedOnlineTransferMethods.getOnlineTransferMethods();
                if (listAllowedOnlineTransferMethods == null) {
                    break;
                }
                int nrOfAllowedOnlineTransferMethods = listAllowedOnlineTransferMethods.size();

                payments = new ArrayList<Payment>();
                for (int i = 0; i < nrOfAllowedOnlineTransferMethods; i++) {
                    de.brilaro.cewe.xtci.model.OnlineTransferMethod onlinetransferMethodApi = listAllowedOnlineTransferMethods.get(i);
                    OnlineTransferMethod onlineTransferMethod = createOnlineTransferMethod(onlinetransferMethodApi);

                    payment = new Payment(PaymentMethod.ONLINE_TRANSFER, null, onlineTransferMethod);
                    payments.add(payment);
                }
                return payments;
            // The remaining ids with a case each map to a single payment without card or transfer
            // method.
            case 14:
                payment = new Payment(PaymentMethod.PAYPAL, null, null);
                return Arrays.asList(new Payment[] { payment });
            case 16:
                payment = new Payment(PaymentMethod.PAYU, null, null);
                return Arrays.asList(new Payment[] { payment });
            case 17:
                payment = new Payment(PaymentMethod.TRUSTLY, null, null);
                return Arrays.asList(new Payment[] { payment });
            case 18:
                payment = new Payment(PaymentMethod.SOFORTUEBERWEISUNG, null, null);
                return Arrays.asList(new Payment[] { payment });
            case 19:
                payment = new Payment(PaymentMethod.BRAZILIANCHECKCARD, null, null);
                return Arrays.asList(new Payment[] { payment });
            case 21:
                payment = new Payment(PaymentMethod.PAYROLL, null, null);
                return Arrays.asList(new Payment[] { payment });
            case 24:
                payment = new Payment(PaymentMethod.PAYDIREKT, null, null);
                return Arrays.asList(new Payment[] { payment });
        }
        // Reached after a break and for any id without a case.
        return new ArrayList<Payment>(0);
    }

    /**
     * Waits for the workspace index, and a failed lookup fails through assertOk.
     */
    @javax.annotation.Nullable public static <X, T extends Field<X>> X get(CWWorkspace projectWorkspace, String id, Class<T> field) {
        DataSource ds = projectWorkspace.getIndexAsync().await().assertOk().get();


        // The id is scoped to the index data source, and null is passed as the fallback when the
        // field is read.
        DTO dto = DS.get(ds, Id.create(ds.getId(), id)).assertOk().get();
        //  callers should call #has first

        return dto.get(field, null);
    }

    /**
     * True as soon as one order's project type, read from the workspace index, equals the POSTCARD
     * id; orders whose type is null are skipped.
     */
    private static boolean cartContainsDirectArticle(Cart cart, CWWorkspace projectWorkspace) {
        for (int i = 0; i < cart.getOrders().size(); i++) {
            Order tmpOrder = cart.getOrders().get(i);

            String tmpContentType = get(projectWorkspace, tmpOrder.getContentId(), DTProjectType.class);
            if (tmpContentType != null) {
                if (tmpContentType.equals(ProjectType.POSTCARD.getId())) {
                    return true;
                }
            }
        }
        return false;
    }

    private static CreditCard createCreditCard(de.brilaro.cewe.xtci.model.CreditCard apiCreditCard) {
        return CreditCard.fromId(apiCreditCard.getId());
    }

    private static OnlineTransferMethod createOnlineTransferMethod(de.brilaro.cewe.xtci.model.OnlineTransferMethod onlineTransferModel) {
        return OnlineTransferMethod.fromId(onlineTransferModel.getId());
    }

    /**
     * Calculates all order calculation requests of the cart at the service and collects the costs per orderpart,
     * per shipping group and for the whole cart. If the calculation fails because of the coupon, the coupon is
     * removed, a recommendation is added and the calculation is repeated.
     *
     * @param cart            the shoppingcart
     * @param xtciService     service used for the calculation
     * @param fullcheck       whether the requests are sent with full check
     * @param recommendations receives the recommendations, may be null
     * @return the calculations of the cart
     * @throws AbstractCartManager.ConversionException if the calculation fails for another reason
     */
    private CartOrderpartsCalculations createCartWithCalculation(Cart cart, final XTCIService xtciService, final boolean fullcheck,
                                                                        Set<Recommendation> recommendations) throws
            AbstractCartManager.ConversionException {

        // get the std order request
        XTCIBuilderConverter builder = new XTCIBuilderConverter(mProjectWorkspace, mCWResources);

        // The catch below clears the coupon on this wrapper before it recalculates.
        CEWECartProperties tmpCwCartProperties = new CEWECartProperties(cart.getProperties());


        try {

            // Each call, including a recursive retry, builds fresh requests from the cart.
            List<OrderCalculationRequest> orderCalcRequests = builder.createOrdercalculations(cart);

            List<OrderCalculationResponse> orderCalcResponses = new ArrayList<OrderCalculationResponse>();
            Map<String, String> groupByContent = new HashMap<String, String>();
            Map<String, String> shippingTimeByGroup = new HashMap<String, String>();
            HashMap<String, ShippingGroupCosts> costsByShippingGroup = new HashMap<String, ShippingGroupCosts>();

            // need to check for client or order specific coupons as a first thing
            if (recommendations != null) {
                // Runs before the pricing loop. It calls calculateOrder on each request itself,
                // and afterwards sets each request's transfer back to null.
                getTransferCouponRecommendations(tmpCwCartProperties, xtciService, orderCalcRequests, mCWResources, recommendations);
            }

            // Cart-wide sums across all requests, used for the balancing aggregations after the
            // loops.
            long totalSum = 0;
            long totalSumCouponSum = 0;
            long totalSumShipping = 0;
            for (OrderCalculationRequest cRequest : orderCalcRequests) {

                // complete check
                if (fullcheck == true) {
                    // The flag is only set when fullcheck is requested; otherwise the request
                    // keeps its default.
                    cRequest.setFullCheck(fullcheck);
                }

                // One service call per request; the responses are paired with the requests by
                // index in the second loop.
                OrderCalculationResponse cResponse = xtciService.calculateOrder(cRequest);

                // determine what nr of articles are paid with photopack so that we can decide how much photopacks have to be marked as 'used'
                List<ArticlePaidFromCredit> nrOfArticlesPaidWithPhotopack = XTCICartManager.getNrOfArticlesPaidWithPhotopacks(cRequest, cResponse, xtciService);

                // The bill sum must be present, while a missing coupon sum adds nothing.
                totalSum += cResponse.getContent().getBillSum().getValue();
                if (cResponse.getContent().getCouponSum() != null) {
                    totalSumCouponSum += cResponse.getContent().getCouponSum().getValue();
                }

                // Shipping per request is the transfer price plus any shipment method fee, both
                // taken as int; for example a transfer of 499 and a fee of 150 add 649.
                totalSumShipping += cResponse.getContent().getTransfer().getPrice().intValue();

                if (cResponse.getContent().getShipmentMethodFee() != null) {
                    totalSumShipping += cResponse.getContent().getShipmentMethodFee().getPrice().intValue();
                }

                if (cResponse.getContent().getShippingTimes() != null && cResponse.getContent().getShippingTimes().getShippingTimes() != null) {
                    for (OrderCalculationShippingTime shippingTime : cResponse.getContent().getShippingTimes().getShippingTimes()) {
                        Date minDate = null;
                        Date maxDate = null;
                        // only non-express shipping times are shown
                        if (shippingTime.getExpress() == 0) {
                            // A SimpleDateFormat is created for each entry. The pattern has no
                            // zone, so times are read in the default time zone. A parse failure is
                            // logged and leaves one or both dates null.
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                            try {
                                minDate = sdf.parse(shippingTime.getMinTime());
                                maxDate = sdf.parse(shippingTime.getMaxTime());
                            } catch (ParseException e) {
                                Log.e(getClass().getSimpleName(), "Failed to parse Shipping-Time!");
                            }
                        }
                        // Keeps the first non-null formatted time per request group. Express
                        // entries and unparsable ones format to null, and a stored null counts as
                        // absent, so a later entry can still fill the slot. For example, entries
                        // [express, non-express] for a group store the non-express dates.
                        if (shippingTimeByGroup.get("" + cRequest.getGroup().getId()) == null) {
                            String dateString = getFormattedShippingTimes(minDate, maxDate);
                            shippingTimeByGroup.put("" + cRequest.getGroup().getId(), dateString);
                        }
                    }
                }

                orderCalcResponses.add(cResponse);

                XTCICartManager.repairCompressedXTCIAnswer(cRequest, cResponse); // if request was compressed then api does not resides to return the projecttype in response

                // The photopack list travels on the response and is later handed to each order's
                // OrderWithPartsCalculation.
                cResponse.setWdyPayload(nrOfArticlesPaidWithPhotopack);
            }

            // The currency comes from the article provider, not from the cart properties.
            CurrencyCode cwCartPropertyCurrency = mCWResources.getArticleProvider().getCurrency();

            // This VAT share is applied to shipping and totals, while the tax amounts are built
            // with share 0.
            double vat = mCWResources.getArticleProvider().getVATShare();
            List<CostAggregated> costsAll = new ArrayList<CostAggregated>();
            Map<Order, List<OrderPartCalculation>> tmpParts = new HashMap<Order, List<OrderPartCalculation>>();
            Map<Order, List> wdyPayloadByOrder = new HashMap<Order, List>();

            // Running index over all order parts across every request and order. For example, a
            // first position with two add-ons takes 0, 1 and 2, and the next position starts at 3.
            int indexIfOrderparts = 0;
            // Responses were added in request order, so the same index pairs each request with its
            // response.
            for (int curRequestNr = 0; curRequestNr < orderCalcRequests.size(); curRequestNr++) {
                OrderCalculationRequest request = orderCalcRequests.get(curRequestNr);
                OrderCalculationResponse response = orderCalcResponses.get(curRequestNr);

                // response positions already assigned to a request position
                List<OrderPosition> ordePosCalculationResponseMatches = new ArrayList<OrderPosition>();

                for (int curOrderAnswerNr = 0; curOrderAnswerNr < request.getOrderPositions().size(); curOrderAnswerNr++) {
                    OrderPosition request2 = request.getOrderPositions().get(curOrderAnswerNr);

                    // take the first unassigned response position with the same artId, otherwise the one at the same index
                    OrderPosition response2 = response.getContent().getOrderpositions().get(curOrderAnswerNr);
                    for (OrderPosition tmpResponsePosition : response.getContent().getOrderpositions()) {
                        // Only positions taken by matching artId are recorded as used; a position
                        // used through the index fallback can still be taken later. For example,
                        // request [A, B] with response [B, A] pairs A with response position 1 and
                        // B with position 0.
                        if (tmpResponsePosition.getArtId().equals(request2.getArtId()) && ordePosCalculationResponseMatches.contains(tmpResponsePosition) == false) {
                            response2 = tmpResponsePosition;
                            ordePosCalculationResponseMatches.add(response2);
                            break;
                        }
                    }

                    // These totals belong to the whole response, so they are the same for every
                    // position of this request.
                    long totalNrOfTransfer = response.getContent().getTransfer().getPrice().intValue();
                    long consolidatedBillSum = response.getContent().getBillSum().getValue();

                    if (response.getContent().getShipmentMethodFee() != null) {
                        totalNrOfTransfer += response.getContent().getShipmentMethodFee().getPrice().intValue();
                    }

                    long totalAllTax = 0;
                    if (response.getContent().getSalesTax() != null) {
                        totalAllTax += response.getContent().getSalesTax().getValue();
                    }

                    long totalAllLocalTax = 0;
                    if (response.getContent().getProvincialSalesTax() != null) {
                        totalAllLocalTax += response.getContent().getProvincialSalesTax().getValue();
                    }


                    // The first position of an order creates its part list. Once per order, it
                    // also records the photopack payload, the content's shipping group and the
                    // group's cost set; later positions of the same order reuse the list.
                    List<OrderPartCalculation> tmpPartslist = tmpParts.get(request2.getWdyOrderPayload());
                    if (tmpPartslist == null) {
                        tmpPartslist = new ArrayList<OrderPartCalculation>();

                        tmpParts.put((Order) request2.getWdyOrderPayload(), tmpPartslist);
                        wdyPayloadByOrder.put((Order) request2.getWdyOrderPayload(), (List) response.getWdyPayload());

                        groupByContent.put((((Order) request2.getWdyOrderPayload()).getContentId()), "" + request.getGroup().getId());

                        //cost info

                        List<CostAggregated> costs = new ArrayList<CostAggregated>();
                        // Shipping and total carry the VAT share, while sales tax and provincial
                        // sales tax are built with share 0.
                        costs.add(new CostAggregated(CostNetGross.costOfGross(Money.moneyOf(cwCartPropertyCurrency, totalNrOfTransfer), vat), CostType.SHIPPING));
                        costs.add(new CostAggregated(CostNetGross.costOfGross(Money.moneyOf(cwCartPropertyCurrency, totalAllTax), 0), CostType.SALES_TAX));
                        costs.add(new CostAggregated(CostNetGross.costOfGross(Money.moneyOf(cwCartPropertyCurrency, totalAllLocalTax), 0), CostType.PROVINCIAL_SALES_TAX));
                        costs.add(new CostAggregated(CostNetGross.costOfGross(Money.moneyOf(cwCartPropertyCurrency, consolidatedBillSum), vat), CostType.TOTAL));

                        // Keyed by group id; another order of the same request puts an equal cost
                        // set under the same key again.
                        costsByShippingGroup.put(""+request.getGroup().getId(),new ShippingGroupCosts(costs,mCWResources.getArticleProvider().getCurrency()));
                    }

                    // The main article's part takes the next running index, and its cost comes
                    // from the matched response position.
                    de.brilaro.shoppingcart.OrderPart tmpTalkOrderParts = new de.brilaro.shoppingcart.OrderPart(indexIfOrderparts++, request2.getArtId().toString(), request2.getQuantity());

                    Money mWithoutVat = Money.moneyOf(mCWResources.getArticleProvider().getCurrency(), response2.getPrice().intValue());
                    Cost cost = null;
                    // The price is treated as gross or net by the provider's pricesIncludesVAT
                    // flag, with the same VAT share either way.
                    if (mCWResources.getArticleProvider().pricesIncludesVAT()) {
                        cost = CostNetGross.costOfGross(mWithoutVat, mCWResources.getArticleProvider().getVATShare());
                    } else {
                        cost = CostNetGross.costOfNet(mWithoutVat, mCWResources.getArticleProvider().getVATShare());
                    }
                    // True when the request position lists parts and the matched response position
                    // has at least one; response2.getParts() must then be non-null.
                    boolean addonForThisArticleExists = (request2.getParts() != null && request2.getParts().getParts() != null && response2.getParts().getParts().size() > 0);
                    OrderPartCalculation tmpOrderPartCalculation = new OrderPartCalculation(tmpTalkOrderParts, cost, addonForThisArticleExists);
                    tmpPartslist.add(tmpOrderPartCalculation);


                    // create articlenparts for the main

                    if (request2.getParts() != null && request2.getParts().getParts() != null) {

                        // Add-on costs come from the response position's parts, not the request's,
                        // so their count and order follow the service's answer.
                        for (OrderPositionPart requestPart : response2.getParts().getParts()) {


                            Money mWithoutVat2 = Money.moneyOf(mCWResources.getArticleProvider().getCurrency(), requestPart.getPrice().intValue());

                            // vat
                            Cost cost2 = null;
                            if (mCWResources.getArticleProvider().pricesIncludesVAT()) {
                                cost2 = CostNetGross.costOfGross(mWithoutVat2, mCWResources.getArticleProvider().getVATShare());
                            } else {
                                cost2 = CostNetGross.costOfNet(mWithoutVat2, mCWResources.getArticleProvider().getVATShare());
                            }

                            tmpTalkOrderParts = new de.brilaro.shoppingcart.OrderPart(indexIfOrderparts++, requestPart.getArtId().toString(), requestPart.getQuantity());
                            tmpOrderPartCalculation = new OrderPartCalculation(tmpTalkOrderParts, cost2);
                            tmpPartslist.add(tmpOrderPartCalculation);
                        }
                    }

                }

            }


            // One OrderWithPartsCalculation per order, carrying that order's parts and photopack
            // payload; the list follows HashMap iteration order, which is not defined.
            List<OrderWithPartsCalculation> orderpartCalcs = new ArrayList<OrderWithPartsCalculation>();
            for (Map.Entry<Order, List<OrderPartCalculation>> entry : tmpParts.entrySet()) {
                Order order = entry.getKey();
                OrderWithPartsCalculation oal2 = new OrderWithPartsCalculation(order, entry.getValue(), wdyPayloadByOrder.get(order));
                orderpartCalcs.add(oal2);
            }


            // create the balancing aggregations
            {
                // Cart-wide TOTAL from the summed bill sums, built with the VAT share.
                CostAggregated cost = new CostAggregated(CostNetGross.costOfGross(Money.moneyOf(cwCartPropertyCurrency, totalSum), vat), CostType.TOTAL);
                costsAll.add(cost);
            }
            {

                CostAggregated cost = new CostAggregated(CostNetGross.costOfGross(Money.moneyOf(cwCartPropertyCurrency, totalSumShipping), vat), CostType.SHIPPING);
                costsAll.add(cost);

            }
            {

                // Coupon sums are negated so the refund reads as a deduction; for example, coupon
                // sums of 300 and 200 over two requests give -500.
                CostAggregated cost = new CostAggregated(CostNetGross.costOfGross(Money.moneyOf(cwCartPropertyCurrency, -totalSumCouponSum), vat), CostType.REFUND_COUPON);
                costsAll.add(cost);
            }

            return new CartOrderpartsCalculations(orderpartCalcs, cart.getProperties(), costsAll, cart, shippingTimeByGroup, groupByContent, costsByShippingGroup);
        } catch (Exception e2) {


            //this method has also the "convert"-codepagth so build it in here
            Recommendation couponRecommendationFromException = getCouponRecommendationFromException(e2);
            // Anything not recognised as a coupon error, including service and date failures,
            // leaves as a ConversionException wrapping the cause.
            if (couponRecommendationFromException == null) {
                throw new AbstractCartManager.ConversionException(e2);
            }
            // Clears the coupon on this method's wrapper and recalculates recursively. The
            // recursion ends when a calculation succeeds or fails with an error that is not
            // coupon-related.
            tmpCwCartProperties.setCouponData(null);
            if (recommendations != null) recommendations.add(couponRecommendationFromException);
            return createCartWithCalculation(cart, xtciService, fullcheck, recommendations);
        }

    }

    /**
     * Runs only when the cart holds coupon data. It prices each request once to learn its transfer
     * and keeps the requests whose transfer article a coupon condition names. It then compares
     * their hashes and transfer prices with the list stored in the cart properties. If that list
     * changed and is non-empty, or nothing was stored yet, SET_TRANSFER_COUPON carries the updated
     * list. If a stored non-empty list has no applicable order left, REMOVE_TRANSFER_COUPON is
     * added.
     */
    private void getTransferCouponRecommendations(CEWECartProperties tmpCwCartProperties, XTCIService xtciService, List<OrderCalculationRequest> orderCalcRequests, CWResources cwResources,
                                                         final Set<Recommendation> recommendations) throws XTCIServiceException, XTCIException, EntityNotFoundException {
        CouponData couponData = tmpCwCartProperties.getCouponData();

        if (couponData != null) {
            // 1) do a recommendation recalc about what orders are allowed to be coupon orders
            // 2) prepare data of this entity (list<orderHash> and list<packetprice>) to set up the necessary cart recommendation data

            // 1)
            for (OrderCalculationRequest tmpOldRequest : orderCalcRequests) {

                OrderCalculationResponse tmpOldResponse = xtciService.calculateOrder(tmpOldRequest);
                // getOrdersApplicableForTransferCoupon needs the transfer set, so it is copied
                // from each response onto its request first.
                tmpOldRequest.setTransfer(OrderDeclarationTransfer.create(tmpOldResponse.getContent().getTransfer()));
            }
            List<OrderDeclarationRequest> tmpAllowedOrdersForTransferCoupon = getOrdersApplicableForTransferCoupon(orderCalcRequests, couponData);
            // The original requests are reset to no transfer before the real pricing calculates
            // them again.
            for (OrderCalculationRequest tmpOldRequest : orderCalcRequests) {
                tmpOldRequest.setTransfer(null);
            }

            // 2)
            List<OrderApplicableForTransferCoupon> tmpNewAllowedOrdersForTransferCouponAlteredByTheseModifications = tmpCwCartProperties.getOrdersApplicableForTransferCoupon();
            List<OrderApplicableForTransferCoupon> tmpNewOrdersToBeMarkedApplicableForTransferCouponOrder = new ArrayList<OrderApplicableForTransferCoupon>();
            List<OrderApplicableForTransferCoupon> tmpNewOrdersToBeMarkedApplicableForTransferCouponOrderRemove = new ArrayList<OrderApplicableForTransferCoupon>();
            List<OrderApplicableForTransferCoupon> tmpNewOrdersToBeMarkedApplicableForTransferCouponOrderAdd = new ArrayList<OrderApplicableForTransferCoupon>();
            // A missing stored list counts as empty for the comparison, but the null itself still
            // triggers SET_TRANSFER_COUPON below.
            if (tmpNewAllowedOrdersForTransferCouponAlteredByTheseModifications == null) {
                tmpNewAllowedOrdersForTransferCouponAlteredByTheseModifications = new ArrayList<OrderApplicableForTransferCoupon>();
            }

            for (OrderDeclarationRequest tmptmpAllowedOrderForTransferCoupon : tmpAllowedOrdersForTransferCoupon) {
                // A copy without a transfer is skipped.
                if (tmptmpAllowedOrderForTransferCoupon.getTransfer() == null) continue;
                int transferPrice = tmptmpAllowedOrderForTransferCoupon.getTransfer().getPrice();
                // The transfer is cleared before the hash is taken, so the hash covers the request
                // in the same state as the originals after the reset above.
                tmptmpAllowedOrderForTransferCoupon.setTransfer(null);
                OrderApplicableForTransferCoupon tmp = new OrderApplicableForTransferCoupon(tmptmpAllowedOrderForTransferCoupon.getHashDataForCouponValidation(), transferPrice);
                tmpNewOrdersToBeMarkedApplicableForTransferCouponOrder.add(tmp);
                // contains here and removeAll below rely on
                // OrderApplicableForTransferCoupon.equals.
                if (!tmpNewAllowedOrdersForTransferCouponAlteredByTheseModifications.contains(tmp)) {
                    tmpNewOrdersToBeMarkedApplicableForTransferCouponOrderAdd.add(tmp);
                }
            }

            for (OrderApplicableForTransferCoupon tmpOrderApplical : tmpNewAllowedOrdersForTransferCouponAlteredByTheseModifications) {
                if (tmpNewOrdersToBeMarkedApplicableForTransferCouponOrder.contains(tmpOrderApplical) == false) {
                    tmpNewOrdersToBeMarkedApplicableForTransferCouponOrderRemove.add(tmpOrderApplical);
                }
            }

            // The list held in this variable is updated to the newly found set: entries found now
            // are added and entries no longer found are removed. For example, stored [a, b] with
            // found [b, c] becomes [b, c].
            tmpNewAllowedOrdersForTransferCouponAlteredByTheseModifications.addAll(tmpNewOrdersToBeMarkedApplicableForTransferCouponOrderAdd);
            tmpNewAllowedOrdersForTransferCouponAlteredByTheseModifications.removeAll(tmpNewOrdersToBeMarkedApplicableForTransferCouponOrderRemove);

            // && binds tighter than ||. SET_TRANSFER_COUPON is therefore added for a change with a
            // non-empty result, or whenever the properties hold no list yet, even when the result
            // is empty.
            boolean setOrderApplicableForTransferCoupon = tmpNewOrdersToBeMarkedApplicableForTransferCouponOrderAdd.size() > 0	|| tmpNewOrdersToBeMarkedApplicableForTransferCouponOrderRemove.size() > 0;
            if (setOrderApplicableForTransferCoupon && tmpNewAllowedOrdersForTransferCouponAlteredByTheseModifications.size() > 0
                    || tmpCwCartProperties.getOrdersApplicableForTransferCoupon() == null) {
                Recommendation tmpRecomendation = new OrderCalculationRecommendation(RecommendationType.SET_TRANSFER_COUPON, tmpNewAllowedOrdersForTransferCouponAlteredByTheseModifications);
                recommendations.add(tmpRecomendation);
            } else if (tmpCwCartProperties.getOrdersApplicableForTransferCoupon() != null && tmpCwCartProperties.getOrdersApplicableForTransferCoupon().size() > 0
                    && tmpAllowedOrdersForTransferCoupon.size() == 0) { // the case when the user is not fullfilling the requirements anymore

                Recommendation tmpRecomendation = new Recommendation(RecommendationType.REMOVE_TRANSFER_COUPON);
                recommendations.add(tmpRecomendation);
            }

        }
    }

    /**
     * Returns copies of the calculation requests whose transfer article is named in a condition of the coupon.
     * The calculation requests must already have the transfer set.
     *
     * @param allCalculationRequests calculation requests with the transfer set
     * @param couponList             the coupon data with its conditions
     * @return copies of the requests applicable for the transfer coupon
     * @throws EntityNotFoundException declared for article lookups
     */
    public static List<OrderDeclarationRequest> getOrdersApplicableForTransferCoupon(List<? extends OrderDeclarationRequest> allCalculationRequests, CouponData couponList)
            throws EntityNotFoundException {

        List<OrderDeclarationRequest> tmpAllowedOrdersForTransferCoupon = new ArrayList<OrderDeclarationRequest>();

        // iterate over the single calc Requests
        for (int i = 0; i < allCalculationRequests.size(); i++) {
            // getCoupon must be non-null. Requests without a transfer, and coupons without
            // conditions, add nothing.
            OrderDeclarationRequest tmptmpCalculationRequest = allCalculationRequests.get(i);

            // check if coupon defines this id as a transfer
            if (tmptmpCalculationRequest.getTransfer() != null && couponList.getCoupon().getConditions() != null) {
                OrderDeclarationTransfer tmptmpTransfer = tmptmpCalculationRequest.getTransfer();

                for (CouponCondition conditionPricepackages : couponList.getCoupon().getConditions()) {
                    // One copy is added per matching condition, so a transfer named by two
                    // conditions yields two copies of the request.
                    if (conditionPricepackages.getArtId() == tmptmpTransfer.getId()) {

                        tmpAllowedOrdersForTransferCoupon.add(tmptmpCalculationRequest.copy());
                    }
                }
            }
        }

        return tmpAllowedOrdersForTransferCoupon;
    }

    /**
     * Formats minDate and maxDate with the default date format as "min - max", or as a single date if both are
     * formatted the same.
     *
     * @param minDate the earliest shipping date, may be null
     * @param maxDate the latest shipping date, may be null
     * @return the formatted shipping time or null if both dates are null
     */
    private String getFormattedShippingTimes(Date minDate, Date maxDate) {
        Date firstDate = null;
        Date secondDate = null;

        String firstDateString = "";
        String secondDateString = "";

        if(minDate == null && maxDate == null) {
            return null;
        }

        if(minDate != null) {
            firstDate = minDate;
            // Uses the default locale's default date style, so the time of day is dropped and two
            // times on the same day print alike.
            firstDateString = SimpleDateFormat.getDateInstance().format(firstDate);
        }
        if(maxDate != null) {
            secondDate = maxDate;
            secondDateString = SimpleDateFormat.getDateInstance().format(secondDate);
        }
        // Equal strings cover same-day dates. If only one date is set, the other string is empty
        // and the result has " - " with nothing on that side; for example, only a minimum date
        // gives "date - ".
        if(firstDateString.equals(secondDateString)) {
            return firstDateString;
        } else {
            return firstDateString + " - " + secondDateString;
        }
    }

    /**
     * Estimates the megabytes and the number of files to upload for the orders of the cart.
     */
    public FileSizeUploadInfo getMegaBytesToUpload(Cart cart) throws Exception {
        FileSizeUploadInfo info = new FileSizeUploadInfo();
        for (Order order : cart.getOrders()) {
            // Orders whose project fails to load add nothing to the estimate.
            Result r = mProjectWorkspace.load(order.getContentId());
            if (r.isOk()) {
                CWProject p = (CWProject) r.get();
                // Sizes and videos are resolved through a pool merged from the project's data
                // sources, with the VFS cache attached.
                DataSourcePool pool = DataSourcePool.merge(p.getDSPool());
                pool.setCache(VFS.getCache());
                // a model without resource access (a prints order's) adds no resource files to the estimate
                Object model = p.getModel().get();
                // The same model object is read again below to test for ProjectDocument.
                List<ProjectResourceAccess.ResourceHolder> resources = model instanceof ProjectResourceAccess
                        ? ((ProjectResourceAccess) model).getResources() : java.util.Collections.emptyList();

                // videos and resources from the "cw" data source are not counted as files
                Set<Id> resourceIds = new HashSet<Id>();
                for (ProjectResourceAccess.ResourceHolder holder : resources) {
                    // Ids go into a set, so equal ids are counted once even when a resource is
                    // used several times.
                    if (holder instanceof VideoResourceHolder || holder.getId() == null
                            || holder.getId().getDataSourceId().equals("cw")) {
                        continue;
                    }
                    resourceIds.add(holder.getId());
                }

                // Only ProjectDocument models contribute videos; other models contribute resource
                // files only.
                if (p.getModel().get() instanceof ProjectDocument) {
                    ProjectDocument document = (ProjectDocument) p.getModel().get();

                    // area sets which hold a qr code for video storage
                    Set<String> videoAreaSetMetas = new HashSet<String>();
                    for (Group group : document.getGroups()) {
                        for (Area area : group.getSortedAreas()) {
                            // An area marked as QR code for video storage contributes its area set
                            // meta values, and only videos whose area set meta is among them are
                            // counted.
                            if (area.getMarkers().get(Markers.Namespace.AREA_SUBTYPE, AreaSubType.class).has(AreaSubType.QR_CODE_FOR_VIDEO_STORAGE)) {
                                for (String areaSetMeta : area.getMarkers().get(Markers.Namespace.AREA_SET_META)) {
                                    videoAreaSetMetas.add(areaSetMeta);
                                }
                            }
                        }
                    }

                    // Summed over the counted videos, then converted at 0.125 megabytes per
                    // megabit when added to totalSize; for example 60 megabits add 7.5, truncated
                    // to 7.
                    long videoMegaBits = 0;
                    for (PropertiesVideo video : document.getProperties(PropertiesVideo.class)) {
                        if (videoAreaSetMetas.contains(video.getAreaSetMeta())) {
                            Id videoId = null;
                            try {
                                // A video URI the pool cannot resolve is skipped, and one whose
                                // lookup throws is logged and skipped.
                                if (pool.canResolve(video.getVideoURI())) {
                                    videoId = DS.get(pool, video.getVideoURI()).assertOk().get().get(DTId.class).assertOk().get();
                                }
                            } catch (Exception e) {
                                LoggerFactory.getLogger(getClass()).error("failed to resolve uri for export " + video.getVideoURI(), e);
                            }
                            if (videoId != null) {
                                // target bitrate in megabits per second
                                float megaBitsPerSecond = video.getTargetBitrate() / 1E06F;
                                VideoInfo videoInfo = VideoCreatorQueue.decodeVideoInfo(pool, videoId).get();
                                // The cast to long after each addition drops the fraction per
                                // video.
                                videoMegaBits = (long) (videoMegaBits
                                        + videoInfo.getLength().getAs(Scalar.UnitTime.SECONDS).longValue() * megaBitsPerSecond);
                                info.numberOfFiles++;
                            }
                        }
                    }
                    // megabits to megabytes
                    info.totalSize = (long) (info.totalSize + videoMegaBits * 0.125F);
                }

                long totalBytes = 0;
                for (Id resourceId : resourceIds) {
                    long size;
                    try {
                        // Blob sizes are in bytes. An id the pool cannot resolve is marked -1
                        // without logging, while a failed lookup, including a Panic, is logged and
                        // also marked -1; either way the id is neither summed nor counted as a
                        // file.
                        if (pool.canResolve(resourceId)) {
                            size = DS.get(pool, resourceId).assertOk().get().get(DTBlobSize.class).assertOk().get();
                        } else {
                            size = -1;
                        }
                    } catch (Exception | Panic e) {
                        LoggerFactory.getLogger(getClass()).error("failed to resolve uri for calculating size " + resourceId.toString(), e);
                        size = -1;
                    }
                    if (size != -1) {
                        totalBytes += size;
                        info.numberOfFiles++;
                    }
                }
                // Bytes are divided by 1,048,576 and truncated per order; for example, 5,242,880
                // bytes add 5, and 1,000,000 bytes add 0.
                info.totalSize = (long) (info.totalSize + totalBytes / 1.048576E06);
            }
        }
        return info;
    }


    /**
     * Estimated upload size in megabytes and number of files.
     */
    public static class FileSizeUploadInfo {
        /**
         * Megabytes: video megabits times 0.125 plus resource bytes divided by 1,048,576, each
         * truncated to a whole number as it is added.
         */
        public long totalSize = 0;
        /**
         * Counts videos whose id was resolved and resources whose size is known.
         */
        public int numberOfFiles = 0;

    }

}
