package de.brilaro.cwDfmApi;

import android.content.Context;

import com.brilaro.dnssd.DNSSD_Info;

import java.net.InetAddress;

/**
 * Builder for data configuration for client api
 */
public class DfmClientApiBuilder {
	
	/**
	 * -1 means unset. The constructor uses major and minor only when both are above -1.
	 */
	private int versionMajor = -1;
	private int versionMinor = -1;
	private String versionString = null;
	
	private InetAddress hostAddress = null;
	private int hostPort = -1;
	private DNSSD_Info dnssdInfo = null;
	
	private String dfmBird = null;
	
	private Context androidContext = null;
	
	private String user = null;
	private String password = null;
	
	private DfmClientApi.Protocol protocol = DfmClientApi.Protocol.DOX;

	public DfmClientApiBuilder() {
	}

	/**
	 * Set version of protocol to be used
	 * 
	 * @param versionMajor
	 * @param versionMinor
	 * @return {@link DfmClientApiBuilder} for continuing building api setup,
	 */
	public DfmClientApiBuilder setVersion(int versionMajor, int versionMinor) {
		
		// Setting the numeric version clears the string form, so the last setVersion call wins.
		this.versionMajor = versionMajor;
		this.versionMinor = versionMinor;
		this.versionString = null;

		return this;
	}
	
	
	/**
	 * Set version of protocol to be used
	 * 
	 * @param versionString
	 * @return {@link DfmClientApiBuilder} for continuing building api setup,
	 */
	public DfmClientApiBuilder setVersion(String versionString) {
		
		// This resets the numeric version to unset, so the string form is the one used.
		this.versionMajor = -1;
		this.versionMinor = -1;
		this.versionString = versionString;

		return this;
	}
	
	/**
	 * Set Host and Service configuration by specifying address and port
	 * data.
	 * 
	 * @param hostAddress
	 * @param hostPort
	 * @return {@link DfmClientApiBuilder} for continuing building api setup,
	 */
	public DfmClientApiBuilder setHostAddress(InetAddress hostAddress,
			int hostPort) {
		
		// The port is validated only at build time, and both values are ignored when DNS-SD info
		// is set.
		this.hostAddress = hostAddress;
		this.hostPort = hostPort;

		return this;
	}
	
	/**
	 * If the host is discovered from mDNS the discovered properties are used
	 * to configure the host.
	 * 
	 * @param dnssdInfo describes the service (gives addresses and properties)
	 * @return {@link DfmClientApiBuilder} for continuing building api setup,
	 */
	public DfmClientApiBuilder setDNSSDInfo(DNSSD_Info dnssdInfo) {
		// When non-null, this overrides host, port, version and dfmBird at build time.
		this.dnssdInfo = dnssdInfo;
		return this;
	}
	
	/**
	 * This context is used to create the client
	 * 
	 * @param androidContext
	 * @return {@link DfmClientApiBuilder} for continuing building api setup
	 */
	public DfmClientApiBuilder setAndroidContext(Context androidContext) {

		// This is required; building with a null context throws DfmClientApiException.
		this.androidContext = androidContext;

		return this;
	}

	/**
	 * Set login data used to commit orders.
	 * 
	 * @param user
	 * @param password
	 * @return {@link DfmClientApiBuilder} for continuing building api setup
	 */
	public DfmClientApiBuilder setLoginData(String user, String password) {

		// Both values must be non-null to be used; if either is null, orders are committed without
		// credentials.
		this.user = user;
		this.password = password;
		return this;
	}
	
	/**
	 * Set DfmBird
	 * 
	 * @param dfmBird
	 * @return {@link DfmClientApiBuilder} for continuing building api setup
	 */
	public DfmClientApiBuilder setDfmBird(String dfmBird) {

		this.dfmBird = dfmBird;

		return this;
	}
	
	/**
	 * Set protocol to be used
	 * 
	 * @param protocol
	 * @return {@link DfmClientApiBuilder} for continuing building api setup
	 */
	public DfmClientApiBuilder setProtocol(DfmClientApi.Protocol protocol) {
		
		// A null protocol keeps the DOX default, because the constructor skips null.
		this.protocol = protocol;
		return this;
	}

	/**
	 * build {@link DfmClientApi} object
	 * 
	 * @return {@link DfmClientApi} with previously defined setup
	 * @throws DfmClientApiException 
	 * @throws DfmClientApiVersionConfigException 
	 * @throws DfmClientApiHostConfigException 
	 */
	public DfmClientApi createInstanceAndFetchProducts()
			throws DfmClientApiException, DfmClientApiHostConfigException,
			DfmClientApiVersionConfigException {

		// The constructor validates the configuration. fetchProducts then blocks the calling
		// thread until the host has answered or failed.
		DfmClientApi dfmClient = new DfmClientApi(dnssdInfo, versionMajor,
				versionMinor, versionString, hostAddress,
				hostPort, dfmBird, androidContext, user, password, protocol);

		dfmClient.fetchProducts();
		
		return dfmClient;
	}
}
