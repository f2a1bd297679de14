/*
 * Turns a cart into XTCI order-calculation requests and decides which of those requests carries a
 * coupon. createOrdercalculations(Cart) loads each order's project from the workspace and lets the
 * project convert itself into positions. It groups the positions by the article provider's
 * shipping group and builds one request per group from the cart properties. It then numbers the
 * positions, adjusts the delivery type and passes the requests to spreadCoupon. spreadCoupon
 * weighs non-shareable coupons with calculateCouponProfit, which prices positions, add-ons and the
 * transfer through the ArticleProvider. A second createOrdercalculations overload copies existing
 * declaration requests into fresh calculation requests.
 */
package de.brilaro.cewe.cart;

import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.project.CWWorkspace;
import de.brilaro.cewe.resources.ArticleProvider;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.cewe.xtci.XTCIException;
import de.brilaro.cewe.xtci.enums.DeliveryType;
import de.brilaro.cewe.xtci.enums.DiscountType;
import de.brilaro.cewe.xtci.enums.ShipmentMethod;
import de.brilaro.cewe.xtci.enums.TransferModel;
import de.brilaro.cewe.xtci.model.Address;
import de.brilaro.cewe.xtci.model.CouponCondition;
import de.brilaro.cewe.xtci.model.CouponData;
import de.brilaro.cewe.xtci.model.Currency;
import de.brilaro.cewe.xtci.model.Group;
import de.brilaro.cewe.xtci.model.InnerElementInt;
import de.brilaro.cewe.xtci.model.InnerElementString;
import de.brilaro.cewe.xtci.model.InputSource;
import de.brilaro.cewe.xtci.model.Location;
import de.brilaro.cewe.xtci.model.OrderCalculationRequest;
import de.brilaro.cewe.xtci.model.OrderDeclarationRequest;
import de.brilaro.cewe.xtci.model.OrderDeclarationShipmentMethod;
import de.brilaro.cewe.xtci.model.OrderDeclarationTransfer;
import de.brilaro.cewe.xtci.model.OrderPosition;
import de.brilaro.cewe.xtci.model.OrderPositionPart;
import de.brilaro.cewe.xtci.model.OrderPositionParts;
import de.brilaro.cewe.xtci.model.PayMethod;
import de.brilaro.cewe.xtci.model.Transfer;
import de.brilaro.core.i18n.Money;
import de.brilaro.core.lang.NotYetImplementedException;
import de.brilaro.shoppingcart.AbstractCartManager;
import de.brilaro.shoppingcart.Cart;
import de.brilaro.shoppingcart.Order;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.slf4j.LoggerFactory;

public class XTCIBuilderConverter {
    /**
     * Used only by createPositions, which loads each order's project by its content id.
     */
    private CWWorkspace mProjectWorkspace;
    /**
     * Supplies the article provider for shipping groups, prices and delivery types.
     */
    private CWResources mCWResources;

    public XTCIBuilderConverter(CWWorkspace workspace, CWResources resources) {
        mProjectWorkspace = workspace;
        mCWResources = resources;
    }

    /**
     * Each order's project is loaded, unwrapped and converted into positions for the order's
     * count. The positions are then bucketed under the decimal string of their shipping group,
     * e.g. group 3 becomes key "3", which createOrdercalculations parses back with
     * Integer.parseInt. Positions of different orders in the same shipping group end up in one
     * list, in the order met.
     */
    private Map<String, List<OrderPosition>> createPositions(Cart cart) throws Exception {
        Map<String, List<OrderPosition>> result = new HashMap<>();
        for (Order order : cart.getOrders()) {
            CWProject project = UtilCheck.unwrap(mProjectWorkspace.load(order.getContentId()));
            XTCIConverter converter = project.createXTCIConverter();
            // A project whose converter is null stops the whole conversion with a RuntimeException
            // naming the project class.
            if (converter == null) {
                throw new RuntimeException(project.getClass().getName() + " is not allowed to return null in createXTCIConverter");
            }
            List<OrderPosition> xtciPositions = converter.convert(project, order.getCount());
            for (OrderPosition position : xtciPositions) {
                int artId = position.getArtId();
                String shippingGroup = "" + mCWResources.getArticleProvider().getShippingGroupOfArticle(artId);
                // Every position keeps a reference to the Order it came from as its payload.
                position.setWdyOrderPayload(order);
                // The list for a shipping group is created the first time that group appears.
                List<OrderPosition> positions = result.get(shippingGroup);
                if (positions == null) {
                    positions = new ArrayList<OrderPosition>();
                    result.put(shippingGroup, positions);
                }
                positions.add(position);
            }
        }
        return result;
    }


    /**
     * A shareable coupon gets the campaign on each request and the method returns. Otherwise the
     * campaign goes only to the request with the highest positive profit. Ties keep the earlier
     * request because the comparison is strict, e.g. profits 0, 250, 250 pick index 1.
     */
    public static void spreadCoupon(ArticleProvider articleProvider, List<? extends OrderDeclarationRequest> declarationRequests, CouponData couponData, CEWECartProperties cartProperties)
            throws EntityNotFoundException, XTCIException {
        if (couponData.getCoupon().isShareable()) {
            for (OrderDeclarationRequest request : declarationRequests) {
                request.setCouponCampaign(couponData.getCampaign());
            }

            return;
        }

        // a non-shareable coupon is assigned to the request with the highest coupon profit
        boolean couponValueSuccess = false;
        boolean minimumPriceError = false;
        int highestCouponValue = 0;
        int couponValueIndex = 0;
        for (int i = 0; i < declarationRequests.size(); i++) {
            OrderDeclarationRequest request = declarationRequests.get(i);
            int couponValue = 0;
            try {
                couponValue = calculateCouponProfit(articleProvider, request, couponData, cartProperties);
            } catch (XTCIException ptie) {
                if (ptie.getErrorcode() == -73) {
                    minimumPriceError = true;
                }
            }

            if (couponValue > highestCouponValue) {
                couponValueSuccess = true;
                couponValueIndex = i;
                highestCouponValue = couponValue;
            }
        }

        // When no request gives a positive profit, -73 is rethrown if any request reported it.
        // Otherwise -74 is thrown when the cart lists orders applicable for a transfer coupon.
        // Failing both, the coupon is assigned nowhere.
        if ((highestCouponValue != 0) && couponValueSuccess)
            declarationRequests.get(couponValueIndex).setCouponCampaign(couponData.getCampaign());
        else if (minimumPriceError) {
            throw new XTCIException(-73, new AbstractCartManager.ConversionException());
        } else if (cartProperties.getOrdersApplicableForTransferCoupon() != null) {
            throw new XTCIException(-74, new AbstractCartManager.ConversionException());
        }
    }

    /**
     * Removes the coupon campaign from each given request by setting it to null.
     */
    static void clearCoupon(List<OrderDeclarationRequest> declarationRequests) {

        for (OrderDeclarationRequest request : declarationRequests) {
            request.setCouponCampaign(null);
        }

    }

    /**
     * Adds up the coupon value for a single request and, in parallel, the price of the items that
     * qualify for the coupon. That price is used only for the minimum-price check at the end. A
     * coupon without conditions counts every position. With conditions, each condition counts
     * either a position whose article matches it, together with all its add-ons, or the first
     * matching add-on of that position. The long total is cast to int on return.
     */
    static int calculateCouponProfit(ArticleProvider provider, OrderDeclarationRequest declarationRequest, CouponData couponData, CEWECartProperties cartProperties)
            throws EntityNotFoundException, XTCIException {
        long couponValue = 0;
        long price = 0;
        // The delivery type is resolved once from the request's id and used for every article and
        // add-on price lookup.
        DeliveryType type = DeliveryType.fromId(declarationRequest.getDeliveryType().getId());
        for (OrderPosition pos : declarationRequest.getOrderPositions()) {
            Money articlePrice = provider.getArticlePrice(pos.getArtId(), pos.getQuantity(), type);
            long price_value = articlePrice.getValue();

            if (pos.getParts() != null && pos.getParts().getParts() != null)
                for (OrderPositionPart addon : pos.getParts().getParts()) {
                    if (addon.getArtId() != null) {
                        Money addonPrice = provider.getAddonPrice(pos.getArtId(), addon.getArtId(), addon.getQuantity(), type);
                        long addon_price_value = addonPrice.getValue();
                    }
                }

            // Each condition is checked against the position on its own, so two conditions naming
            // the same article add its coupon value twice.
            if (couponData.getCoupon().getConditions() != null && couponData.getCoupon().getConditions().size() > 0) {

                for (CouponCondition couponCondition : couponData.getCoupon().getConditions()) {
                    if (couponCondition.getArtId() == pos.getArtId()) {
                        // The coupon value is based on articlePrice, while the qualifying price
                        // adds price_value multiplied by the quantity. For example, value 500 and
                        // quantity 3 add 1500 to price.
                        couponValue += calcCouponValue(couponData, articlePrice);

                        price += price_value * pos.getQuantity();
                        if (pos.getParts() != null && pos.getParts().getParts() != null)
                            for (OrderPositionPart addon : pos.getParts().getParts()) {

                                if (addon.getArtId() != null) {
                                    Money addonPrice = provider.getAddonPrice(pos.getArtId(), addon.getArtId(), addon.getQuantity(), type);
                                    long addon_price_value = addonPrice.getValue();


                                    price += addon_price_value;
                                }
                            }

                    } else if (pos.getParts() != null && pos.getParts().getParts() != null) {
                        for (OrderPositionPart addon : pos.getParts().getParts()) {

                            // The break limits each condition to the first add-on of the position
                            // that matches it.
                            if (addon.getArtId() != null && couponCondition.getArtId() == addon.getArtId()) {
                                Money addonPrice = provider.getAddonPrice(pos.getArtId(), addon.getArtId(), addon.getQuantity(), type);
                                long addon_price_value = addonPrice.getValue();


                                couponValue += calcCouponValue(couponData, addonPrice);
                                price += addon_price_value;
                                break;
                            }
                        }
                    }
                }
            } else {
                // Without conditions, every position counts fully toward both the coupon value and
                // the qualifying price.
                couponValue += calcCouponValue(couponData, articlePrice);
                price += price_value * pos.getQuantity();

            }
        }

        // Starts from the base transfer price for the request's group, or 0 if no transfer
        // matches.
        int transferValue = calcTransferValue(provider, declarationRequest);
        // A condition naming the request's transfer id discounts the transfer value, which is
        // clamped at 0. For example, a VALUE coupon of 1000 on a transfer of 499 adds 499 to the
        // coupon and leaves the transfer at 0.
        if (declarationRequest.getTransfer() != null) {
            OrderDeclarationTransfer trans = declarationRequest.getTransfer();
            if (couponData.getCoupon().getConditions() != null)
            for (CouponCondition couponCondition : couponData.getCoupon().getConditions()) {
                if (couponCondition.getArtId() == trans.getId()) {
                    int couponTransferValue = calcCouponValue(couponData, Money.moneyOf(provider.getCurrency(), transferValue));
                    couponValue += couponTransferValue;
                    transferValue -= couponTransferValue;
                    transferValue = Math.max(0, transferValue);
                }
            }
        } else if (cartProperties.getOrdersApplicableForTransferCoupon() != null) {
            // Without a transfer, the request's hash is matched against the cart's list. A match
            // replaces the transfer value with that entry's transfer price before discounting it.
            int hash = declarationRequest.getHashDataForCouponValidation();
            for (OrderApplicableForTransferCoupon otc : cartProperties.getOrdersApplicableForTransferCoupon()) {
                if (hash == otc.getOrderHash()) {
                    transferValue = otc.getTransferPrice();
                    int couponTransferValue = calcCouponValue(couponData, Money.moneyOf(provider.getCurrency(), transferValue));
                    couponValue += couponTransferValue;
                    transferValue -= couponTransferValue;
                    transferValue = Math.max(0, transferValue);
                }
            }
        }

        // The minimum price is compared against the qualifying price plus the remaining transfer.
        // For example, minimum 2000 against 1500 + 300 = 1800 throws -73, which spreadCoupon
        // records.
        if (couponData.getCoupon().getMinimumPrice() != null) {
            if (couponData.getCoupon().getMinimumPrice().intValue() > price + transferValue) {
                throw new XTCIException(-73, new AbstractCartManager.ConversionException());
            }
        }

        return (int) couponValue;
    }

    /**
     * Returns the base price of the first transfer whose group equals the request's group id. The
     * price is looked up by the request's input source and delivery type. If no transfer matches,
     * it returns 0.
     */
    static int calcTransferValue(ArticleProvider provider, OrderDeclarationRequest declarationRequest) throws EntityNotFoundException {

        for (Transfer t : provider.getTransfers()) {
            if (t.getGroup() == declarationRequest.getGroup().getId()) {
                int inputSource = declarationRequest.getInputSource().getId();
                int deliveryType = declarationRequest.getDeliveryType().getId();
                return t.getBasePrices().getPrice(inputSource, deliveryType).getPrice();

            }
        }
        return 0;
    }

    /**
     * Percent types compute value × |coupon price| / 100 in double, and the compound assignment
     * truncates the result to int, e.g. 1999 at 15 gives 299.85, stored as 299. QUANTITY takes the
     * whole absolute value. VALUE takes the smaller of the money value and the absolute coupon
     * price, e.g. 800 against 1000 gives 800. Any other coupon type throws
     * NotYetImplementedException.
     */
    private static int calcCouponValue(CouponData couponData, Money money) {
        int res = 0;

        switch (couponData.getCoupon().getCouponType()) {
            case PERCENT:
            case PERCENTAGE:
                res += money.getValue() * Math.abs(couponData.getCoupon().getPrice()) / 100.0;
                break;
            case QUANTITY:
                res += Math.abs(money.getValue());
                break;
            case VALUE:
                res += Math.min(money.getValue(), Math.abs(couponData.getCoupon().getPrice()));

                break;
            default:
                throw new NotYetImplementedException();
        }

        return res;
    }


    /**
     * Renumbers positions 0..n-1 in list order and each position's parts 0..m-1, replacing any
     * earlier numbering.
     */
    static void enumeratePositions(List<OrderPosition> result) {
        for (int j = 0; j < result.size(); j++) {
            OrderPosition pos = result.get(j);
            pos.setPos(j);
            if (pos.getParts() != null && pos.getParts().getParts() != null) {
                List<OrderPositionPart> parts = pos.getParts().getParts();
                for (int i = 0; i < parts.size(); i++) {
                    parts.get(i).setOrderPartId(i);
                }
            }
        }
    }

    /**
     * Throws IllegalArgumentException for the first missing property, checking in the order input
     * source, currency, delivery type, transfer models, discount types. Payment method, shipment
     * method and addresses are optional.
     */
    static void precheckCartProperties(CEWECartProperties cewemap) {
        if (cewemap.getInputSource() == null) {
            throw new IllegalArgumentException("cart must contain inputsource");
        }
        if (cewemap.getCurrency() == null) {
            throw new IllegalArgumentException("cart must contain currency");
        }

        if (cewemap.getDeliveryType() == null) {
            throw new IllegalArgumentException("cart must contain deliverytype");
        }

        if (cewemap.getTransferModels() == null) {
            throw new IllegalArgumentException("cart must contain transfermodels");
        }

        if (cewemap.getDiscountTypes() == null) {
            throw new IllegalArgumentException("cart must contain discounttypes");
        }
    }

    /**
     * Builds one new calculation request per declaration request, in the same order, copying
     * group, input source, currency, positions, coupon, location, delivery type and taxes. The
     * cart contributes only transfer models, discount types and addresses. Transfer models and
     * discount types must be non-null, because this overload iterates them without checking.
     */
    public List<OrderCalculationRequest> createOrdercalculations(Cart cart, List<OrderDeclarationRequest> orders) {
        CEWECartProperties cewemap = new CEWECartProperties(cart.getProperties());

        List<OrderCalculationRequest> eats = new ArrayList<>(orders.size());

        for (OrderDeclarationRequest order : orders) {
            OrderCalculationRequest eat = new OrderCalculationRequest();
            eat.setGroup(new Group(order.getGroup().getId()));
            eat.setInputSource(new InputSource(order.getInputSource().getId()));
            eat.setCurrency(new Currency(order.getCurrency().getId()));

            eat.setOrderPositions(new ArrayList<OrderPosition>(order.getOrderPositions().size()));
            for (OrderPosition pos : order.getOrderPositions()) {

                OrderPosition current = new OrderPosition();
                current.setArtId(pos.getArtId());
                current.setPos(pos.getPos());
                current.setQuantity(pos.getQuantity());
                // Parts are copied only when the parts list is non-empty. Parts without an article
                // id are dropped.
                if (pos.getParts() != null && pos.getParts().getParts().size() > 0) {
                    current.setParts(new OrderPositionParts());
                    current.getParts().setParts(new ArrayList<OrderPositionPart>(pos.getParts().getParts().size()));
                    int num = 0;
                    for (OrderPositionPart part : pos.getParts().getParts()) {
                        if (part.getArtId() != null) {
                            OrderPositionPart currentPart = new OrderPositionPart();
                            currentPart.setArtId(part.getArtId());
                            currentPart.setOrderPartId(part.getOrderPartId());
                            currentPart.setQuantity(part.getQuantity());
                            currentPart.setType(part.getType());
                            current.getParts().getParts().add(currentPart);
                            // The copied part id is replaced by a running number, so parts [A, no
                            // id, B] become A with id 0 and B with id 1.
                            currentPart.setOrderPartId(num++);
                        }
                    }

                    // When every part was dropped, the position gets null parts rather than an
                    // empty list.
                    if (current.getParts().getParts().size() == 0) {
                        current.setParts(null);
                    }
                }
                eat.getOrderPositions().add(current);
            }

            eat.setCouponCampaign(order.getCouponCampaign());

            eat.setLocation(order.getLocation());
            eat.setDeliveryType(order.getDeliveryType());

            eat.setSalesTax(order.getSalesTax());
            eat.setProvincialSalesTax(order.getProvincialSalesTax());

            // A request without a shipment method gets STANDARD_DELIVERY.
            if (order.getShipmentMethod() != null) {
                OrderDeclarationShipmentMethod shipmentMethod = new OrderDeclarationShipmentMethod();
                shipmentMethod.setId(order.getShipmentMethod().getId());
                eat.setShipmentMethod(shipmentMethod);
            } else {
                OrderDeclarationShipmentMethod shimpentMethod = new OrderDeclarationShipmentMethod();
                shimpentMethod.setId(ShipmentMethod.STANDARD_DELIVERY.getId());
                eat.setShipmentMethod(shimpentMethod);
            }

            eat.setTransferModels(new ArrayList<InnerElementInt>());
            for (TransferModel t : cewemap.getTransferModels()) {
                eat.getTransferModels().add(new InnerElementInt(t.getId()));
            }

            eat.setDiscountTypes(new ArrayList<InnerElementString>());
            for (DiscountType t : cewemap.getDiscountTypes()) {
                eat.getDiscountTypes().add(new InnerElementString(t.getId()));
            }

            if (cewemap.getBillingAddress() != null) {
                eat.setBillingAddress(new Address(cewemap.getBillingAddress()));
            }
            if (cewemap.getShippingAddress() != null) {
                eat.setShippingAddress(new Address(cewemap.getShippingAddress()));
            }

            eats.add(eat);
        }

        return eats;
    }

    /**
     * Gathers the distinct article ids in ascending TreeSet order; the lowest id is the one whose
     * delivery types are read. This expects the request to have at least one position. If the
     * request's delivery type is not among those types, the id is replaced in place by the first
     * type in TreeSet order and a warning is logged.
     */
    public static void repairDeliveryType(CWResources resources, OrderDeclarationRequest request) throws EntityNotFoundException {
        Set<Integer> artIds = new TreeSet<>();
        for (OrderPosition orderPosition : request.getOrderPositions()) {
            artIds.add(orderPosition.getArtId());
        }

        // only the delivery types of the first article are taken into account
        Set<DeliveryType> merged = null;
        for (int artID : artIds) {
            if (merged == null) {
                merged = new TreeSet<>();
                merged.addAll(resources.getArticleProvider().getDeliveryTypes(artID));
            }
        }

        // An article that has no delivery types at all raises InternalError.
        if (merged.size() == 0) {
            throw new InternalError("the articles have no delivery types");
        }

        if (!merged.contains(DeliveryType.fromId(request.getDeliveryType().getId()))) {
            int dType = merged.iterator().next().getId();
            LoggerFactory.getLogger(XTCIBuilderConverter.class).warn("the selected deliverytype {} is unavailable for at least a single article. DeliveryType replaced with {} ", request.getDeliveryType().getId(), dType);
            request.getDeliveryType().setId(dType);

        }
    }

    /**
     * Properties are checked for calculation first. Then the projects are loaded into grouped
     * positions, and then the five required properties are prechecked. One request is built per
     * shipping-group entry; the groups come from a HashMap, so the request order does not follow
     * the group ids. The coupon is spread only after every request exists, because spreadCoupon
     * compares profits across them.
     */
    public List<OrderCalculationRequest> createOrdercalculations(Cart cart) throws Exception {
        XTCIBuilderProducer.checkCartPropertiesForCalculation(cart);
        List<OrderCalculationRequest> eats = new ArrayList<>();

        Map<String, List<OrderPosition>> groupsMap = createPositions(cart);

        if (cart == null)
            throw new IllegalArgumentException("cart is null");
        CEWECartProperties cewemap = new CEWECartProperties(cart.getProperties());
        precheckCartProperties(cewemap);

        for (Map.Entry<String, List<OrderPosition>> entry : groupsMap.entrySet()) {
            OrderCalculationRequest eat = new OrderCalculationRequest();
            // Turns the string key from createPositions back into the numeric group id.
            eat.setGroup(new Group(Integer.parseInt(entry.getKey())));
            eat.setInputSource(new InputSource(cewemap.getInputSource().getId()));
            eat.setCurrency(new Currency(cewemap.getCurrency().getISOCode()));


            // Numbering is done per group, so the positions of each request start at 0.
            enumeratePositions(entry.getValue());
            eat.setOrderPositions(entry.getValue());

            // The fully qualified model class is needed because the imported DeliveryType name
            // refers to the enum.
            eat.setDeliveryType(new de.brilaro.cewe.xtci.model.DeliveryType(cewemap.getDeliveryType().getId()));

            if (cewemap.getPaymentMethod() != null) {
                eat.setPayMethod(new PayMethod(cewemap.getPaymentMethod().getId()));
            }

            // A missing point-of-sales location id becomes location 0.
            Location l = new Location();
            if (cewemap.getPointOfSalesLocationId() != null) {
                l.setId(cewemap.getPointOfSalesLocationId());
            } else {
                l.setId(0);
            }
            eat.setLocation(l);

            if (cewemap.getShipmentMethod() != null) {
                OrderDeclarationShipmentMethod shipmentMethod = new OrderDeclarationShipmentMethod();
                shipmentMethod.setId(cewemap.getShipmentMethod().getId());
                eat.setShipmentMethod(shipmentMethod);
            } else {
                OrderDeclarationShipmentMethod shipmentMethod = new OrderDeclarationShipmentMethod();
                shipmentMethod.setId(ShipmentMethod.STANDARD_DELIVERY.getId());
                eat.setShipmentMethod(shipmentMethod);
            }

            // The request is added before its remaining fields are set. It is the same object, so
            // the later setters still reach the list entry.
            eats.add(eat);

            eat.setTransferModels(new ArrayList<InnerElementInt>());
            for (TransferModel t : cewemap.getTransferModels()) {
                eat.getTransferModels().add(new InnerElementInt(t.getId()));
            }

            eat.setDiscountTypes(new ArrayList<InnerElementString>());
            for (DiscountType t : cewemap.getDiscountTypes()) {
                eat.getDiscountTypes().add(new InnerElementString(t.getId()));
            }

            if (cewemap.getBillingAddress() != null) {
                eat.setBillingAddress(new Address(cewemap.getBillingAddress()));
            }
            if (cewemap.getShippingAddress() != null) {
                eat.setShippingAddress(new Address(cewemap.getShippingAddress()));
            }

            // Runs after all fields are set. It may change the delivery type before spreadCoupon
            // prices articles by that type.
            repairDeliveryType(mCWResources, eat);
        }


        // Coupon data is optional; without it no request gets a campaign.
        CouponData couponData = cewemap.getCouponData();
        if (couponData != null) {
            spreadCoupon(mCWResources.getArticleProvider(), eats, couponData, cewemap);
        }

        return eats;
    }

}
