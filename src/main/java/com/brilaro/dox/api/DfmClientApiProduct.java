/*
 * Holds a product id fetched from the host; only package code can create or set it.
 */
package com.brilaro.dox.api;

public class DfmClientApiProduct {

	private String productId = null;

	protected DfmClientApiProduct() {

	}

	public String getProductId() {
		return productId;
	}
	
	protected void setProductId(String productId) {
		this.productId = productId;
	}
}
