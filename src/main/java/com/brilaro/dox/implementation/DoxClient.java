package com.brilaro.dox.implementation;

import android.content.Context;
import android.graphics.Bitmap;

import com.brilaro.dnssd.DNSSD_Info;
import com.brilaro.dox.exceptions.DoxError;
import com.brilaro.dox.exceptions.DoxException;
import com.brilaro.dox.exceptions.HTTPError;
import com.brilaro.dox.exceptions.InvalidArgument;
import com.brilaro.dox.exceptions.InvalidOperation;
import com.brilaro.dox.proto.Commit_Reply;
import com.brilaro.dox.proto.Commit_Request;
import com.brilaro.dox.proto.EndSession_Reply;
import com.brilaro.dox.proto.EndSession_Request;
import com.brilaro.dox.proto.Products_Reply;
import com.brilaro.dox.proto.Products_Request;
import com.brilaro.dox.proto.Session_Reply;
import com.brilaro.dox.proto.Session_Request;
import com.brilaro.dox.proto.System_Reply;
import com.brilaro.dox.proto.System_Request;
import com.brilaro.dox.proto.Upload_Reply;
import com.brilaro.dox.proto.Upload_Request;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.UUID;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509ExtendedKeyManager;

import org.slf4j.LoggerFactory;

/**
 * An implementation of the {@link com.brilaro.dox.DoxClient} for Android.
 */
public class DoxClient extends com.brilaro.dox.DoxClient
{
	/** The service-descriptor to find a dox server with DNSSD. */
	public static final String DNSSD_Service = "_dox._tcp.local.";

        /** The name of the keystore file. */
        private static final String KEYSTORE_FILE = "DoxClient.bks";
        /** The password for the keystore. */
        private static final String KEYSTORE_PASSWD = "<keystore-password>";
        /** The type of the keystore. */
        private static final String KEYSTORE_TYPE = "BKS";
        /** The {@link SSLSocketFactory} to use */
        private SSLSocketFactory m_SSLSocketFactory;
        /**For debugging purpose this flag can be set to false to turn of hostname verification. */
        static final boolean VERIFY_HOSTNAMES = true;
        /**The {@link HostnameVerifier} to use */
        private HostnameVerifier m_HostnameVerifier;

        /** The local UUID for the application.
	 *
	 * The local unique identifier to get access to the dox protocol interface.
	 *
	 * This is the getter function.
	 *
	 * @return The local unique identifier.
	 */
	public final static UUID getApiAccessKey() {
		return UUID.fromString("00000000-0000-0000-0000-000000000000");
	}
	
	/**
	 * The local context that is responsible for some important infrastructure services that should be available
	 * for the application.
	 * 
	 * @see getContext
	 */
	private Context m_Context;

	/**
	 * Vaildate a Product given from a DoxClient (including this one).
	 * 
	 * The purpose of this function is to validate products which might have been
	 * received from an external client application.
	 * 
	 * @param product The product-representation to be validated with this DoxClient.
	 * 
	 * @throws InvalidOperation If the product was {@code null}. 
	 * 
	 * @return true if the product was created with this client, false otherwise
	 */
	public boolean validateProduct(com.brilaro.dox.DoxClient.Product product) throws InvalidOperation
	{
		if (null == product) {
			throw new InvalidOperation();
		}
		return product.getClient() == this;
	}
	
	/**
	 * Get the host-system protocol.
	 * 
	 * @return The supported host-system protocol version.
	 * @throws InvalidOperation If no protocol version is set yet.
	 * 
	 * @see m_HostProtocolVersion
	 */
	public ProtocolVersion getHostProtocolVersion() throws InvalidOperation
	{
		if (null == m_HostProtocolVersion) {
			throw new InvalidOperation();
		}
		return m_HostProtocolVersion;
	}
	
	/**
	 * The protocol-version of the host-system.
	 */
	private ProtocolVersion m_HostProtocolVersion;

	/**
	 * @param context
	 *            This {@link DoxClient} needs a context the needed infrastructure services for the dox-protocol
	 *            application.
	 * @throws InvalidArgument
	 *             If the {@code context} was null.
	 */
	public DoxClient(final Context context) throws InvalidArgument
	{
		if (null == context) {
			throw new InvalidArgument();
		}
		m_Context = context;
	}

	/**
	 * Getter for the local Android {@link Context}.
	 * 
	 * @return The {@link Context} this {@link DoxClient} was created with.
	 * 
	 * @see m_Context
	 */
	public Context getContext()
	{
		return m_Context;
	}
	
	/**
	 * @return The number of products that this instance can access.  
	 * @throws InvalidOperation If no product list was received (or it was not intialized).
	 */
	@Override
	public int getNumberOfProducts() throws InvalidOperation
	{
		if (null == m_Products) {
			throw new InvalidOperation();
		}
		return m_Products.size();
	}
	/**
	 * 
	 * Get a product from the server. This function might return pointers to 
	 * the same product if this object is accessed with different products-ids.
	 * But different products are represented by different product-instances.
	 * 
	 * @param index The index of the product to be returned. It must be between 0 and getNumberOfProducts() - 1.
	 * If a product is in the list and the index is valid, for each call of this function for the same index
	 * the same instance is returned.
	 * 
	 * @throws InvalidArgument If the index was invalid.
	 * @throws InvalidOperation If there is no product list (or not initialized or yet received).
	 * 
	 * @return An instance of a product if there is any. {@code null} otherwise.
	 */
	@Override
	public com.brilaro.dox.DoxClient.Product getProduct(int index) throws InvalidArgument, InvalidOperation
	{
		if (null == m_Products) {
			throw new InvalidOperation();
		}
		if (index < 0) {
			throw new InvalidArgument();
		}
		if (index < m_Products.size()) {
			return m_Products.get(index);
		}
		return null;
	}
	
	@Override
	public Iterator<? extends com.brilaro.dox.DoxClient.Product> getProductIterator() throws InvalidOperation
	{
		return m_Products.iterator();
	}
	
	/**
	 * Add a Product to the internal product list.
	 * 
	 * @param productId
	 *            The product-ID that is used within the internal API.
	 * @throws InvalidOperation
	 *             If there was no intialization.
	 * @throws InvalidArgument
	 *             If the product-ID was invalid.
	 */
	private void addProduct(final String productId) throws InvalidArgument, InvalidOperation
	{
		com.brilaro.dox.DoxClient.Product product;
		
		if (null == m_Products) {
			throw new InvalidOperation();
		}
		if (null == productId) {
			throw new InvalidArgument();
		}
		product = new com.brilaro.dox.implementation.Product(this, productId);
		m_Products.add(product);
	}
	
	/**
	 * Get the product with the given product-ID.
	 * 
	 * @param productId The ID of the product that should be retrieved.
	 * 
	 * @throws InvalidArgument If the product-ID was null.
	 * @throws InvalidOperation If there is no product list, host-address or host protocol version.
	 * 
	 * @return The product or {@code null} if there is no product with the given ID.
	 */
	@Override
	public com.brilaro.dox.DoxClient.Product getProduct(final String productId) throws InvalidOperation, InvalidArgument
	{
		if (null == m_Products) {
			throw new InvalidOperation();
		}
		if (null == m_HostAddress || null == m_HostProtocolVersion) {
			throw new InvalidOperation();
		}
		if (null == productId) {
			throw new InvalidArgument();
		}
		for (final com.brilaro.dox.DoxClient.Product p: m_Products) {
			if (productId.equals(p.getProductId())) {
				return p;
			}
		}
		return null;
	}
	
	/**
	 * Get the number of locally stored orders.
	 * 
	 * @return The number of locally stored orders.
	 */
	@Override
	public int getNumberOfOrders()
	{
		if (null != m_Orders) {
			return m_Orders.size();
		}
		return 0;
	}
	
	/**
	 * Returns the order stored at the given given index.
	 * 
	 * The index must be between 0 (included) and {@code getNumberOfOrders()} (excluded). So if no
	 * error occurs an {@link com.brilaro.dox.DoxClient.Order} object is returned.
	 * 
	 * @param index
	 *            The index of the order.
	 * @return The order or {@code null} if there is no such order.
	 * @throws InvalidArgument
	 *             If the index is invalid.
	 */
	@Override
	public com.brilaro.dox.DoxClient.Order getOrder(final int index) throws InvalidArgument
	{
		if (null == m_Orders) {
			return null;
		}
		if (index < 0) {
			throw new InvalidArgument();
		}
		if (index < m_Orders.size()) {
			return m_Orders.get(index);
		}
		return null;
	}
	
	/**
	 * Add a new order to this instance.
	 * The order will be scheduled to the default product.
	 * @param filepath The path to the enhanced image.
	 * @return An order instance that can be passed to {@link commitOrders}.
	 * @throws InvalidArgument If the {@code filepath} was {@code null}.
	 * @throws InvalidOperation If the {@link com.brilaro.dox.DoxClient} wasn't initialized properly.
	 */
	@Override
	public com.brilaro.dox.implementation.Order addOrder(final String filepath) throws InvalidArgument, InvalidOperation
	{
		return addOrder(filepath, null);
	}
	
	/**
	 * Add a new order to this instance with a special product.
	 * 
	 * Create a valid order knowing the filepath (enhanced image) and the product.
	 * 
	 * @param filepath The path to the enhanced image.
	 * @param product The product-reference that must be accessible from this {@link Client}.
	 * 
	 * @throws InvalidArgument
	 * @throws InvalidOperation
	 * 
	 * @return The order.
	 */
	@Override
	public com.brilaro.dox.implementation.Order addOrder(final String filepath, final com.brilaro.dox.DoxClient.Product product) throws InvalidArgument, InvalidOperation
	{	
		com.brilaro.dox.implementation.Order order;
		
		if (null == filepath) {
			throw new InvalidArgument();
		}
		if (null == m_Orders) {
			throw new InvalidOperation();
		}
		order = new com.brilaro.dox.implementation.Order(this);
		order.setFilepath(filepath);
		order.setProduct(product);
		m_Orders.add(order);
		return order;
	}
	
	/**
	 * Get all the orders that are in the client. 
	 * 
	 * @return An iterator over the orders given to the client.
	 */
	@Override
	public Iterator<? extends com.brilaro.dox.DoxClient.Order> getOrderIterator()
	{
		if (m_Orders != null) {
			return m_Orders.iterator();
		}
		return null;
	}
	
	/**
	 * Remove the [first] occurrence of the order.
	 * The order is compared using the equals operator.
	 * 
	 * @param order The order to be removed.
	 */
	@Override
	public void removeOrder(final com.brilaro.dox.DoxClient.Order order)
	{
		if (null != m_Orders && null != order) {
			m_Orders.remove(order);
		}
	}
	
	/**
	 * Clear all orders that were added to the internal order list.
	 */
	@Override
	public void clearOrders()
	{
		if (null != m_Orders) {
			m_Orders.clear();
		}
	}
	
	/**
	 * The list of orders. This is a newly created list for each upload-process.
	 */
	private ArrayList<com.brilaro.dox.DoxClient.Order> m_Orders;
	
	/**
	 * List of all products. These products must be litered unique by the product-ID.
	 */
	private ArrayList<com.brilaro.dox.DoxClient.Product> m_Products;
	
	/**
	 * The {@link InetAddress} of the host-system to use with this client.
	 */
	private InetAddress m_HostAddress;

	/**
	 * Get the recent host-address of the DNS server.
	 * 
	 * @return The resolved host-address.
	 */
	@Override
	public InetAddress getHostAddress()
	{
		return m_HostAddress;
	}

	/**
	 * The host-port this DoxClient might use to reach out for the dox server.
	 */
	private int m_HostPort;

	/**
	 * Get the current host-port.
	 * 
	 * @return The set host-port. Might be -1 if not initialized yet.
	 */
	@Override
	public int getHostPort()
	{
		return m_HostPort;
	}
	
	/**
	 * The instances session-ID. 
	 */
	private String m_SessionId;

	/**
	 * Return the session-ID. If there was none yet the value is null.
	 * 
	 * @return The session-ID as a string or {@code null} if the session wasn't yet initialized.
	 */
	public String getSessionId()
	{
		return m_SessionId;
	}

	/**
	 * The timestamp when the session should expire.
	 */
	private long m_SessionExpire;
	
	/**
	 * The saved DFM password.
	 * 
	 * This might be null. In this case there were no valid ones which
	 * could have been received during the initialization process. 
	 */
	private String m_Password;
	
	/**
	 * The saved DFM username.
	 * 
	 * This might be null. In this case there were no valid ones which
	 * could have been received during the initialization process. 
	 */
	private String m_Username;
	
	/**
	 * The zeroconf-name of the DFM Bird received during init.
	 */
	private String m_DFMBird;
	
	/** The to-be-set listener that will be notifyed after 
	 * a successful upload.
	 */
	private Listener m_Listener = null;
	/** A flag to determine if an aboard-operation must be executed.
	 * This is normally doen by resetting the flag after an upload, 
	 * which is currently running. It's the users responsibility to work
	 * properly with this stuff.
	 */
	private volatile boolean m_StopOperation = false;
	
	/**
	 * This method must be called before the user is able to use this object.
	 * 
	 */
	public void initialize() throws HTTPError
	{
		m_Orders = new ArrayList<com.brilaro.dox.DoxClient.Order>();
		m_Products = new ArrayList<com.brilaro.dox.DoxClient.Product>();
		m_HostProtocolVersion = null;
		m_HostAddress = null;
		m_HostPort = -1;
		m_SessionId = null;
		m_SessionExpire = -1;
		m_Password = null;
		m_Username = null;
		m_DFMBird = null;
		try
		{
			if (!initSSL())
			{
				throw new HTTPError();
			}
		} catch (Exception e)
		{
			throw new HTTPError(e);
		}
	}
	
	/**
	 * This function will perform a system request and query for some system-information.
	 */
	protected void makeSystemRequest() throws DoxException, InterruptedException
	{
		System_Request sReq = new System_Request(this);
		
		if (!sReq.send()) {
			throw new DoxError("Could not send system-request");
		}
		final System_Reply sRep = new System_Reply(sReq);
		if (!sRep.recv()) {
			throw new DoxError("Could not receive system-informations.");
		}
		if (!sRep.isValid()) {
			throw new DoxError("Got an invalid reply for a system-request.");
		}

		if (m_HostProtocolVersion.compareTo(sRep.getVersion()) > 0)
		{
		    throw new DoxError("Host Protocol Version not supported.");
		}

        m_HostProtocolVersion = sRep.getVersion();
}
	
	/**
	 * This function will make a products-request and query for the products.
	 */
	protected void getProductsListing() throws DoxException, InterruptedException
	{
		Products_Request pReq = new Products_Request(this);
		pReq.send();
		final Products_Reply pRep = new Products_Reply(pReq);
		
		if (!pRep.recv()) {
			throw new DoxError("Got an unexpected reply to the products-request.");
		}
		if (!pRep.isValid()) {
			throw new DoxError("Got an invalid answer to the products-request.");
		}
		m_Products.clear();
		for (int i = 0; i < pRep.getNumberOfProducts(); ++i) {
			addProduct(pRep.getProduct(i));
		}
	}
	
	/**
	 * Initialize the session using a Session_Request.
	 * 
	 * @return Is true if the session was initalized. Is false if the session was interrupted
	 */
	protected boolean initializeSession() throws DoxException
	{
		if (null != m_SessionId ||
			null == m_Context) {
			throw new InvalidOperation();
		}
		com.brilaro.dox.proto.Session_Request req = new Session_Request(this);
		req.setApiAccessKey(getApiAccessKey());
		req.setLogin(m_Username);
		req.setPassword(m_Password);
		req.setImageCount(m_Orders.size());
		if (!req.isValid())
                    {
                        return false;
                    }

		if (!req.send()) {
                    req.closeConnection();
                    return false;
		}

		final com.brilaro.dox.proto.Session_Reply rep = new com.brilaro.dox.proto.Session_Reply(req);

		if (!rep.recv() || !rep.isValid()) {
			throw new DoxError("Got an unexpected reply to the session-request");
		}
		m_SessionId = rep.getSessionId();
		m_SessionExpire = rep.getExpires();
		return true;
	}
	
	/**
	 * Perform a endsession request which finalizes a session.
	 */
	protected boolean closeSession() throws DoxException
	{
		final com.brilaro.dox.proto.EndSession_Request req = new EndSession_Request(this, m_SessionId);
		if (!req.send()) {
			return false;
		}

		final com.brilaro.dox.proto.EndSession_Reply rep = new EndSession_Reply(req);
		rep.recv();
		return rep.wasSuccessful();
	}
	
	@Override
	public ProtocolVersion createVersion(int major, int minor)
	{
		return new ProtocolVersion(major, minor);
	}
	
	@Override
	public ProtocolVersion createVersion(String versionStr) throws InvalidArgument
	{
		if (null == versionStr) {
			throw new InvalidArgument();
		}
		return new ProtocolVersion(versionStr);
	}

	/**
	 * This function will initialize the DoxClient with the information of a DNSSD_Info.
	 * 
	 * @param info The DNS-SD service descriptor of the server.
	 * 
	 * @return {@code true} if the initialization succeeded. Otherwise the initialization wasn't successful and the 
	 * {@link com.brilaro.dox.DoxClient} can't be used.
	 * 
	 * @throws DoxException 
	 */
	@Override
	public boolean initialize(final DNSSD_Info info) throws DoxException
	{
		InetAddress addr;
		ProtocolVersion version;
		int port;
		String ph;
		String dfmBird = null;
		
		if (null == info) {
			throw new InvalidArgument();
		}
		
		// check for dfmBird
		ph = info.getInfo("local");
		if (ph != null && ph.equals("false")) {
			dfmBird = info.getName();
		}
		// get protocol version
		ph = info.getInfo("protocol");
		if (null == ph) {
			ph = "2.0";
		}
		version = createVersion(ph);
		addr = info.getAddress();
		port = info.getPort();
		return initialize(addr, port, version, dfmBird);
	}

	/**
	 * This is an alternative initialization function that can be used if some other way was used to determine the
	 * location of a dox server. It should be unified with the other initialization method.
	 * 
	 * @param host
	 *            The {@link java.net.InetAddress} of the dox-server.
	 * @param port
	 *            The port of the dox-server.
	 * @throws DoxException
	 * 
	 * @see com.brilaro.dox.DoxClient#initialize(com.brilaro.dnssd.DNSSD_Info)
	 */
	@Override
	public boolean initialize(final InetAddress host, final int port, final com.brilaro.dox.DoxClient.Version protocolVersion, final String dfmBird) throws DoxException
	{
		if (null == protocolVersion || null == host || port <= 0 || port > 65535) {
			throw new InvalidArgument();
		}
		initialize();
		m_DFMBird = dfmBird;
		m_HostPort = port;
		m_HostAddress = host;
		m_HostProtocolVersion = (ProtocolVersion)protocolVersion;
		try
		{
			updateProgress(0f);
			makeSystemRequest();
			updateProgress(.125f);
			getProductsListing();
			updateProgress(.25f);
			return true;
		} catch (InterruptedException e)
		{
			initialize();
		}
		return false;
	}
	
	/**
	 * Default initialize function using the 2.0 version.
	 * 
	 * @param host
	 * 		The server-address as an {@link InetAddress}.
	 * @param port 
	 * 		The port of the server.
	 * @param dfmBird 
	 * 		The DFM Bird name to use with this server connection.
	 * 
	 * @return {@code true} if the initialization succeeded. Otherwise the initialization wasn't successful and the 
	 * {@link com.brilaro.dox.DoxClient} can't be used.
	 * 
	 * @throws DoxException
	 * 
	 * @see m_HostProtocolVersion
	 */
	@Override
	public boolean initialize(final InetAddress host, final int port, final String dfmBird) throws DoxException
	{
		return initialize(host, port, createVersion(2, 0), dfmBird);
	}

	/**
	 * Initialize the client without a DFM Bird.
	 * 
	 * @param host
	 *            The address of the server.
	 * @param port
	 *            The port on the server.
	 * @return If the initialization was successful.
	 * @throws DoxException
	 */
	@Override
	public boolean initialize(final InetAddress host, final int port) throws DoxException
	{
		return initialize(host, port, null);
	}
	
	/**
	 * Upload all the images collected thus far and register the session for further orders.
	 * 
	 * This function needs a valid order-list and a previous successful initialization of this object with
	 * dox-server info.
	 */
	public boolean uploadImages() throws DoxException
	{
		updateProgress(0.25f);
		boolean success = true;
		for (int i = 0; i < getNumberOfOrders(); ++i) {
			updateProgress(0.25f + (((float)0.75 * i) / getNumberOfOrders()));
			if (doStop())
			{
			    closeSession();
			    m_SessionId = null;
			    doStopCallback();
			    return true;
			}
			final com.brilaro.dox.DoxClient.Order o = getOrder(i);
			final Upload_Request req = new Upload_Request(this, m_SessionId, o);
			if (req.send()) {
				final Upload_Reply rep = new Upload_Reply(req);
				if (!rep.recv() || !rep.isValid()) {
					success = false;
				}
			} else {
				success = false;
			}
		}
		return success;
	}
	
	/**
	 * Commit all further order.
	 * This function will upload and register each order in the Order list.
	 * 
	 * @param username The user's service name. It can't be {@code null} if the orders shall be scheduled
	 * for an account holder.
	 * @param password The user's password. It can't be {@code null} if the orders shall be scheduled
	 * for an account holder.
	 * @throws DoxException
	 * 
	 * @see getNumberOfOrders()
	 * @see addOrder()
	 * @see removeOrder()
	 */
	@Override
	public void commitOrders(final String username, final String password) throws DoxException
	{
		m_Username = username;
		m_Password = password;
		
		if (m_Orders.size() == 0) {
			return;
		}
		if (!initializeSession()) {
			throw new DoxError("Session setup failed");
		}
		
		try {
			if (!uploadImages()) {
				throw new DoxError("Image upload failed");
			}
			if (null == m_SessionId) {
				return;
			}
			if (doStop())
			{
			    closeSession();
			    doStopCallback();
			    return;
			}

			final Commit_Request cReq = new Commit_Request(this);
			if (!cReq.send()) {
				cReq.closeConnection();
				throw new DoxError("Commit request failed");
			}
			final Commit_Reply cRep = new Commit_Reply(cReq);
			if (!cRep.recv() || !cRep.isValid()) {
				throw new DoxException("Commit failed");
			}
		} catch (DoxException e) {
			try {
				closeSession();
			} catch (DoxException e1) {
				// the upload or commit error is reported instead
			}
			m_SessionId = null;
			throw e;
		}
		try {
                    closeSession();
		} catch (DoxException e) {
                    LoggerFactory.getLogger(com.brilaro.dox.implementation.DoxClient.class).error("error while closing session (ignored)", e);
                }
	}

	/**
	 * Commit all ordes without any account data.
	 * 
	 * @throws DoxException
	 * 
	 * @see commitOrders(String, String)
	 */
	@Override
	public void commitOrders() throws DoxException
	{
		commitOrders(null, null);
	}
		
	/**
	 * Initialize the SSL socket factory, which is used for secured
	 * connections to the DoX service.
	 * 
	 * @return Returns true if the initialization process was successful.
	 * False otherwise.
	 */
	@SuppressWarnings("unused")
	protected boolean initSSL() throws Exception {
		try {
			final KeyStore clientKS = KeyStore.getInstance(KEYSTORE_TYPE);
			InputStream caStream = null;
			
			try {
				Context myContext = getContext();
				clientKS.load(null, null);
				caStream = myContext.getAssets().open("dfmIntermediate.crt");
				if (caStream == null) {
					return false;
				}
				final CertificateFactory cf = CertificateFactory.getInstance("X.509");
				final Certificate ca = cf.generateCertificate(caStream);
				if (ca == null) {
					return false;
				}
				clientKS.setCertificateEntry("dfmIntermediate", ca);
			} finally {
				if (caStream != null) {
					caStream.close();
				}
			}
			
			// FIXME: While it's normal to tie the key to a particular certificate, hardcoding the name in this way limits us to one cert in the app's life, and could be dangerous if it ever changed. Ideally you would attempt to find a cert matching some certificate selection policy.
			// We get a KeyManager using the keystore as the "truststore".
			final TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init(clientKS);
			final KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(clientKS, null);
					
			final KeyManager keyManager = new X509ExtendedKeyManager() {
				
				@Override
				public X509Certificate[] getCertificateChain(String alias) {
					try {
						return new X509Certificate[]{(X509Certificate)clientKS.getCertificateChain(alias)[0]};
					} catch (KeyStoreException e) {
						return null;
					}
				}
				
				@Override
				public String[] getClientAliases(String alias, Principal[] principal) {
					return new String[]{"dfmClient"};
				}
				
				@Override
				public String[] getServerAliases(String alias, Principal[] principal) {
					return new String[]{"dfmServer"};
				}
				
				@Override
				public PrivateKey getPrivateKey(String alias) {
					try {
						return (PrivateKey)clientKS.getKey(alias, null);
					} catch (Exception e) {
						return null;
					}
				}
				
				@Override
				public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket) {
					return "dfmClient";
				}
						
				@Override
				public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
					return "dfmServer";
				}
			};
	
			final SSLContext ctx = SSLContext.getInstance("TLS");
			ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), new SecureRandom());
			this.m_SSLSocketFactory = ctx.getSocketFactory();
			this.m_HostnameVerifier = new HostnameVerifier() {
				
				/**
				 * Depending on the flag VERIFY_HOSTNAMES:
				 * Returns {@code true} for all host-names and IP-addresses or calls the default behavior.
				 */
				@Override
				public boolean verify(String hostname, SSLSession session) {
					if (VERIFY_HOSTNAMES)
					{
	                        return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
					} else
					{
                            return true;
					}
				}
			};
	
		}
		catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
		return true;
	}
	
	/**
	 * @see initSSL()
	 * @return The set SSLSocketFactory or null, if it was not initialized before.
	 */
	public SSLSocketFactory getSSLSocketFactory()
	{
		return m_SSLSocketFactory;
	}

	/**
	 * @see initSSL()
	 * @return The correct HostnameVerifier.
	 */
	public HostnameVerifier getHostnameVerifier()
	{
		return m_HostnameVerifier;
	}

	/**
	 * Get the used DFM Bird during the initialization process.
	 * 
	 * @return If this connection was initialized with a DFM Bird the name is returned.
	 * Otherwise the method returns {@code null}.
	 */
	@Override
	public String getDFMBird()
	{
		return m_DFMBird;
	}
	
	/**
	 * Set an additional listener to be notifyed when everything upload
	 * related was completed.
	 * @param listener The listener to get callbacks from this {@link DoxClient}.
	 */
	@Override
	public void setListener(final com.brilaro.dox.DoxClient.Listener listener) 
	{
		m_Listener = listener;
	}
	
    /**
     * Notify the listener with an image when the upload process finished.
     *
     * @param imgBitmap The image as a Bitmap.
     */
	public void setLastUpload(final Bitmap imgBitmap)
	{
		if (null != m_Listener) {
			m_Listener.lastUploadCallback(imgBitmap);
		}
	}
	
	/**
	 * Updtae the progress of the upload (locally).
	 * 
	 * @param progress Value between 0 and 1.
	 */
	protected void updateProgress(float progress)
	{
		if (null != m_Listener) {
			m_Listener.progressCallback(progress);
		}
	}
	
	
	/** Checks if an abort was set for a running operation.
	 * If this is the case the flag will be reset and true 
	 * will be returned. 
	 * @return Returns true if any running operation might be aborted.
	 * False otherwise.
	 */
	protected boolean doStop()
	{
		if (m_StopOperation) {
			m_StopOperation = false;
			return true;
		}
		return false;
	}

	/** 
	 * Aborts the current upload operation.
	 * This is realized by setting the m_StopOperation flag
	 * to true. If a stop operation was performed the 
	 * {@link #doStopCallback} is invoked.
	 */
	@Override
	public void abort()
	{
		m_StopOperation = true;
	}
	
	/**
	 * If an operation was aborted, the listener will get the callback.
	 */
	public void doStopCallback()
	{
		if (m_Listener != null) {
			m_Listener.onAbort();
		}
		
	}
	
	/**
	 * @return The dox DNS-SD service descriptor.
	 */
	@Override
	public String getDNSSDServiceDescriptor() {
		return DNSSD_Service;
	}
}
