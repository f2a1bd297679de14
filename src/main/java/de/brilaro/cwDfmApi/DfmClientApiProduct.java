package de.brilaro.cwDfmApi;

/**
 * Holds only the product id. commitOrders resolves the id through DoxClient.getProduct to get a
 * product valid for orders.
 */
public class DfmClientApiProduct {
	private String productId = null;

	/*
	 * Product from dox package is passed no parameterless (public) constructor
	 * available.
	 * 
	 * Creating a product using the public constructor is not possible.
	 * Clone could be used but the JavaDoc on class DoxClient.Product
	 * says: * The returned product object is not valid, use the product object
	 * created
	 *	 * by the DoxClient#getProduct(String)} to create valid orders.
	 * 
	 * To be api version to be save, a constructor is used by the API to create
	 * the products instead of copying them
	 */
	protected DfmClientApiProduct() {
	}

	/**
	 * returns product id
	 * 
	 * @return product id
	 */
	public String getProductId() {
		return productId;
	}

	/**
	 * set product id
	 * 
	 * @param productId
	 */
	protected void setProductId(String productId) {
		// Protected, so ids are set only inside the package, by fetchProducts.
		this.productId = productId;
	}
}
