/*
 * Carries the transfer choice of an order declaration as five XML attributes: id, model, price,
 * discount type and discount level. create fills a new instance from a TransferSummary, and
 * hashCode mixes the same five values.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Root;

import java.io.Serializable;

@Root(name="transfer")
public class OrderDeclarationTransfer implements Serializable {
	@Attribute
	private int id;
	@Attribute
	private int model;
	@Attribute(name="price")
	private int price;
	@Attribute(name="discount_type")
	private String discountType;
	@Attribute(name="discount_level")
	private int discountLevel;
	
	/**
	 * transferSummary must not be null; each value is copied through its setter, so later changes
	 * to the summary do not reach the new object.
	 */
	public static OrderDeclarationTransfer create(final TransferSummary transferSummary) {
		OrderDeclarationTransfer tt = new OrderDeclarationTransfer();
		tt.setDiscountLevel(transferSummary.getDiscountLevel());
		tt.setDiscountType(transferSummary.getDiscountType());
		tt.setId(transferSummary.getId());
		tt.setModel(transferSummary.getModel());
		tt.setPrice(transferSummary.getPrice());
		return tt;
	}

	/**
	 * Mixes price, id, model, discountType and discountLevel in that order with multiplier 31, a
	 * null discountType counting as 0. With all values zero and discountType null the result is
	 * 31^5 = 28629151.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + price;
		result = prime * result + id;
		result = prime * result + model;
		result = prime * result + (discountType == null ? 0 : discountType.hashCode());
		result = prime * result + discountLevel;
		return result;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getModel() {
		return model;
	}

	public void setModel(int model) {
		this.model = model;
	}

	public int getPrice() {
		return price;
	}

	public void setPrice(int price) {
		this.price = price;
	}

	public String getDiscountType() {
		return discountType;
	}

	public void setDiscountType(String discountType) {
		this.discountType = discountType;
	}

	public int getDiscountLevel() {
		return discountLevel;
	}

	public void setDiscountLevel(int discountLevel) {
		this.discountLevel = discountLevel;
	}
}
