/*
 * Collects the configuration for DfmClientApi through chained setters, then builds the instance
 * and fetches its products in one step. A value of -1 or null means the field is not set. The two
 * setVersion overloads reset each other, so only one form of version reaches the constructor.
 * Discovery data, if set, overrides the host, port, bird and version when the instance is built.
 */
package com.brilaro.dox.api;

import android.content.Context;

import com.brilaro.dnssd.DNSSD_Info;

import java.net.InetAddress;

public class DfmClientApiBuilder {
	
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
	 * Clears any string version; -1 in either number means that no version is configured.
	 */
	public DfmClientApiBuilder setVersion(int major, int minor) {
		this.versionMajor = major;
		this.versionMinor = minor;
		this.versionString = null;
		return this;
	}
	
	/**
	 * Resets the numeric version so this string is used; a null string leaves no version at all.
	 */
	public DfmClientApiBuilder setVersion(String versionString) {
		this.versionMajor = -1;
		this.versionMinor = -1;
		this.versionString = versionString;
		return this;
	}
	
	/**
	 * The port is checked against 1 to 65535 only when no discovery data is set.
	 */
	public DfmClientApiBuilder setHostAddress(InetAddress hostAddress, int hostPort) {
		this.hostAddress = hostAddress;
		this.hostPort = hostPort;
		return this;
	}
	
	public DfmClientApiBuilder setDNSSDInfo(DNSSD_Info dnssdInfo) {
		this.dnssdInfo = dnssdInfo;
		return this;
	}
	
	public DfmClientApiBuilder setAndroidContext(Context androidContext) {
		this.androidContext = androidContext;
		return this;
	}
	
	public DfmClientApiBuilder setLoginData(final String user, final String password) {
		this.user = user;
		this.password = password;
		return this;
	}
	
	public DfmClientApiBuilder setDfmBird(String dfmBird) {
		this.dfmBird = dfmBird;
		return this;
	}
	
	/**
	 * A null value falls back to DOX when the instance is built.
	 */
	public DfmClientApiBuilder setProtocol(DfmClientApi.Protocol protocol) {
		this.protocol = protocol;
		return this;
	}
	
	/**
	 * Blocks until the products are fetched; if the fetch fails, the new instance is discarded and
	 * the exception propagates.
	 */
	public DfmClientApi createInstanceAndFetchProducts() throws DfmClientApiException, DfmClientApiHostConfigException, DfmClientApiVersionConfigException {
		DfmClientApi dfmClientApi = new DfmClientApi(dnssdInfo, versionMajor, versionMinor, versionString, hostAddress, hostPort, dfmBird, androidContext, user, password, protocol);
		dfmClientApi.fetchProducts();
		return dfmClientApi;
	}

}
