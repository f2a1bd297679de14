/*
 * Holds the content element of an order declaration response: redirect URLs for success and
 * failure, the bill sum, a late-payment flag, the order id, a form payment URL, data on a previous
 * order and two tax values. Each field is mapped to one XML child element by its annotation and
 * exposed by a plain getter and setter. No conversion or validation happens here: fields start as
 * null and the setters store whatever they are given, including null.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.Element;
import de.brilaro.xml.serializer.reflection.Root;

import java.io.Serializable;

/**
 * Shares the root name "content" with OrderFinishResponseContent, so the element name alone does
 * not tell the two apart; the caller picks the class to read into.
 */
@Root(name = "content")
public class OrderDeclarationResponseContent implements Serializable {

	@Element(name = "url_success")
	private InnerElementString							urlSuccess;

	@Element(name = "url_failure")
	private InnerElementString							urlFailure;

	@Element(name = "bill_sum")
	private InnerElementInt								billSum;

	@Element(name = "late_payment")
	private InnerElementBoolean							latePayment;

	/**
	 * This field, previousOrderId and previousOrderTimeStamp together describe an earlier order
	 * and are set independently of each other.
	 */
	@Element(name = "previous_order_art_ids")
	private OrderDeclarationResponseContentPreviousOrderArtIds	previousOrderArtIds;

	@Element(name = "order_id")
	private InnerElementString							orderId;

	@Element(name = "form_based_payment_url")
	private InnerElementString							formBasedPaymentURL;
	
	@Element(name = "previous_order_id")
	private InnerElementString							previousOrderId;

	/**
	 * Kept as a string with no parsing here, so any caller needing a time value has to interpret
	 * the text itself.
	 */
	@Element(name = "previous_order_timestamp")
	private InnerElementString							previousOrderTimeStamp;
	
	/**
	 * The element names provincial_sales_tax and sales_tax match those used in
	 * OrderDeclarationRequest, but here each holds an InnerElementInt instead of the request's tax
	 * types.
	 */
	@Element(name = "provincial_sales_tax")
	private InnerElementInt								provincialSalesTax;
	
	@Element(name = "sales_tax")
	private InnerElementInt								salesTax;

	public InnerElementString getOrderId() {
		return this.orderId;
	}

	public void setOrderId(final InnerElementString orderId) {
		this.orderId = orderId;
	}

	public InnerElementString getFormBasedPaymentURL() {
		return this.formBasedPaymentURL;
	}

	public void setFormBasedPaymentURL(final InnerElementString formBasedPaymentURL) {
		this.formBasedPaymentURL = formBasedPaymentURL;
	}
	
	public InnerElementString getUrlSuccess() {
		return urlSuccess;
	}

	public void setUrlSuccess(InnerElementString urlSuccess) {
		this.urlSuccess = urlSuccess;
	}

	public InnerElementString getUrlFailure() {
		return urlFailure;
	}

	public void setUrlFailure(InnerElementString urlFailure) {
		this.urlFailure = urlFailure;
	}

	public InnerElementInt getBillSum() {
		return billSum;
	}

	public void setBillSum(InnerElementInt billSum) {
		this.billSum = billSum;
	}

	public InnerElementBoolean getLatePayment() {
		return latePayment;
	}

	public void setLatePayment(InnerElementBoolean latePayment) {
		this.latePayment = latePayment;
	}

	public InnerElementString getPreviousOrderId() {
		return previousOrderId;
	}

	public void setPreviousOrderId(InnerElementString previousOrderId) {
		this.previousOrderId = previousOrderId;
	}

	public InnerElementString getPreviousOrderTimeStamp() {
		return previousOrderTimeStamp;
	}

	public void setPreviousOrderTimeStamp(InnerElementString previousOrderTimeStamp) {
		this.previousOrderTimeStamp = previousOrderTimeStamp;
	}

	public OrderDeclarationResponseContentPreviousOrderArtIds getPreviousOrderArtIds() {
		return previousOrderArtIds;
	}

	public void setPreviousOrderArtIds(OrderDeclarationResponseContentPreviousOrderArtIds previousOrderArtIds) {
		this.previousOrderArtIds = previousOrderArtIds;
	}
	
	public InnerElementInt getProvincialSalesTax() {
		return provincialSalesTax;
	}

	public void setProvincialSalesTax(final InnerElementInt provincialSalesTax) {
		this.provincialSalesTax = provincialSalesTax;
	}

	public InnerElementInt getSalesTax() {
		return salesTax;
	}

	public void setSalesTax(final InnerElementInt salesTax) {
		this.salesTax = salesTax;
	}
}
