/*
 * Holds an XML-serialised "item" element with an id and two order numbers. Equality and hashing
 * use all three fields, and null counts as a value.
 */
package de.brilaro.cewe.resources;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Root;

import java.io.Serializable;

@Root(name = "item")
public class Item implements Serializable {
	/**
	 * Each field maps to an XML attribute of the "item" element.
	 */
	@Attribute
	private String id;
	@Attribute
	private Integer selectOrder;
	@Attribute
	private Integer viewOrder;

	public Integer getSelectOrder() {
		return selectOrder;
	}

	public void setSelectOrder(final Integer selectOrder) {
		this.selectOrder = selectOrder;
	}

	public Integer getViewOrder() {
		return viewOrder;
	}

	public void setViewOrder(final Integer viewOrder) {
		this.viewOrder = viewOrder;
	}

	public String getId() {
		return id;
	}

	public void setId(final String id) {
		this.id = id;
	}

	/**
	 * Null fields add 0. With all three null the result is ((31·1+0)·31+0)·31+0 = 29791. This must
	 * stay consistent with equals.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((id == null) ? 0 : id.hashCode());
		result = prime * result + ((selectOrder == null) ? 0 : selectOrder.hashCode());
		result = prime * result + ((viewOrder == null) ? 0 : viewOrder.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Exact class comparison means an instance of a subclass never equals a plain Item.
		if (getClass() != obj.getClass())
			return false;
		Item other = (Item) obj;
		if (id == null) {
			if (other.id != null)
				return false;
		} else if (!id.equals(other.id))
			return false;
		if (selectOrder == null) {
			if (other.selectOrder != null)
				return false;
		} else if (!selectOrder.equals(other.selectOrder))
			return false;
		if (viewOrder == null) {
			if (other.viewOrder != null)
				return false;
		} else if (!viewOrder.equals(other.viewOrder))
			return false;
		return true;
	}
}
