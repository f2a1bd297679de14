/*
 * Wraps a DoxClient behind a simpler facade. The constructor checks the configuration, which is
 * either discovery data or a manual host address, port, bird and optional version, and creates the
 * underlying client. fetchProducts initializes that client against the host and caches the product
 * ids, and commitOrders queues files and uploads them. All host communication runs on one worker
 * thread, so fetches and commits run one after another; fetchProducts blocks the caller, while
 * commitOrders returns at once. Client callbacks are passed on to whichever DfmClientApiListener
 * is registered.
 */
package com.brilaro.dox.api;

import android.content.Context;
import android.graphics.Bitmap;

import com.brilaro.dnssd.DNSSD_Info;
import com.brilaro.dox.DoxClient;
import com.brilaro.dox.exceptions.DoxException;
import com.brilaro.dox.exceptions.InvalidArgument;
import com.brilaro.dox.exceptions.InvalidOperation;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

public class DfmClientApi {

	private enum ConfigData {
		MANUELL, DNSSD_INFO
	};

	public enum Protocol {

		DOX, 
		OMS
	}

	private DoxClient doxClient;

	/**
	 * Decides which initialize overload fetchProducts calls; it is set to DNSSD_INFO whenever
	 * discovery data was given.
	 */
	private ConfigData configUsed = ConfigData.MANUELL;

	private DNSSD_Info dnssdInfo = null;

	/**
	 * Stays null when no version was configured, which makes fetchProducts pick an initialize
	 * overload without a version.
	 */
	private DoxClient.Version protocolVersion = null;

	private InetAddress hostAddress = null;

	/**
	 * Stays -1 unless a manual configuration supplies a port in the range 1 to 65535.
	 */
	private int hostPort = -1;

	private String dfmBird = null;
	
	private String username = null;
	
	private String password = null;
	
	private Protocol protocol = Protocol.DOX;

	private Context androidContext;
	
	private DfmClientApiListener dfmClientApiListener = null;

	/**
	 * Empty until fetchProducts replaces it with an unmodifiable list.
	 */
	private List<DfmClientApiProduct> hostProducts = new ArrayList<DfmClientApiProduct>();

	/*
	 * single worker thread for host communication
	 */
	private final ExecutorService pool = Executors.newFixedThreadPool(1);

	/**
	 * When dnssdInfo is non-null, discovery data takes precedence and the host, port, bird and
	 * version arguments are ignored.
	 */
	protected DfmClientApi(final DNSSD_Info dnssdInfo,
			final int protocolVersionMajor, final int protocolVersionMinor,
			String protocolVersionString, final InetAddress hostAddress,
			final int hostPort, final String dfmBird,
			final Context androidContext,
			final String username, 
			final String password,
			final Protocol protocol
			)
			throws DfmClientApiException,
			DfmClientApiVersionConfigException,
			DfmClientApiHostConfigException {

		if (androidContext == null) {
			throw new DfmClientApiException("Context can not be null.");
		}

		this.androidContext = androidContext;
		this.username = username;
		this.password = password;
		// A null protocol keeps the DOX default instead of failing.
		if (protocol != null) {
			this.protocol = protocol;
		}

		try {
			doxClient = createClient();
			if (doxClient == null) {
				// createClient returns null for OMS, so choosing OMS always ends here.
				throw new DfmClientApiException("Protocol not supported.");
			}
			// The callbacks read dfmClientApiListener when they fire, so a listener set after
			// construction still gets events; with none set, the events are dropped.
			doxClient.setListener(new DoxClient.Listener() {
				
				@Override
				public void progressCallback(float p) {
					if (dfmClientApiListener != null) {
						dfmClientApiListener.onOrderProgress(p);
					}
				}
				
				@Override
				public void lastUploadCallback(Bitmap thumb) {
					
					if (dfmClientApiListener != null) {
						dfmClientApiListener.onLastImageUploaded(thumb);
					}
					
				}
				
				@Override
				public void onAbort() {
					if (dfmClientApiListener != null) {
						dfmClientApiListener.onOrderAborted();
					}
				}
			});
		} catch (InvalidArgument ia) {
			throw new DfmClientApiException(ia);
		}

		if (dnssdInfo != null) {
			configUsed = ConfigData.DNSSD_INFO;
			this.dnssdInfo = dnssdInfo;
		} else {
			configUsed = ConfigData.MANUELL;
			this.dfmBird = dfmBird;
			// 0xFFFF is 65535; for example, port 0 or 70000 falls through to the else branch and
			// throws the range error.
			if (hostAddress != null && hostPort > 0 && hostPort <= 0xFFFF) {
				this.hostAddress = hostAddress;
				this.hostPort = hostPort;
			} else {
				if (hostAddress == null) {
					throw new DfmClientApiHostConfigException(
							"Host Address can not be null.");
				} else if (1 > hostPort || hostPort > 0xFFFF) {
					throw new DfmClientApiHostConfigException(
							"Host Port not in range (1-65535).");
				}
			}

			// Major and minor take precedence over a string; -1 in either, the builder default,
			// skips this branch, so setVersion(1, -1) leaves protocolVersion null.
			if (protocolVersionMajor > -1 && protocolVersionMinor > -1) {
				this.protocolVersion = doxClient.createVersion(
						protocolVersionMajor, protocolVersionMinor);

				if (this.protocolVersion == null) {
					throw new DfmClientApiVersionConfigException();
				}
			} else if (protocolVersionString != null) {
				try {
					this.protocolVersion = doxClient
							.createVersion(protocolVersionString);
				} catch (InvalidArgument ia) {
					throw new DfmClientApiVersionConfigException(ia);
				}

				if (this.protocolVersion == null) {
					throw new DfmClientApiVersionConfigException();
				}
			}
		}
	}

	public void fetchProducts() throws DfmClientApiException {
		
		// Runs on the worker thread; a DfmClientApiException thrown in here reaches the caller
		// wrapped in an ExecutionException, which get() then wraps again.
		FutureTask<Void> productFetcher = new FutureTask<Void>(new Callable<Void>() {

					public Void call() throws Exception {

						if (doxClient != null) {
							boolean initialized = false;

							switch (configUsed) {

								case MANUELL:
									try {
										// With no version and no bird, only address and port are
										// passed; with no version but a bird, the three-argument
										// form is used; with a version, the four-argument form is
										// used even when the bird is null.
										initialized = protocolVersion == null ? 
														dfmBird == null ? 
																doxClient.initialize(
																		hostAddress,hostPort
																)
																: doxClient
																		.initialize(
																				hostAddress,
																				hostPort,
																				dfmBird)
														: doxClient.initialize(
																hostAddress,
																hostPort, 
																protocolVersion,
																dfmBird);
									} catch (DoxException de) {
										throw new DfmClientApiException(de);
									}
	
									break;
	
								case DNSSD_INFO:
									try {
										initialized = doxClient.initialize(dnssdInfo);
									} catch (DoxException de) {
										throw new DfmClientApiException(de);
									}
	
									break;
	
								default:
									throw new RuntimeException(
											"Internal Error occured, this should not happen.");
							}
	
							if (!initialized) {
								throw new DfmClientApiException(
										"Could not fetch data form host.");
							}

							try {
								Iterator<? extends DoxClient.Product> iterator = doxClient.getProductIterator();
								// The ids are gathered in a local list and published only after
								// the loop ends, so a failure partway through leaves the earlier
								// product list in place.
								List<DfmClientApiProduct> tempProducts = new ArrayList<DfmClientApiProduct>();
								DfmClientApiProduct temp = null;
								
								while (iterator.hasNext()) {
									temp = new DfmClientApiProduct();
									temp.setProductId(iterator.next().getProductId());
									tempProducts.add(temp);
								}
								
								hostProducts = Collections.unmodifiableList(tempProducts);
							} catch (InvalidOperation io) {
								throw new DfmClientApiException(io);
							} 
						}
						return null;
					}
					
				});
		
		pool.submit(productFetcher);
		
		try {
			// Blocks the calling thread until the fetch ends, including any wait behind a commit
			// already queued on the single worker.
			productFetcher.get();
		} catch (InterruptedException ie) {
			throw new DfmClientApiException(ie);
		} catch (ExecutionException ee) {
			throw new DfmClientApiException(ee);
		}

	}

	public List<DfmClientApiProduct> getProducts() {
		return this.hostProducts;
	}

	public void setDfmClientApiListener(DfmClientApiListener listener) {
		this.dfmClientApiListener = listener;
	}

	/**
	 * Orders are registered on the caller's thread; any invalid order clears every order queued in
	 * the client and throws, so nothing from the batch is committed. The upload runs
	 * asynchronously, and its outcome is reported only through the listener.
	 */
	public void commitOrders(List<DfmClientApiOrder> orders) throws DfmClientApiException {
		if (orders == null) {
			throw new DfmClientApiException("Orders can not be null.");
		}
		
		boolean oneValid = false;
		
		for (DfmClientApiOrder order : orders) {
			try {
				// An order with no product or no product id is queued without a product.
				if (order.getProduct() == null || order.getProduct().getProductId() == null) {
					this.doxClient.addOrder(order.getFilepath());
				} else {
					DoxClient.Product product = this.doxClient.getProduct(order.getProduct().getProductId());
					
					if (product == null) {
						doxClient.clearOrders();
						throw new DfmClientApiException("Invalid product id.");
					}
					
					this.doxClient.addOrder(order.getFilepath(), product);
				}
				
				oneValid = true;
			} catch (InvalidArgument ia) {
				doxClient.clearOrders();
				throw new DfmClientApiException(ia);
			} catch (InvalidOperation io) {
				doxClient.clearOrders();
				throw new DfmClientApiException(io);
			}
		}
		
		// oneValid is true once any order has been added, so an empty list reports onOrderFinished
		// at once, on the caller's thread.
		if (oneValid) {
			FutureTask<Void> firstJob = new FutureTask<Void>(new Callable<Void>(){

				public Void call() throws Exception {
					
					try {
						// Credentials are used only when both are non-null.
						if (username != null && password != null) {
							doxClient.commitOrders(username, password);
						} else {
							doxClient.commitOrders();
						}
						
						if (dfmClientApiListener != null)
							dfmClientApiListener.onOrderFinished();
					} catch (DoxException de) {
						if (dfmClientApiListener != null)
							dfmClientApiListener.onOrderAborted();
					}
					
					return null;
				}
				
			});

			pool.submit(firstJob);
		} else {
			if (dfmClientApiListener != null) 
				dfmClientApiListener.onOrderFinished();
		}
	}

	public void abortOrders() {
		// Calls the client directly on the caller's thread, not through the pool, whose only
		// thread may be busy with the commit this is meant to stop.
		doxClient.abort();
	}

	/**
	 * Maps the protocol to a client; OMS leaves the result null.
	 */
	private DoxClient createClient() throws InvalidArgument {
		DoxClient dc = null;
		
		switch (protocol) {
			case DOX: 
				dc = DoxClient.create(androidContext);
				break;
			case OMS: 
				break;
		}
		
		return dc;
	}
}
