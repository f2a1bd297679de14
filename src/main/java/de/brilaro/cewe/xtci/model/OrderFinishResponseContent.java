/*
 * Holds the content element of an order finish response: the order id plus an ordertxt element and
 * a payment element, each with a plain getter and setter.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.Element;
import de.brilaro.xml.serializer.reflection.Root;

import java.io.Serializable;

/*
Inhalt der Antwort. Gefuellt wird:
-der Order-Id
-orderTxT oder Payment
*/
@Root(name = "content")
public class OrderFinishResponseContent implements Serializable {

	@Element(name ="order_id")
	private InnerElementString orderId;

	@Element
	private InnerElementString ordertxt;

	/**
	 * Nothing here enforces that only one of ordertxt and payment is set, so callers should
	 * null-check both.
	 */
	@Element
	private OrderFinishResponsePayment payment;

	public InnerElementString getOrderId() {
		return orderId;
	}

	public void setOrderId(InnerElementString orderId) {
		this.orderId = orderId;
	}

	public InnerElementString getOrdertxt() {
		return ordertxt;
	}

	public void setOrdertxt(InnerElementString ordertxt) {
		this.ordertxt = ordertxt;
	}

	public OrderFinishResponsePayment getPayment() {
		return payment;
	}

	public void setPayment(OrderFinishResponsePayment payment) {
		this.payment = payment;
	}
}
