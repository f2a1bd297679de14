package de.brilaro.cewe.xtci.model;

import de.brilaro.core.lang.Copyable;
import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Element;
import de.brilaro.xml.serializer.reflection.ElementList;
import de.brilaro.xml.serializer.reflection.Root;

import java.io.Serializable;
import java.util.Iterator;
import java.util.List;

import org.slf4j.LoggerFactory;

/*
 * This Model object represents the typical input parameters for the orderdeclaration- operation.
 * @param couponCampaign
 *        Coupon Campaign Data
 * @param title
 *        order title
 * @param shipmentMethod
 *        type of shipment
 * @param group
 *        data from facade
 * @param inputSource
 *        where does the order come from
 * @param payMethod
 *        type of payment
 * @param location
 *        country where the order is sent to
 * @param currency
 *        currency in which the prices are calculated
 * @param debitInfo
 *        bank account data if the users wants to pay by bank transfer
 * @param formBasedPayment
 *        whether the payment is form based
 * @param formBasedPaymentInfo
 *        info containing the url of the external payment provider
 * @param transfer
 *        type of data transport to the server
 */
@Root(name = "orderdeclaration_request")
public class OrderDeclarationRequest extends ClientSessionRequest implements Serializable, Copyable<OrderDeclarationRequest> {

	/**
	 * title of the order
	 * */
	@Attribute(name = "title")
	protected String title;
	
	/**
	 * if payed by form
	 * */
	@Attribute(name = "form_based_payment")
	protected Boolean formBasedPayment;
	
	/**
	 * Declared as a primitive int with a default of 1, so the attribute is always written, even
	 * when never set. hashCode, getHashDataForCouponValidation and copy() all leave it out.
	 */
	@Attribute(name = "photopack_enabled")
	private int photopackEnabled = 1;
	
	/**
	 * id and PK of the shipment method
	 * */
	@Element(name = "shipment_method", order = 9)
	protected OrderDeclarationShipmentMethod shipmentMethod;
	
	/**
	 * id, PK and group ids of the order
	 * */
	@Element(name = "group", order = 4)
	protected Group group;
	
	/**
	 * id and pk of upload source
	 * */
	@Element(name = "input_source", order = 5)
	protected InputSource inputSource;

	/**
	 * id and pk of delivery type
	 * */
	@Element(name = "delivery_type", order = 6)
	protected DeliveryType deliveryType;
	 
	/**
	 * id and pk of payment method
	 * */
	@Element(name = "pay_method", order = 7)
	protected PayMethod payMethod;
	
	/**
	 * id, pk and country id of delivery address location
	 * */
	@Element(name = "location", order = 8)
	protected Location location;
	
	/**
	 * id and pk of currency
	 * */
	@Element(name = "currency", order = 10)
	protected Currency currency;
	
	/**
	 * type of transfer
	 * */
	@Element(name = "transfer", order = 13)
	protected OrderDeclarationTransfer transfer;
	
	/**
	 * list of order positions
	 * */
	@ElementList(entry = "orderposition", order = 18)
	protected List<OrderPosition> orderPositions;
	
	/**
	 * data of the payment form if form payment method is selected
	 * */
	@Element(name = "form_based_payment_info", order = 20)
	protected FormBasedPaymentInfo formBasedPaymentInfo;
	
	/**
	 * address for billing
	 * */
	@Element(name = "billing_address", order = 11)
	protected Address billingAddress;
	
	/**
	 * address for shipping
	 * */
	@Element(name = "shipping_address", order = 12)
	protected Address shippingAddress;
	
	/**
	 * info for bank transfer
	 * */
	@Element(name = "debit_info", order = 19)
	protected DebitInfo debitInfo;
	
	/**
	 * whether or not the system should search the DB for duplicates
	 * */
	@Attribute(name = "check_for_duplicates")
	protected Boolean checkForDuplicates;
	
	/**
	 * shipment fee
	 * */
	@Element(name = "shipment_method_fee", order = 14)
	protected OrderDeclarationShipmentFee shipmentMethodFee;
	
	/**
	 * id and pk of coupon campaign
	 * */
	@Element(name = "coupon_campaign", order = 17)
	protected CouponCampaign couponCampaign;
	
	/**
	 * sales tax id and value
	 * */
	@Element(name = "sales_tax", order = 15)
	protected OrderDeclarationSalesTax salesTax;
	
	/**
	 * provincial sales tax id and value
	 * */
	@Element(name = "provincial_sales_tax", order = 16)
	protected OrderDeclarationProvincialSalesTax provincialSalesTax;
	
	public CouponCampaign getCouponCampaign() {
		return couponCampaign;
	}

	public void setCouponCampaign(CouponCampaign couponCampaign) {
		this.couponCampaign = couponCampaign;
	}

	/**
	 * Bezeichnung fuer einen Auftrag
	 * @return Name des Auftrags, sofern nicht gesetzt null
	 */
	public String getTitle() {
		return title;
	}

	/**
	 * Bezeichnung fuer einen Auftrag
	 * @param title
	 *            Name des Auftrags
	 */
	public void setTitle(final String title) {
		this.title = title;
	}

	/**
	 * Sofern die Bezahlung ueber ein externes Formular laufen soll (Kreditkarte, EC-Lastschrift) sollte formBasedPayment gesetzt sein.
	 * @return formBasedPayment
	 */
	public Boolean isFormBasedPayment() {
		// May return null when unset. Using the result directly in a boolean condition then throws
		// NullPointerException on unboxing.
		return formBasedPayment;
	}

	/**
	 * Sofern die Bezahlung ueber ein externes Formular laufen soll (Kreditkarte, EC-Lastschrift) sollte formBasedPayment gesetzt sein.
	 * @param formBasedPayment
	 */
	public void setFormBasedPayment(final Boolean formBasedPayment) {
		this.formBasedPayment = formBasedPayment;
	}

	/**
	 * Versandart fuer Versand oder Abholung.
	 * @return Versandart
	 */
	public OrderDeclarationShipmentMethod getShipmentMethod() {
		return shipmentMethod;
	}

	/**
	 * Versandart fuer Versand oder Abholung.
	 * @param shipmentMethod Versandart
	 */
	public void setShipmentMethod(final OrderDeclarationShipmentMethod shipmentMethod) {
		this.shipmentMethod = shipmentMethod;
	}

	/**
	 * Sub-Gruppe fuer einen Auftrag.
	 * @return group Sub-Gruppe
	 */
	public Group getGroup() {
		return group;
	}

	/**
	 * Sub-Gruppe fuer einen Auftrag.
	 * @param group Sub-Gruppe
	 */
	public void setGroup(final Group group) {
		this.group = group;
	}

	/**
	 * Herkunft des Auftrags.
	 * @return Primary Key, ID und Text des Input-Source-Types
	 */
	public InputSource getInputSource() {
		return inputSource;
	}

	/**
	 * Herkunft des Auftrags.
	 * @param inputSource Primary Key, ID und Text des Input-Source-Types
	 */
	public void setInputSource(final InputSource inputSource) {
		this.inputSource = inputSource;
	}

	/**
	 * Lieferungstyp des Auftrags.
	 * @return Primary Key, ID und Text des Lieferungstyps
	 */
	public DeliveryType getDeliveryType() {
		return deliveryType;
	}

	/**
	 * Lieferungstyp des Auftrags.
	 * @param deliveryType Primary Key, ID und Text des Lieferungstyps
	 */
	public void setDeliveryType(final DeliveryType deliveryType) {
		this.deliveryType = deliveryType;
	}

	/**
	 * Zahlungsart des Auftrags.
	 * @return Primary Key, ID und Text der Zahlungsart
	 */
	public PayMethod getPayMethod() {
		return payMethod;
	}

	/**
	 * Zahlungsart des Auftrags.
	 * @param payMethod Primary Key, ID und Text der Zahlungsart
	 */
	public void setPayMethod(final PayMethod payMethod) {
		this.payMethod = payMethod;
	}

	/**
	 * Location/Country code.
	 * @return Primary Key, ID und Text der Lokation
	 */
	public Location getLocation() {
		return location;
	}

	/**
	 * Location/Country code.
	 * @param location Primary Key, ID und Text der Lokation
	 */
	public void setLocation(final Location location) {
		this.location = location;
	}

	/**
	 * Currency code.
	 * @return Primary Key, ID und Text der Waehrung
	 */
	public Currency getCurrency() {
		return currency;
	}

	/**
	 * Currency code.
	 * @param currency Primary Key, ID und Text der Waehrung
	 */
	public void setCurrency(final Currency currency) {
		this.currency = currency;
	}

	/**
	 * Transportart der Auftragsdaten zum Server.
	 * @return Transportart
	 */
	public OrderDeclarationTransfer getTransfer() {
		return transfer;
	}

	/**
	 * see getter
	 * @param transfer
	 * Transportart
	 */
	public void setTransfer(final OrderDeclarationTransfer transfer) {
		this.transfer = transfer;
	}

	/**
	 * Eine Liste von OrderPositions.
	 * @return Weitere OrderPositions
	 */
	public List<OrderPosition> getOrderPositions() {
		// Returns the stored list itself, not a copy. copy() shares the same list, so changes made
		// through one request are seen by the other.
		return orderPositions;
	}

	/**
	 * Eine Liste von OrderPositions.
	 * @param orderPositions Weitere OrderPositions
	 */
	public void setOrderPositions(final List<OrderPosition> orderPositions) {
		this.orderPositions = orderPositions;
	}

	/**
	 * Daten fuer die Bezahlung ueber ein externes Formular.
	 * @return Formulardaten
	 */
	public FormBasedPaymentInfo getFormBasedPaymentInfo() {
		return formBasedPaymentInfo;
	}

	/**
	 * Daten fuer die Bezahlung ueber ein externes Formular.
	 * @param formBasedPaymentInfo Formulardaten
	 */
	public void setFormBasedPaymentInfo(final FormBasedPaymentInfo formBasedPaymentInfo) {
		this.formBasedPaymentInfo = formBasedPaymentInfo;
	}

	/**
	 * Rechnungs-Adressdaten / billing address
	 * @return Rechungs-Adresse
	 */
	public Address getBillingAddress() {
		return billingAddress;
	}

	/**
	 * Rechnungs-Adressdaten / billing address
	 * @param billingAddress Addressdaten fuer die Rechung
	 */
	public void setBillingAddress(final Address billingAddress) {
		this.billingAddress = billingAddress;
	}

	/**
	 * Addressdaten fuer die Lieferung
	 * @return Lieferadresse
	 */
	public Address getShippingAddress() {
		return shippingAddress;
	}

	/**
	 * Addressdaten fuer die Lieferung
	 * @param shippingAddress
	 */
	public void setShippingAddress(final Address shippingAddress) {
		this.shippingAddress = shippingAddress;
	}

	/**
	 * Kontodaten fuer einen Lastschrift-Einzug.
	 * @return Bankdaten und Kundennummer fuer Einzug.
	 */
	public DebitInfo getDebitInfo() {
		return debitInfo;
	}

	/**
	 * Kontodaten fuer einen Lastschrift-Einzug.
	 * @param debitInfo Bankdaten und Kundennummer fuer Einzug.
	 */
	public void setDebitInfo(final DebitInfo debitInfo) {
		this.debitInfo = debitInfo;
	}

	/**
	 *
	 * @return Anzahl zu uebertragender Datenbytes aller Teile mit bekannter Dateigroesse
	 */
	public long getDeclaredBytesToUpload() {
		// Requires orderPositions to be set, or the loop throws NullPointerException. An empty
		// list gives 0. Parts without a filesize are skipped, so the result covers only known
		// sizes. For example, parts of 100, unknown and 250 bytes give 350.
		long res = 0;
		for(OrderPosition p:orderPositions) {
			for(OrderPositionPart part:p.getParts().getParts()) {
				if(part.getFilesize() != null) {
					// Each size is narrowed to int before being added to the long total.
					res += part.getFilesize().intValue();
				}
			}
		}
		return res;
	}

	public OrderDeclarationShipmentFee getShipmentMethodFee() {
		return shipmentMethodFee;
	}

	public void setShipmentMethodFee(OrderDeclarationShipmentFee shipmentMethodFee) {
		this.shipmentMethodFee = shipmentMethodFee;
	}

	public Boolean getCheckForDuplicates() {
		return checkForDuplicates;
	}

	public void setCheckForDuplicates(Boolean checkForDuplicates) {
		this.checkForDuplicates = checkForDuplicates;
	}

	/**
	 * get sales tax
	 * @return
	 */
	public OrderDeclarationSalesTax getSalesTax() {
		return salesTax;
	}

	/**
	 * set sales tax
	 * @param salesTax
	 */
	public void setSalesTax(OrderDeclarationSalesTax salesTax) {
		this.salesTax = salesTax;
	}

	/**
	 * get provincial sales tax
	 * @return
	 */
	public OrderDeclarationProvincialSalesTax getProvincialSalesTax() {
		return provincialSalesTax;
	}

	/**
	 * set provincial sales tax
	 * @param provincialSalesTax
	 */
	public void setProvincialSalesTax(OrderDeclarationProvincialSalesTax provincialSalesTax) {
		this.provincialSalesTax = provincialSalesTax;
	}

	/**
	 * get photopack is enabled
	 * @return
	 */
	public int getPhotopackEnabled() {
		return photopackEnabled;
	}

	/**
	 * set photopack is enabled
	 * @param photopackEnabled
	 */
	public void setPhotopackEnabled(int photopackEnabled) {
		this.photopackEnabled = photopackEnabled;
	}

	@Override
	public int hashCode() {
		// Uses every field of this class except photopackEnabled, and null fields add 0. Terms are
		// folded in this order, so reordering the lines changes every resulting value.
		// orderPositions goes in through List.hashCode, which differs from the per-position coupon
		// hash below.
		final int prime = 31;
		int result = 1;
		result = prime * result + (title == null ? 0 : title.hashCode());
		result = prime * result + (formBasedPayment == null ? 0 : formBasedPayment.hashCode());
		result = prime * result + (checkForDuplicates == null ? 0 : checkForDuplicates.hashCode());
		result = prime * result + (group == null ? 0 : group.hashCode());
		result = prime * result + (inputSource == null ? 0 : inputSource.hashCode());
		result = prime * result + (deliveryType == null ? 0 : deliveryType.hashCode());
		result = prime * result + (payMethod == null ? 0 : payMethod.hashCode());
		result = prime * result + (location == null ? 0 : location.hashCode());
		result = prime * result + (shipmentMethod == null ? 0 : shipmentMethod.hashCode());
		result = prime * result + (currency == null ? 0 : currency.hashCode());
		result = prime * result + (billingAddress == null ? 0 : billingAddress.hashCode());
		result = prime * result + (shippingAddress == null ? 0 : shippingAddress.hashCode());
		result = prime * result + (transfer == null ? 0 : transfer.hashCode());
		result = prime * result + (shipmentMethodFee == null ? 0 : shipmentMethodFee.hashCode());
		result = prime * result + (couponCampaign == null ? 0 : couponCampaign.hashCode());
		result = prime * result + (orderPositions == null ? 0 : orderPositions.hashCode());
		result = prime * result + (debitInfo == null ? 0 : debitInfo.hashCode());
		result = prime * result + (formBasedPaymentInfo == null ? 0 : formBasedPaymentInfo.hashCode());
		result = prime * result + (salesTax == null ? 0 : salesTax.hashCode());
		result = prime * result + (provincialSalesTax == null ? 0 : provincialSalesTax.hashCode());
		return result;
	}

	/**
	 * Hashes only the order data that matters for coupon checks: title, group, input source,
	 * delivery type, payment method, location, shipment method, currency and both addresses, then
	 * each position. Payment form data, debit info, transfer, fees, taxes, coupon campaign and the
	 * duplicate flag are left out, so changing them keeps the same value. Arithmetic is plain int
	 * and wraps on overflow, so negative results are normal.
	 */
	public int getHashDataForCouponValidation(){
		final int prime = 31;
		int result = 1;
		// Each step is logged at info level together with the field's string form, which includes
		// the address objects.
		LoggerFactory.getLogger(this.getClass().getSimpleName()).info("CouponValidation: " + result);

		// With title null the first step gives 31 * 1 + 0 = 31. Every other null field likewise
		// just multiplies by 31.
		result = prime * result + (title == null ? 0 : title.hashCode());
		LoggerFactory.getLogger(this.getClass().getSimpleName()).info("CouponValidation: " + result+" "+title);

		result = prime * result + (group == null ? 0 : group.hashCode());
		LoggerFactory.getLogger(this.getClass().getSimpleName()).info("CouponValidation: " + result+" "+group);

		result = prime * result + (inputSource == null ? 0 : inputSource.hashCode());
		LoggerFactory.getLogger(this.getClass().getSimpleName()).info("CouponValidation: " + result+" "+inputSource);

		result = prime * result + (deliveryType == null ? 0 : deliveryType.hashCode());
		LoggerFactory.getLogger(this.getClass().getSimpleName()).info("CouponValidation: " + result+" "+deliveryType);

		result = prime * result + (payMethod == null ? 0 : payMethod.hashCode());
		LoggerFactory.getLogger(this.getClass().getSimpleName()).info("CouponValidation: " + result+" "+payMethod);

		result = prime * result + (location == null ? 0 : location.hashCode());
		LoggerFactory.getLogger(this.getClass().getSimpleName()).info("CouponValidation: " + result+" "+location);

		result = prime * result + (shipmentMethod == null ? 0 : shipmentMethod.hashCode());
		LoggerFactory.getLogger(this.getClass().getSimpleName()).info("CouponValidation: " + result+" "+shipmentMethod);

		result = prime * result + (currency == null ? 0 : currency.hashCode());
		LoggerFactory.getLogger(this.getClass().getSimpleName()).info("CouponValidation: " + result+" "+currency);

		result = prime * result + (billingAddress == null ? 0 : billingAddress.hashCode());
		LoggerFactory.getLogger(this.getClass().getSimpleName()).info("CouponValidation: " + result+" "+billingAddress);

		result = prime * result + (shippingAddress == null ? 0 : shippingAddress.hashCode());
		LoggerFactory.getLogger(this.getClass().getSimpleName()).info("CouponValidation: " + result+" "+shippingAddress);

		// A null list and an empty list give the same result. Positions are folded in list order,
		// so reordering positions changes the hash.
		if(orderPositions!=null) {
			Iterator<OrderPosition> iterator = orderPositions.iterator();
			while(iterator.hasNext()){
				// Uses the position's own coupon hash, not its hashCode.
				result = prime * result + iterator.next().getHashDataForCouponValidation();
				LoggerFactory.getLogger(this.getClass().getSimpleName()).info("CouponValidation: " + result);
			}
		}
		return result;
	}

	@Override
	public OrderDeclarationRequest copy() {
		// Shallow copy that assigns references only. The new request shares addresses, positions
		// and all other nested objects with this one. photopackEnabled is not assigned, so the
		// copy keeps the field default of 1.
		OrderDeclarationRequest newRequest = new OrderDeclarationRequest();

		newRequest.billingAddress = billingAddress;
		newRequest.couponCampaign = couponCampaign;
		newRequest.currency = currency;
		newRequest.debitInfo = debitInfo;
		newRequest.deliveryType = deliveryType;
		newRequest.formBasedPayment = formBasedPayment;
		newRequest.formBasedPaymentInfo = formBasedPaymentInfo;
		newRequest.group = group;
		newRequest.inputSource = inputSource;
		newRequest.location = location;
		newRequest.orderPositions = orderPositions;
		newRequest.payMethod = payMethod;
		newRequest.shippingAddress = shippingAddress;
		newRequest.title = title;
		newRequest.transfer = transfer;
		newRequest.shipmentMethodFee = shipmentMethodFee;
		newRequest.shipmentMethod = shipmentMethod;
		newRequest.checkForDuplicates = checkForDuplicates;
		newRequest.salesTax = salesTax;
		newRequest.provincialSalesTax = provincialSalesTax;
		return newRequest;
	}
}
