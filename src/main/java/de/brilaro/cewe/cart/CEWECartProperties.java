package de.brilaro.cewe.cart;

import de.brilaro.cewe.xtci.enums.CreditCard;
import de.brilaro.cewe.xtci.enums.DeliveryType;
import de.brilaro.cewe.xtci.enums.DiscountType;
import de.brilaro.cewe.xtci.enums.InputSource;
import de.brilaro.cewe.xtci.enums.OnlineTransferMethod;
import de.brilaro.cewe.xtci.enums.PaymentMethod;
import de.brilaro.cewe.xtci.enums.ShipmentMethod;
import de.brilaro.cewe.xtci.enums.TransferModel;
import de.brilaro.cewe.xtci.model.Address;
import de.brilaro.cewe.xtci.model.CouponData;
import de.brilaro.core.collections.TypedMap;
import de.brilaro.core.i18n.CurrencyCode;
import de.brilaro.xml.serializer.reflection.XMLHelper;
import de.brilaro.xml.serializer.reflection.XMLMarshaller;
import de.brilaro.xml.serializer.reflection.XMLUnmarshaller;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;

/**
 * Typed view of a cart's properties: the order settings (input source, currency, delivery,
 * shipment and payment, addresses, coupon, photo store). Ids are kept as numbers, addresses and the
 * coupon as their XML; a null value removes the property.
 */
public class CEWECartProperties {
    static final String INPUT_SOURCE = "cewe.inputSource";
    static final String CURRENCY = "cewe.currency";
    static final String DELIVERY_TYPE = "cewe.deliveryType";
    static final String SHIPMENT_METHOD = "cewe.shipmentMethod";
    static final String PAYMENT_METHOD = "cewe.paymentMethod";
    static final String TRANSFER_MODELS = "cewe.transferModels";
    static final String DISCOUNT_TYPES = "cewe.discountTypes";
    static final String BILLING_ADDRESS = "cewe.billingAddress";
    static final String SHIPPING_ADDRESS = "cewe.shippingAddress";
    static final String COUPON_DATA = "cewe.couponData";
    static final String POS_LOCATION = "cewe.pointOfSalesLocationId";
    static final String CREDIT_CARD = "cewe.creditCardType";
    static final String ONLINE_TRANSFER = "cewe.onlineTransferMethod";

    private final TypedMap mProperties;

    public CEWECartProperties(TypedMap properties) {
        mProperties = properties;
    }

    public TypedMap getProperties() {
        return mProperties;
    }

    private Integer getInt(String key) {
        String v = mProperties.get(key);
        return v == null ? null : Integer.valueOf(v);
    }

    private void putInt(String key, Integer id) {
        mProperties.put(key, id == null ? null : String.valueOf(id));
    }

    private <T> T getXml(String key, Class<T> type) {
        String v = mProperties.get(key);
        if (v == null) {
            return null;
        }
        try {
            return new XMLUnmarshaller().unmarshal(XMLHelper.load(v).getDocumentElement(), type);
        } catch (Exception e) {
            throw new IllegalStateException("cannot read " + key, e);
        }
    }

    private void putXml(String key, Object value) {
        if (value == null) {
            mProperties.put(key, null);
            return;
        }
        try {
            Document doc = XMLHelper.createDocument("value");
            new XMLMarshaller().marshal(doc.getDocumentElement(), value);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            XMLHelper.transform(doc, out);
            mProperties.put(key, out.toString(StandardCharsets.UTF_8.name()));
        } catch (Exception e) {
            throw new IllegalStateException("cannot write " + key, e);
        }
    }

    public InputSource getInputSource() {
        Integer id = getInt(INPUT_SOURCE);
        return id == null ? null : InputSource.fromId(id);
    }

    public void setInputSource(InputSource v) {
        putInt(INPUT_SOURCE, v == null ? null : v.getId());
    }

    public CurrencyCode getCurrency() {
        String v = mProperties.get(CURRENCY);
        return v == null ? null : CurrencyCode.getByCode(v);
    }

    public void setCurrency(CurrencyCode v) {
        mProperties.put(CURRENCY, v == null ? null : v.getISOCode());
    }

    public DeliveryType getDeliveryType() {
        Integer id = getInt(DELIVERY_TYPE);
        return id == null ? null : DeliveryType.fromId(id);
    }

    public void setDeliveryType(DeliveryType v) {
        putInt(DELIVERY_TYPE, v == null ? null : v.getId());
    }

    public ShipmentMethod getShipmentMethod() {
        Integer id = getInt(SHIPMENT_METHOD);
        return id == null ? null : ShipmentMethod.fromId(id);
    }

    public void setShipmentMethod(ShipmentMethod v) {
        putInt(SHIPMENT_METHOD, v == null ? null : v.getId());
    }

    public PaymentMethod getPaymentMethod() {
        Integer id = getInt(PAYMENT_METHOD);
        return id == null ? null : PaymentMethod.fromId(id);
    }

    public void setPaymentMethod(PaymentMethod v) {
        putInt(PAYMENT_METHOD, v == null ? null : v.getId());
    }

    public CreditCard getCreditCardType() {
        Integer id = getInt(CREDIT_CARD);
        return id == null ? null : CreditCard.fromId(id);
    }

    public void setCreditCardType(CreditCard v) {
        putInt(CREDIT_CARD, v == null ? null : v.getId());
    }

    public OnlineTransferMethod getOnlineTransferMethod() {
        Integer id = getInt(ONLINE_TRANSFER);
        return id == null ? null : OnlineTransferMethod.fromId(id);
    }

    public void setOnlineTransferMethod(OnlineTransferMethod v) {
        putInt(ONLINE_TRANSFER, v == null ? null : v.getId());
    }

    /**
     * Null when none are set.
     */
    public List<TransferModel> getTransferModels() {
        String v = mProperties.get(TRANSFER_MODELS);
        if (v == null) {
            return null;
        }
        List<TransferModel> l = new ArrayList<>();
        for (String s : v.split(",")) {
            if (!s.isEmpty()) {
                l.add(TransferModel.fromId(Integer.parseInt(s)));
            }
        }
        return l;
    }

    public void setTransferModels(List<TransferModel> models) {
        if (models == null) {
            mProperties.put(TRANSFER_MODELS, null);
            return;
        }
        StringBuilder sb = new StringBuilder();
        for (TransferModel m : models) {
            sb.append(m.getId()).append(',');
        }
        mProperties.put(TRANSFER_MODELS, sb.toString());
    }

    /**
     * Null when none are set.
     */
    public List<DiscountType> getDiscountTypes() {
        String v = mProperties.get(DISCOUNT_TYPES);
        if (v == null) {
            return null;
        }
        List<DiscountType> l = new ArrayList<>();
        for (String s : v.split(",")) {
            if (!s.isEmpty()) {
                l.add(DiscountType.fromId(s));
            }
        }
        return l;
    }

    public void setDiscountTypes(List<DiscountType> types) {
        if (types == null) {
            mProperties.put(DISCOUNT_TYPES, null);
            return;
        }
        StringBuilder sb = new StringBuilder();
        for (DiscountType t : types) {
            sb.append(t.getId()).append(',');
        }
        mProperties.put(DISCOUNT_TYPES, sb.toString());
    }

    /**
     * The id of the user's billing address (an address of the XTCI account).
     */
    public Long getBillingAddress() {
        return getLongId(BILLING_ADDRESS);
    }

    public void setBillingAddress(Long addressId) {
        mProperties.put(BILLING_ADDRESS, addressId == null ? null : String.valueOf(addressId));
    }

    /**
     * The id of the user's shipping address, null when the order goes to the billing address.
     */
    public Long getShippingAddress() {
        return getLongId(SHIPPING_ADDRESS);
    }

    public void setShippingAddress(Long addressId) {
        mProperties.put(SHIPPING_ADDRESS, addressId == null ? null : String.valueOf(addressId));
    }

    private Long getLongId(String key) {
        String v = mProperties.get(key);
        return v == null || v.isEmpty() ? null : Long.valueOf(v);
    }

    public CouponData getCouponData() {
        return getXml(COUPON_DATA, CouponData.class);
    }

    public void setCouponData(CouponData c) {
        putXml(COUPON_DATA, c);
    }

    static final String PICKUP_POINT = "cewe.shipmentMethodPickupPointId";
    static final String SHIPMENT_USER = "cewe.shipmentMethodUserId";
    static final String SHIPMENT_PHONE = "cewe.shipmentMethodMobilePhone";
    static final String TRANSFER_COUPON_ORDERS = "cewe.ordersApplicableForTransferCoupon";

    public String getShipmentMethodPickupPointId() {
        return mProperties.get(PICKUP_POINT);
    }

    public void setShipmentMethodPickupPointId(String id) {
        mProperties.put(PICKUP_POINT, id);
    }

    public String getShipmentMethodUserId() {
        return mProperties.get(SHIPMENT_USER);
    }

    public void setShipmentMethodUserId(String id) {
        mProperties.put(SHIPMENT_USER, id);
    }

    public String getShipmentMethodMobilePhone() {
        return mProperties.get(SHIPMENT_PHONE);
    }

    public void setShipmentMethodMobilePhone(String phone) {
        mProperties.put(SHIPMENT_PHONE, phone);
    }

    /**
     * Null when none are set; kept as "hash:price;hash:price".
     */
    public List<OrderApplicableForTransferCoupon> getOrdersApplicableForTransferCoupon() {
        String v = mProperties.get(TRANSFER_COUPON_ORDERS);
        if (v == null) {
            return null;
        }
        List<OrderApplicableForTransferCoupon> l = new ArrayList<>();
        for (String s : v.split(";")) {
            if (!s.isEmpty()) {
                String[] f = s.split(":");
                l.add(new OrderApplicableForTransferCoupon(Integer.parseInt(f[0]), Integer.parseInt(f[1])));
            }
        }
        return l;
    }

    public void setOrdersApplicableForTransferCoupon(List<OrderApplicableForTransferCoupon> orders) {
        if (orders == null) {
            mProperties.put(TRANSFER_COUPON_ORDERS, null);
            return;
        }
        StringBuilder sb = new StringBuilder();
        for (OrderApplicableForTransferCoupon o : orders) {
            sb.append(o.getOrderHash()).append(':').append(o.getTransferPrice()).append(';');
        }
        mProperties.put(TRANSFER_COUPON_ORDERS, sb.toString());
    }

    public Long getPointOfSalesLocationId() {
        String v = mProperties.get(POS_LOCATION);
        return v == null ? null : Long.valueOf(v);
    }

    public void setPointOfSalesLocationId(Long id) {
        mProperties.put(POS_LOCATION, id == null ? null : String.valueOf(id));
    }
}
