package com.brilaro.dox.implementation;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.brilaro.dox.exceptions.InvalidArgument;

import java.util.UUID;

/**
 * An implementation of the {@link com.brilaro.dox.DoxClient.Order} for Android.
 */
public class Order implements com.brilaro.dox.DoxClient.Order
{
	/**
	 * The filename (in stored on the server).
	 */
	String filename = null;
	
	/**
	 * The filepath (on the client-side).
	 */
	String filepath = null;
	
	/**
	 * The resulting product, where this order should be
	 * scheduled to.
	 */
	com.brilaro.dox.DoxClient.Product product = null;
	
	/**
	 * The order quantity. By default it's 1.
	 */
	int quantity = 1;
	
	/**
	 * Automatic post processing.
	 * 
	 * This is a boolean switch that can be enabled (which is the
	 * default value) and will analyze the picture and post-process it if some
	 * values are wrong. (e.g. gamma, color chart)
	 */
	boolean automaticCorrection = true;
	
	/**
	 * The client this order is used in.
	 */
	DoxClient client;
	
	/**
	 * Constructor that is called via {@link DoxClient#addOrder}.
	 * 
	 * @param c The client that this order is meant for.
	 */
	public Order(DoxClient c)
	{
		client = c;
	}
	
	/**
	 * Get the name of the file on the server-side.
	 * 
	 * @return The filename that was used to store the picture on the server.
	 */
	@Override
	public String getServerFilename()
	{
		return filename;
	}

	/**
	 * Getter for the global scheduled products reference.
	 * 
	 * @return The product referenced by the order or {@code null} if there is currently no product set.
	 */
	@Override
	public com.brilaro.dox.DoxClient.Product getProduct()
	{
		return product;
	}

	/**
	 * Getter for the orders quantity. If no count was set manually this should be 1.
	 * 
	 * @return The quantity of the order (if is a valid value).
	 */
	@Override
	public int getQuantity()
	{
		return quantity;
	}

	/**
	 * Get the automatic correction flag. See {@link setUseAutoCorrection}.
	 * 
	 * @return If a automatic correction (e.g. color correction) should be
	 * used by the service.
	 */
	@Override
	public boolean useAutoCorrection()
	{
		return automaticCorrection;
	}

	/**
	 * Set the order-filepath.
	 * 
	 * @param fp The new filepath of the picture.
	 * 
	 * @throws InvalidArgument If the filepath was null.
	 */
	@Override
	public void setFilepath(final String fp) throws InvalidArgument
	{
		if (null == fp) {
			throw new InvalidArgument();
		}
		filename = UUID.randomUUID().toString() + ".jpg";
		filepath = fp;
	}
	
	/**
	 * Getter for the filepath (on the client side).
	 * 
	 * @return The set client-side filepath of the picture.
	 */
	@Override
	public String getFilepath()
	{
		return filepath;
	}
	
	/**
	 * Set the product reference of this order.
	 * 
	 * @param p The product that must match with this product.
	 * 
	 * @throws InvalidArgument If the product
	 * wasn't created with the same Client.
	 */
	@Override
	public void setProduct(final com.brilaro.dox.DoxClient.Product p) throws InvalidArgument
	{
		if (null == p) {
			product = null;
		} else if (p.getClient() != getClient()) {
			throw new InvalidArgument();
		} else {
			product = p;
		}
	}

	/**
	 * Set the quantity for this order.
	 * 
	 * @param qty The positiv quantity. A value of zero will be ignored.
	 * 
	 * @throws InvalidArgument If the quantity was negative.
	 */
	@Override
	public void setQuantity(final int qty) throws InvalidArgument
	{
		if (qty < 0) {
			throw new InvalidArgument();
		} else if (qty > 0) {
			quantity = qty;
		}
	}

	/**
	 * Set if a automatic correction should be performed server-side.
	 * 
	 * @param useCorrection This is a boolean switch that can be enabled (which is the
	 * default value) and will analyze the picture and post-process it if some
	 * values are wrong. (e.g. gamma, color chart) In some cases the automatic correction
	 * should be turned off explicitly.
	 */
	@Override
	public void setUseAutoCorrection(final boolean useCorrection)
	{
		automaticCorrection = useCorrection;
	}

	/**
	 * 
	 * @return The client's instance this order is used with.
	 */
	@Override
	public DoxClient getClient()
	{
		return client;
	}
	
	/** 
	 * Returns the filepathcorresponding image as a bitmap.
	 * if no filepath is specified null will be returned. 
	 * @return The filepath corresponding bitmap or null, if no
	 * filepath was specified yet.
	 */
	public Bitmap getBitmap()
	{
		if (filepath == null) {
			return null;
		}
		return BitmapFactory.decodeFile(filepath);
	}
	
	/**
	 * A currently necessary check that can be used to determine if all the variables needed for 
	 * a successful order were passed.
	 * 
	 * @return Returns true if the order can be uploaded with the given information. False otherwise.
	 */
	@Override
	public boolean isValid()
	{
		return filename != null && quantity >= 0;
	}
}
