package de.brilaro.cewe.xtci;

import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Contains a control URL and a DTD url for the needed communication with the
 * XTCI Service.
 */
public final class XTCIServerData implements Serializable {

	private static final long serialVersionUID = -3735007173325358979L;

	private final boolean https;
	private final URL url;
	private final URL dtdUrl;

	/**
	 * Private, so instances come only from the factory methods, and the fields never change after
	 * construction.
	 */
	private XTCIServerData(final boolean pHttps, final URL pUrl,
			final URL pDTDUrl) {
		https = pHttps;
		url = pUrl;
		dtdUrl = pDTDUrl;
	}

	/**
	 * Creates a new instance from specific URLs.
	 * @param pControlUrl The URL where general controlling takes place
	 * @param pDtdUrl The URL where the XTCI DTD can be retrieved
	 */
	public static XTCIServerData create(final URL pControlUrl, final URL pDtdUrl) {
		return new XTCIServerData(pControlUrl.toString().toLowerCase()
				.startsWith("https"), pControlUrl, pDtdUrl);
	}
	
	/**
	 * The default server is a secure endpoint accessed with HTTPS.
	 */
	public static XTCIServerData createDefault() {
		URL url;
		URL dtdUrl;
		try {
			url = new URL("https://prod.order-service.example/xtci2.3/controller");
			dtdUrl = new URL("https://prod.order-service.example/xtci2.3/dtd");
			// The flag is set directly to match the https scheme of both constants.
			return new XTCIServerData(true,url,dtdUrl);
		} catch (MalformedURLException e) {
			// cannot happen for constant URLs
			throw new InternalError();
		}
		
	}

	/**
	 * Both endpoints are plain http. Please note that posting passwords over
	 * this channel is not secure.
	 */
	public static XTCIServerData createDeveloper() {
		URL url;
		URL dtdUrl;
		try {
			url = new URL("http://dev1.order-service.example/xtci2.3/controller");
			dtdUrl = new URL("http://dev1.order-service.example/xtci2.3/dtd");
			return new XTCIServerData(false, url, dtdUrl);
		} catch (MalformedURLException e) {
			// cannot happen for constant URLs
			throw new InternalError();
		}
	}

	/**
	 * Both endpoints are plain http. Please note that posting passwords over
	 * this channel is not secure.
	 */
	public static XTCIServerData createDeveloper2() {
		URL url;
		URL dtdUrl;
		try {
			url = new URL("http://dev2.order-service.example/xtci2.3/controller");
			dtdUrl = new URL("http://dev2.order-service.example/xtci2.3/dtd");
			return new XTCIServerData(false, url, dtdUrl);
		} catch (MalformedURLException e) {
			// cannot happen for constant URLs
			throw new InternalError();
		}
	}
	
	/**
	 * Both endpoints are plain http. Please note that posting passwords over
	 * this channel is not secure.
	 */
	public static XTCIServerData createDeveloper3() {
		URL url;
		URL dtdUrl;
		try {
			url = new URL("http://dev3.order-service.example/xtci2.3/controller");
			dtdUrl = new URL("http://dev3.order-service.example/xtci2.3/dtd");
			return new XTCIServerData(false, url, dtdUrl);
		} catch (MalformedURLException e) {
			// cannot happen for constant URLs
			throw new InternalError();
		}
	}

	/**
	 * @return true, if https is used
	 */
	public boolean isHttps() {
		return https;
	}

	/**
	 * @return the XTCI endpoint to exchange messages with the XTCI service
	 */
	public URL getUrl() {
		return url;
	}

	/**
	 * @return the location of the DTD referenced internally by the xtci documents
	 */
	public URL getDtdUrl() {
		return dtdUrl;
	}

	@Override
	public int hashCode() {
		// Uses the same three fields as equals, so equal instances hash alike. 1231 and 1237 are
		// the values Boolean.hashCode uses.
		final int prime = 31;
		int result = 1;
		// java.net.URL hashCode and equals may resolve host names, so these calls can block on the
		// network.
		result = prime * result + ((dtdUrl == null) ? 0 : dtdUrl.hashCode());
		result = prime * result + (https ? 1231 : 1237);
		result = prime * result + ((url == null) ? 0 : url.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object object) {
		if (this == object)
			return true;
		if (object == null)
			return false;
		if (getClass() != object.getClass())
			return false;
		XTCIServerData other = (XTCIServerData) object;
		if (dtdUrl == null) {
			if (other.dtdUrl != null)
				return false;
		} else if (!dtdUrl.equals(other.dtdUrl))
			return false;
		if (https != other.https)
			return false;
		if (url == null) {
			if (other.url != null)
				return false;
		} else if (!url.equals(other.url))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "XTCIServerData [https=" + https + ", url=" + url + ", dtdUrl="
				+ dtdUrl + "]";
	}
}
