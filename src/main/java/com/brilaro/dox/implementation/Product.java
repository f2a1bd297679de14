package com.brilaro.dox.implementation;

import com.brilaro.dox.exceptions.InvalidArgument;

/**
 * An implementation of the {@link com.brilaro.dox.DoxClient.Product} for Android.
 */
public class Product implements com.brilaro.dox.DoxClient.Product, Comparable<Product>
{
	/**
	 * The synchronized {@link Client} that this product can be accessed with. 
	 */
	private DoxClient m_Client;
	
	/**
	 * The product identifier.  This is implementation dependend for every provider using product-ids.
	 */
	private String m_ProductId;
	
	/**
	 * Package-private constructor with arguments, to be used by a {@link DoxClient}. 
	 * 
	 * It must initialized with a valid product-ID and an instance to a synchronized {@link DoxClient}.
	 * 
	 * @param client A synchronized {@link DoxClient} that gives access to this product.
	 * @param productId A valid product-ID of a product. A product must be valid if the service answers
	 * with the same product from the previous sent-ID.
	 */
	Product(final DoxClient client, final String productId) throws InvalidArgument
	{
		if (null == client) {
			throw new InvalidArgument();
		}
		m_Client = client;
		m_ProductId = productId;
	}
	
	/**
	 * Set the product-id. It must be a valid ID.
	 * 
	 * @param productId A product from a synchronized client.
	 * 
	 * @throws InvalidArgument If the id was null. All other ids are then valid in this context.
	 * This won't be checked.
	 */
	public void setProductId(final String productId) throws InvalidArgument
	{
		if (null == productId) {
			throw new InvalidArgument();
		}
		m_ProductId = productId;
	}
	
	/**
	 * Check if the object is in good condition.
	 * 
	 * @return If the product is in a valid state.
	 */ 
	boolean isValid()
	{
		return null != m_Client && null != m_ProductId;
	}
	
	/**
	 * Get the product-ID for this {@link Product} from the internal dox service.
	 * 
	 * The product-id is implementation depending and must be exactly the same as for the reply message of the internal service. 
	 * 
	 * @return The internal product-id for this product.
	 */
	@Override
	public String getProductId()
	{
		return m_ProductId;
	}
	
	/**
	 * Gets the synchronized client for this {@link Product}.
	 * 
	 * @return The client instance.
	 */
	@Override
	public DoxClient getClient()
	{
		return m_Client;
	}

	@Override
	public int compareTo(final Product otherProduct) {
		if (null != otherProduct) {
			return m_ProductId.compareTo(otherProduct.getProductId());
		}
		return -1;
	}
}
