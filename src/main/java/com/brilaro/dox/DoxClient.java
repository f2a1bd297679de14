package com.brilaro.dox;

import android.content.Context;
import android.graphics.Bitmap;

import com.brilaro.dnssd.DNSSD_Info;
import com.brilaro.dox.exceptions.DoxException;
import com.brilaro.dox.exceptions.InvalidArgument;
import com.brilaro.dox.exceptions.InvalidOperation;

import java.net.InetAddress;
import java.util.Iterator;

public abstract class DoxClient {
	/**
	 * Opaque version handle, obtained only through the createVersion overloads.
	 */
	public interface Version {
	};
	/**
	 * Products are handed out by getProduct and getProductIterator and keep a reference to the
	 * client that advertised them.
	 */
	public interface Product {
		public abstract String getProductId();
		public abstract DoxClient getClient();
	};
	/**
	 * This interface represents an order: a file to be transmitted together with its product
	 * and quantity.
	 * Orders are registered with {@link DoxClient#addOrder} and removed with
	 * {@link DoxClient#removeOrder}; {@link DoxClient#clearOrders} removes all registered instances.
	 * @see DoxClient#addOrder
	 * @see DoxClient#removeOrder
	 * @see DoxClient#commitOrders
	 * @see DoxClient#clearOrders
	 * 
	 */
	public interface Order {
		/**
		 * The setters below declare InvalidArgument, so an order can refuse a quantity, file path
		 * or product.
		 */
		public abstract boolean isValid();
		public abstract String getServerFilename();
		public abstract int getQuantity();
		public abstract void setQuantity(int quantity) throws InvalidArgument;
		public abstract String getFilepath();
		public abstract void setFilepath(String filepath) throws InvalidArgument;
		public abstract Product getProduct();
		public abstract void setProduct(Product product) throws InvalidArgument;
		
		/**
		 * Returns the client whose order queue this order belongs to.
		 */
		public abstract DoxClient getClient();
		
		/**
         * Sets whether the order should be automatically corrected (e.g. cropped and rotated)
         * @param state true or false
         */
        public abstract void setUseAutoCorrection(boolean state);
        
        /**
         * Retrieves the state of the auto correction flag
         * @see #setUseAutoCorrection(boolean)
         */
        public abstract boolean useAutoCorrection();
	};
	/**
	 * DfmClientApi installs one of these and forwards each callback to its own
	 * DfmClientApiListener.
	 */
	public static interface Listener {
		/**
		 * Reports the current per file progress as a value between 0.0 (not started) and 1.0
		 * (done).
		 * @param p
		 */
		public void progressCallback(float p);
		
		/**
		 * Delivers a thumbnail of the last uploaded image.
		 * @param thumb
		 */
		public void lastUploadCallback(Bitmap thumb);
		
		/**
		 * This callback is triggered if a {@link DoxClient#commitOrders} was aborted.
		 */
		public void onAbort();
	}
	/**
	 * Protected so that instances come only from create or from subclasses.
	 */
	protected DoxClient(){
	};

	/**
	 * Creates a new instance of this DoxClient. The instance has to be initialized with one of
	 * the initialize methods before it communicates with a server.
	 * 
	 * @param ctx
	 *            This context is required for communication and filesystem usage (caches etc).
	 * @throws InvalidArgument
	 * @see #initialize(InetAddress, int, Version, String)
	 */
	public static DoxClient create(final Context ctx) throws InvalidArgument {
		// Fully qualified because the implementation class has the same simple name as this
		// abstract class.
		return new com.brilaro.dox.implementation.DoxClient(ctx);
	}

	/**
	 * Aborts a running operation.
	 * @see {@link DoxClient#commitOrders() }
	 */
	public abstract void abort();
	
	/**
	 * Retrieves the ip address of the initialized server.
	 */
	public abstract InetAddress getHostAddress();

	/**
	 * @see #getHostAddress()
	 */
	public abstract int getHostPort();

	/**
	 * Retrieves the number of products which are advertised by the receiver
	 * 
	 * @throws InvalidOperation
	 */
	public abstract int getNumberOfProducts() throws InvalidOperation;

	/**
	 * Retrieves the product with the given index.
	 * 
	 * @param index
	 * @throws InvalidArgument
	 * @throws InvalidOperation
	 * @see {@link #getNumberOfProducts()}
	 */
	public abstract Product getProduct(final int index) throws InvalidArgument,
			InvalidOperation;

	/**
	 * Retrieves the product with the given id
	 * 
	 * @param id
	 * @throws InvalidArgument
	 * @throws InvalidOperation
	 * @see {@link #getProduct(int)}
	 * @see {@link #getNumberOfProducts()}
	 */
	public abstract Product getProduct(final String id) throws InvalidOperation,
			InvalidArgument;

	/**
	 * Creates a new version based on the major and minor numbers
	 * 
	 * @param major
	 * @param minor
	 */
	public abstract Version createVersion(final int major, final int minor);

	/**
	 * Creates a version based on a dotted version string, e.g. 1.3
	 * 
	 * @param string
	 * @return a newly created version
	 * @throws InvalidArgument
	 *             if the string format is wrong
	 */
	public abstract Version createVersion(final String string)
			throws InvalidArgument;

	/**
	 * Tries to initialize the client based on the given discovery data
	 * 
	 * @param API
	 * @throws DoxException
	 */
	public abstract boolean initialize(DNSSD_Info API) throws DoxException;

	/**
	 * Tries to initialize the client with the given inet address, ip port,
	 * protocol version and bird.
	 * 
	 * @param addr
	 * @param port
	 * @param version
	 * @param bird
	 * @throws DoxException 
	 */
	public abstract boolean initialize(final InetAddress addr, final int port,
			final Version version, final String bird) throws DoxException;

	/**
	 * Initializes the client without a concrete version
	 * 
	 * @param addr
	 * @param port
	 * @param bird
	 * @throws DoxException 
	 * @see #initialize(InetAddress, int, Version, String)
	 */
	public abstract boolean initialize(final InetAddress addr, final int port,
			final String bird) throws DoxException;

	/**
	 * Initializes the client with the ip address and port of the server only.
	 * 
	 * @param addr
	 * @param port
	 * @throws DoxException 
	 */
	public abstract boolean initialize(final InetAddress addr, final int port)
			throws DoxException;
	
	public abstract String getDNSSDServiceDescriptor();
	public abstract String getDFMBird();
	
	/**
	 * Adds a new order into the commit queue.
	 * 
	 * @param filepath
	 * @see {@link #removeOrder(Order)}
	 * @see {@link #commitOrders()}
	 * @see {@link #clearOrders()}
	 */
	public abstract Order addOrder(final String filepath) throws InvalidArgument, InvalidOperation;
	/**
	 * Same as addOrder(String), but binds the order to a product; DfmClientApi uses this form only
	 * when the order carries a product id.
	 */
	public abstract Order addOrder(final String filepath, final Product product) throws InvalidArgument, InvalidOperation;

	/**
	 * Removes an order instance from the order queue which is managed by this
	 * {@link DoxClient}.
	 * 
	 * @param order
	 * @see {@link #addOrder(String)}
	 * @see {@link #commitOrders()}
	 * @see {@link #clearOrders()}
	 */
	public abstract void removeOrder(final Order order);

	/**
	 * Clears all pending orders.
	 * 
	 * @see {@link #commitOrders()}
	 */
	public abstract void clearOrders();

	/**
	 * Commits the registered orders to the server.
	 * 
	 * @throws DoxException
	 * @see {@link #addOrder(String)}
	 * @see {@link #clearOrders()}
	 * @see {@link #removeOrder(Order)}
	 */
	public abstract void commitOrders() throws DoxException;
	
	/**
	 * Gets number of currently registered orders
	 */
	public abstract int getNumberOfOrders();
	
	/**
	 * Retrieves an order at a particular position
	 * @param position between a value equal or greater 0 and less {@link #getNumberOfOrders()}
	 * @throws InvalidArgument
	 */
	public abstract Order getOrder(int position) throws InvalidArgument;
	
	/**
	 * Retrieves an iterator which supports enumeration for orders in this client 
	 */
	public abstract Iterator<? extends Order> getOrderIterator();
	
	/**
	 * Retrieves an iterator which supports enumeration for products in this client 
	 * @throws InvalidOperation
	 */
	public abstract Iterator<? extends Product> getProductIterator() throws InvalidOperation;

	/**
	 * This variant is like {@link #commitOrders()}, but supports authentication at the
	 * server.
	 * @param username
	 * @param password
	 * @throws DoxException 
	 * @see {@link #commitOrders()}
	 */
	public abstract void commitOrders(String username, String password) throws DoxException;
	
	/**
	 * Sets the listener of this instance.
	 * @param listener
	 */
	public abstract void setListener(Listener listener);
}
