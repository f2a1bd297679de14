/*
 * Turns a shopping cart into XTCI order declaration requests, one per shipping group, and later
 * fills those requests with prices from the XTCI service. createOrderdeclarations validates the
 * cart properties, then createPositions loads each order's project, runs its producer in its own
 * folder and buckets the produced positions by the article's shipping group. Each bucket becomes a
 * request carrying payment, location, shipment and address data from the cart properties, and a
 * coupon is then spread over all requests. modifyPostDeclaration is meant to run afterwards on
 * that list: it applies project postprocessors, may clear shipment data, and then fillInPrice
 * copies calculated prices, taxes, transfer and fee into each request.
 */
package de.brilaro.cewe.cart;

import de.brilaro.cewe.ordertxt.model.TxTObject;
import de.brilaro.cewe.ppm.checker.CheckerFactory;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.project.CWWorkspace;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.xtci.XTCIService;
import de.brilaro.cewe.xtci.enums.DeliveryType;
import de.brilaro.cewe.xtci.enums.PaymentMethod;
import de.brilaro.cewe.xtci.enums.ShipmentMethod;
import de.brilaro.cewe.xtci.model.Address;
import de.brilaro.cewe.xtci.model.CouponData;
import de.brilaro.cewe.xtci.model.Currency;
import de.brilaro.cewe.xtci.model.FormBasedPaymentInfo;
import de.brilaro.cewe.xtci.model.Group;
import de.brilaro.cewe.xtci.model.InputSource;
import de.brilaro.cewe.xtci.model.Location;
import de.brilaro.cewe.xtci.model.OrderCalculationRequest;
import de.brilaro.cewe.xtci.model.OrderCalculationResponse;
import de.brilaro.cewe.xtci.model.OrderDeclarationProvincialSalesTax;
import de.brilaro.cewe.xtci.model.OrderDeclarationRequest;
import de.brilaro.cewe.xtci.model.OrderDeclarationSalesTax;
import de.brilaro.cewe.xtci.model.OrderDeclarationShipmentFee;
import de.brilaro.cewe.xtci.model.OrderDeclarationShipmentMethod;
import de.brilaro.cewe.xtci.model.OrderDeclarationTransfer;
import de.brilaro.cewe.xtci.model.OrderPosition;
import de.brilaro.cewe.xtci.model.PayMethod;
import de.brilaro.core.io.UtilFile;
import de.brilaro.core.lang.ProgressCallback;
import de.brilaro.core.lang.RefInt;
import de.brilaro.shoppingcart.Cart;
import de.brilaro.shoppingcart.Order;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.LoggerFactory;

/**
 * helper to generate XTCI order declarations from a cart
 */
public class XTCIBuilderProducer {
    private CWWorkspace mProjectWorkspace;
    private CWResources mCWResources;


    /**
     * Read-only production hints plus one mutable text-object cache; the same cache reaches every
     * ProducerContext built by this instance, across all calls.
     */
    private ProductionSettings mSettings;

    public XTCIBuilderProducer(CWWorkspace projectWorkspace, CWResources resources, ProductionSettings settings) {
        mProjectWorkspace = projectWorkspace;
        mCWResources = resources;
        mSettings = settings;
    }

    /**
     * Produces positions for every cart order and groups them in a HashMap keyed by the shipping
     * group id as a decimal string. Within a group, positions keep cart order and then producer
     * order, but the order of the groups follows hash iteration, and so does the order of the
     * declaration list built from them. An empty cart yields an empty map without loading
     * anything.
     */
    private Map<String, List<OrderPosition>> createPositions(Cart cart, final ProgressCallback<XTCIFulfillmentProcessor.FulfillmentProgress> progress) throws
            Exception {

        Map<String, List<OrderPosition>> ret = new HashMap<>();
        final int cartSize = cart.getOrders().size();
        // Number of orders already fully produced; the wrapper callback reads it to turn per-order
        // progress into whole-cart progress.
        final RefInt cartMember = new RefInt();
        // Wraps the caller's callback so every producer reports against the whole cart;
        // interruption checks are forwarded to the caller, while interrupt() itself does nothing
        // here.
        ProgressCallback<XTCIFulfillmentProcessor.FulfillmentProgress> mapSubProgress = new ProgressCallback<XTCIFulfillmentProcessor.FulfillmentProgress>() {
            @Override
            public boolean isInterrupted() {
                return progress.isInterrupted();
            }

            @Override
            public void interrupt() {

            }

            @Override
            public void notifyProgress(XTCIFulfillmentProcessor.FulfillmentProgress progr) {
                // scale the per-order progress to the whole cart, video progress is passed through unchanged
                if(!(progr instanceof XTCIFulfillmentProcessor.VideoProducerProgress)) {
                    // The progress object is changed in place before it is forwarded. Example:
                    // with 4 orders, the third order (cartMember 2) reporting 0.5 becomes (2 +
                    // 0.5) / 4 = 0.625. This assumes producers report values from 0 to 1.
                    progr.setProgress((cartMember.get() + progr.getProgress()) / (float) cartSize);
                }
                progress.notifyProgress(progr);

            }
        };
        // One cache for all projects of this cart and of later carts produced with the same
        // settings, so entries made for one project are visible to the next.
        Map<String, TxTObject> globalCache = mSettings.getGlobalProductionCache();
        for (Order order : cart.getOrders()) {
            CWProject<?> project = UtilCheck.unwrap(mProjectWorkspace.load(order.getContentId()));
            XTCIProducer producer = project.createXTCIProducer();
            // Each project gets a folder named by its id under the base folder; orders whose
            // projects share an id also share a folder.
            File productionFolder = new File(mSettings.getBaseFolder(), project.getId());
            LoggerFactory.getLogger(getClass()).info("producing project " + project.getId() + " in " + productionFolder);
            if (!UtilFile.mkDirs(productionFolder)) {
                throw new IOException("not able to create folder for production " + productionFolder);
            }
            ProducerContext ctx = new ProducerContext(mCWResources, globalCache, project, productionFolder, mSettings
                    .getHintOverscale(), mSettings.getHintFileType(), mSettings.getHintCompressionQuality(),
                    mapSubProgress, mSettings.isProduceTextAsPDF());
            List<OrderPosition> dt;
            try {
                // The order's count is passed as the quantity, so the producer decides how many
                // positions result and what they contain.
                dt = producer.produce(ctx, order.getCount());
            } catch (CheckerFactory.ProductionException pe) {
                // The project id is attached before rethrowing, so whoever catches the failure can
                // tell which project in the cart broke production.
                pe.setProjectId(project.getId());
                throw pe;
            }

            for (OrderPosition op : dt) {
                int artId = op.getArtId();
                // The article id is needed to look up the shipping group; a non-positive id aborts
                // the whole cart instead of producing a position that cannot be grouped.
                if (artId <= 0) {
                    throw new RuntimeException("got a produced position, which has an invalid ArticleId: " + artId);
                }

                int shippingGrp = mCWResources.getArticleProvider().getShippingGroupOfArticle(artId);


                // Keeps the originating cart order on the position, so it stays attached to that
                // position after grouping.
                op.setWdyOrderPayload(order);

                // Stored as a string key and parsed back with Integer.parseInt when the
                // declaration's Group is built; e.g. group 3 becomes key "3" and then Group 3
                // again.
                String key = "" + shippingGrp;
                List<OrderPosition> positionList = ret.get(key);
                if (positionList == null) {
                    positionList = new ArrayList<>();
                    ret.put(key, positionList);

                }
                positionList.add(op);

            }

            // Incremented only after all of this order's positions are collected, so progress from
            // the next order starts from the right base.
            cartMember.incrementAfter();
        }
        return ret;
    }


    /**
     * Stricter check used before declaring: input source, delivery type, currency, payment method
     * and billing address are all required, and a point-of-sale location id is required when
     * delivery is POINT_OF_SALES. It stops with an IllegalArgumentException at the first missing
     * value.
     */
    static public void checkCartPropertiesForDeclaration(Cart cart) throws IllegalArgumentException {
        CEWECartProperties prop = new CEWECartProperties(cart.getProperties());
        if (prop.getInputSource() == null) {
            throw new IllegalArgumentException("inputsource may not be null");
        }
        if (prop.getDeliveryType() == null) {
            throw new IllegalArgumentException("deliverytype may not be null");
        }
        if (prop.getCurrency() == null) {
            throw new IllegalArgumentException("currency may not be null");
        }
        if (prop.getPaymentMethod() == null) {
            throw new IllegalArgumentException("payment method must not be null");
        }
        if (prop.getDeliveryType() == DeliveryType.POINT_OF_SALES && prop.getPointOfSalesLocationId() == null) {
            throw new IllegalArgumentException("location must be given. If you don't need one, " +
                    "ensure that it is set to mail order");
        }
        if (prop.getCurrency() == null) {
            throw new IllegalArgumentException("currency must be given");
        }
        if (prop.getBillingAddress() == null) {
            throw new IllegalArgumentException("billing address must be given");
        }


    }

    /**
     * Lighter check for price calculation: only input source, delivery type and currency must be
     * present.
     */
    static public void checkCartPropertiesForCalculation(Cart cart) throws IllegalArgumentException {
        CEWECartProperties prop = new CEWECartProperties(cart.getProperties());
        if (prop.getInputSource() == null) {
            throw new IllegalArgumentException("inputsource may not be null");
        }
        if (prop.getDeliveryType() == null) {
            throw new IllegalArgumentException("deliverytype may not be null");
        }
        if (prop.getCurrency() == null) {
            throw new IllegalArgumentException("currency may not be null");
        }


    }

    /**
     * creates the order declaration from the given cart. The call may be very long lasting
     */
    public List<OrderDeclarationRequest> createOrderdeclarations(Cart cart, final ProgressCallback<XTCIFulfillmentProcessor.FulfillmentProgress> progress, boolean checkForDuplicates) throws Exception {
        // Validation runs before production, so a cart with missing properties fails before the
        // long-lasting production step starts.
        checkCartPropertiesForDeclaration(cart);
        List<OrderDeclarationRequest> ret = new ArrayList<>();
        Map<String, List<OrderPosition>> distinctTypes = createPositions(cart, progress);

        CEWECartProperties prop = new CEWECartProperties(cart.getProperties());

        // One request per shipping group; all requests share the same cart-level properties and
        // differ only in group and positions.
        for (Map.Entry<String, List<OrderPosition>> entry : distinctTypes.entrySet()) {
            OrderDeclarationRequest od = new OrderDeclarationRequest();
            od.setGroup(new Group(Integer.parseInt(entry.getKey())));
            od.setCheckForDuplicates(checkForDuplicates);
            od.setInputSource(new InputSource(prop.getInputSource().getId()));
            od.setCurrency(new Currency(prop.getCurrency().getISOCode()));
            od.setDeliveryType(new de.brilaro.cewe.xtci.model.DeliveryType(prop.getDeliveryType().getId()));

            // Positions are enumerated per group before being attached; fillInPrice later compares
            // each position's pos against the calculation response at the same index.
            XTCIBuilderConverter.enumeratePositions(entry.getValue());

            od.setOrderPositions(entry.getValue());


            od.setDeliveryType(new de.brilaro.cewe.xtci.model.DeliveryType(prop.getDeliveryType().getId()));
            if (prop.getPaymentMethod() != null) {
                od.setPayMethod(new PayMethod(prop.getPaymentMethod().getId()));

                od.setFormBasedPayment(prop.getPaymentMethod().isFormbased());
                // Form-based payments also need a FormBasedPaymentInfo; the credit card brand is
                // set only for CREDIT_CARD and the transfer brand only for ONLINE_TRANSFER, and
                // both are null otherwise.
                if (prop.getPaymentMethod().isFormbased()) {
                    FormBasedPaymentInfo formBasedInfo = new FormBasedPaymentInfo();
                    // a credit card payment needs the credit card type for the brand
                    if (prop.getPaymentMethod() == PaymentMethod.CREDIT_CARD && prop.getCreditCardType() == null) {
                        throw new IllegalArgumentException("paymethod is set to creditcard, thus you also have to specify the creditcard type");
                    }
                    if (prop.getPaymentMethod() == PaymentMethod.CREDIT_CARD) {
                        formBasedInfo.setCcBrand(prop.getCreditCardType().getBrandId());
                    } else {
                        formBasedInfo.setCcBrand(null);
                    }

                    // and the same with online transfer
                    if (prop.getPaymentMethod() == PaymentMethod.ONLINE_TRANSFER) {
                        formBasedInfo.setOtfBrand(prop.getOnlineTransferMethod().getBrandId());
                    } else {
                        formBasedInfo.setOtfBrand(null);
                    }

                    formBasedInfo.setForceServerSideURLCalculation("yes");
                    formBasedInfo.setTemplate("no");
                    formBasedInfo.setPaymethodId(prop.getPaymentMethod().getId());

                    od.setFormBasedPaymentInfo(formBasedInfo);
                }
            }

            Location location = new Location();
            // Without a point-of-sale location id, location id 0 is sent, which is the case for
            // mail-order carts that passed validation.
            if (prop.getPointOfSalesLocationId() != null) {
                location.setId(prop.getPointOfSalesLocationId().intValue());
            } else {
                location.setId(0);
            }
            od.setLocation(location);

            // An explicit shipment method also carries pickup point, user id and mobile phone;
            // without one, STANDARD_DELIVERY is sent with only its id.
            if (prop.getShipmentMethod() != null) {
                OrderDeclarationShipmentMethod shipmentMethod = new OrderDeclarationShipmentMethod();
                shipmentMethod.setId(prop.getShipmentMethod().getId());
                // this may be null, but who cares
                shipmentMethod.setPickupPointId(prop.getShipmentMethodPickupPointId());
                shipmentMethod.setUserId(prop.getShipmentMethodUserId());
                shipmentMethod.setMobilePhone(prop.getShipmentMethodMobilePhone());
                od.setShipmentMethod(shipmentMethod);
            } else {
                OrderDeclarationShipmentMethod shipmentMethod = new OrderDeclarationShipmentMethod();
                shipmentMethod.setId(ShipmentMethod.STANDARD_DELIVERY.getId());
                od.setShipmentMethod(shipmentMethod);
            }

            od.setBillingAddress(new Address(prop.getBillingAddress()));

            // A shipping address is added only for mail order; other delivery types get the
            // billing address alone.
            addShippingAddressWhenPossible(prop, od);

            ret.add(od);
            // repairDeliveryType receives the request that is already in the returned list, so
            // whatever it sets on the request shows up in the result.
            XTCIBuilderConverter.repairDeliveryType(mCWResources, od);
        }
        // The coupon is spread only after every group's request exists, because it is handed the
        // complete list together with the article provider.
        CouponData cd = prop.getCouponData();
        if (cd != null) {
            XTCIBuilderConverter.spreadCoupon(mCWResources.getArticleProvider(), ret, cd, prop);
        }

        return ret;
    }

    /**
     * A shipping address set on a non-mail-order cart is logged as a warning and left out; with no
     * shipping address nothing happens.
     */
    private void addShippingAddressWhenPossible(CEWECartProperties prop, OrderDeclarationRequest od) {
        if (prop.getShippingAddress() != null) {
            if (prop.getDeliveryType() != DeliveryType.MAIL_ORDER) {
                LoggerFactory.getLogger(getClass()).warn("deliverytype is set to {} and a shipping address is set => Shipping address is ignored.", prop.getDeliveryType());
            } else {
                od.setShippingAddress(new Address(prop.getShippingAddress()));
            }
        }
    }

    /**
     * Every order's project is offered every request, not only the requests holding its own
     * positions, and projects are loaded again for each request, so the number of loads equals
     * requests times orders. Projects without a postprocessor are skipped.
     */
    public void modifyPostDeclaration(Cart cart, XTCIService xtciService, List<OrderDeclarationRequest> declarations) throws Exception {
        for (OrderDeclarationRequest odr : declarations) {
            for (Order order : cart.getOrders()) {
                CWProject<?> project = UtilCheck.unwrap(mProjectWorkspace.load(order.getContentId()));
                XTCIPostprocessor xtciProducer = project.createXTCIPostprocessor();
                if (xtciProducer != null) {
                    xtciProducer.modifyDeclaration(xtciService, mProjectWorkspace, odr);
                }
            }


            // A position with its own shipping address makes the request-level shipping address
            // and shipment method be cleared, so that request carries no shipment data of its own.
            boolean mustHideShipment = false;
            for (OrderPosition op : odr.getOrderPositions()) {
                if (op.getShippingAddress() != null) {
                    mustHideShipment = true;
                    break;
                }
            }
            if (mustHideShipment) {
                odr.setShippingAddress(null);
                odr.setShipmentMethod(null);
            }
        }

        // Prices are calculated only after the postprocessors have run, so the calculation sees
        // the modified requests.
        fillInPrice(cart, xtciService, declarations);
    }


    /**
     * Builds calculation requests from the cart and the declarations and pairs them by index. Each
     * pair must have the same group id and the same number of positions, or an exception stops
     * pricing with earlier declarations already updated.
     */
    private void fillInPrice(Cart cart, XTCIService xtciService, List<OrderDeclarationRequest> declarations) throws Exception {
        XTCIBuilderConverter xtciBuilderConverter = new XTCIBuilderConverter(mProjectWorkspace, mCWResources);
        List<OrderCalculationRequest> calcs = xtciBuilderConverter.createOrdercalculations(cart, declarations);
        if (declarations.size() != calcs.size()) {
            throw new IllegalArgumentException("your declarations do not fit to my new calculations");
        }

        for (int i = 0; i < calcs.size(); i++) {
            OrderCalculationRequest calc = calcs.get(i);
            OrderDeclarationRequest decl = declarations.get(i);
            if (calc.getGroup().getId() != decl.getGroup().getId()) {
                throw new IllegalStateException("declaration group does not match calc group: " + calc.getGroup().getId() + " vs " + decl.getGroup().getId());
            }
            if (calc.getOrderPositions().size() != decl.getOrderPositions().size()) {
                throw new IllegalStateException("declaration orderpositions-size does not match the one from calc: " + calc.getOrderPositions().size() + " vs " + decl.getOrderPositions().size());
            }
            // One service call per declaration; a failure here also leaves earlier declarations
            // priced and later ones untouched.
            OrderCalculationResponse res = xtciService.calculateOrder(calc);
            // The response is passed through repairCompressedXTCIAnswer together with the
            // declaration before its positions are counted and compared.
            XTCICartManager.repairCompressedXTCIAnswer(decl, res);
            if (res.getContent().getOrderpositions().size() != decl.getOrderPositions().size()) {
                throw new IllegalStateException("declaration orderpositions-size does not match the one from calc-res: " + res.getContent().getOrderpositions().size() + " vs " + decl.getOrderPositions().size());
            }
            //copy price info
            for (int j = 0; j < res.getContent().getOrderpositions().size(); j++) {
                OrderPosition resPos = res.getContent().getOrderpositions().get(j);
                // Price, discount type and discount level are copied by index, so each response
                // position must have the same pos as the declaration position at that index.
                if (resPos.getPos().intValue() != decl.getOrderPositions().get(j).getPos().intValue()) {
                    throw new IllegalStateException("position numbering does not match: ");
                }
                decl.getOrderPositions().get(j).setPrice(resPos.getPrice());
                decl.getOrderPositions().get(j).setDiscountType(resPos.getDiscountType());
                decl.getOrderPositions().get(j).setDiscountLevel(resPos.getDiscountLevel());
            }
            // Sales tax, provincial sales tax and shipment fee are set only when the response
            // contains them, while the transfer is always replaced from the response.
            if (res.getContent().getSalesTax() != null) {
                decl.setSalesTax(OrderDeclarationSalesTax.createFromPrice(res.getContent().getSalesTax().getValue()));
            }
            if (res.getContent().getProvincialSalesTax() != null) {
                decl.setProvincialSalesTax(OrderDeclarationProvincialSalesTax.createFromPrice(res.getContent()
                        .getProvincialSalesTax().getValue()));
            }
            decl.setTransfer(OrderDeclarationTransfer.create(res.getContent().getTransfer()));
            if (res.getContent().getShipmentMethodFee() != null) {
                decl.setShipmentMethodFee(OrderDeclarationShipmentFee.create(res.getContent().getShipmentMethodFee()));
            }
        }
    }


    /**
     * Immutable hints plus a mutable cache map that is returned directly, so callers share and can
     * change the same cache.
     */
    public static class ProductionSettings {
        private final File baseFolder;
        private final float hintOverscale;
        private final ProducerContext.FileType hintFileType;
        private final int hintCompressionQuality;
        private final boolean produceTextAsPDF;
        private final Map<String, TxTObject> globalProductionCache;

        public ProductionSettings(File baseFolder, float hintOverscale, ProducerContext.FileType hintFileType, int
                hintCompressionQuality, boolean produceTextAsPDF) {
            this.baseFolder = baseFolder;
            this.hintOverscale = hintOverscale;
            this.hintFileType = hintFileType;
            this.hintCompressionQuality = hintCompressionQuality;
            this.produceTextAsPDF = produceTextAsPDF;
            // Each settings instance starts with its own empty cache, which then lives as long as
            // the settings object.
            globalProductionCache = new HashMap<>();
        }

        public boolean isProduceTextAsPDF() {
            return produceTextAsPDF;
        }


        public File getBaseFolder() {
            return baseFolder;
        }

        public float getHintOverscale() {
            return hintOverscale;
        }

        public ProducerContext.FileType getHintFileType() {
            return hintFileType;
        }

        public int getHintCompressionQuality() {
            return hintCompressionQuality;
        }

        public Map<String, TxTObject> getGlobalProductionCache() {
            return globalProductionCache;
        }
    }


}
