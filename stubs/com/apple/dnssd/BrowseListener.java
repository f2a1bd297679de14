// Stand-in for com.apple.dnssd.BrowseListener of Apple's DNS-SD Java API (callbacks come from jmdns,
// see DNSSD).
package com.apple.dnssd;

public interface BrowseListener {
	void serviceFound(DNSSDService browser, int flags, int ifIndex, String serviceName, String regType, String domain);

	void serviceLost(DNSSDService browser, int flags, int ifIndex, String serviceName, String regType, String domain);

	void operationFailed(DNSSDService service, int errorCode);
}
